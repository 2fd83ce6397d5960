/*
 * Starts the landing screen from a launcher intent and checks its logo, tagline and version text.
 * It then taps each landing button and checks which activity that button starts. The Get started
 * target is then run signed out, to check that it sends the user on to authentication.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** The landing screen and where its buttons lead. */
public class MainActivityTest extends GardetraTestCase {

	@Test
	public void landingShowsItsPartsAndButtonsLeadOn() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		MainActivity main = start(MainActivity.class, launcher);

		assertEquals(View.VISIBLE, main.findViewById(R.id.landing_logo).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.landing_tagline).getVisibility());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());

		Button browse = (Button) main.findViewById(R.id.landing_button_browse);
		// performClick returns true only when a click listener ran, so this also checks that the
		// browse button is wired.
		assertTrue(browse.performClick());
		assertEquals(BrowseActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		main.findViewById(R.id.landing_button_howitworks).performClick();
		assertEquals(HowItWorks.class.getName(), nextStarted(main).getComponent().getClassName());
		main.findViewById(R.id.landing_button_getstarted).performClick();
		Intent getStarted = nextStarted(main);
		assertEquals(UserProfileActivity.class.getName(), getStarted.getComponent().getClassName());

		// signed out, the profile screen sends the user to sign up
		UserProfileActivity profile = start(UserProfileActivity.class, getStarted);
		Intent auth = nextStarted(profile);
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
	}
}
