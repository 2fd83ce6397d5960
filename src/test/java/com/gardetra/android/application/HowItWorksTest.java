/*
 * Checks that the drawer's How it works item starts HowItWorks, and that the step texts switch
 * from credit wording to store-credit wording once the ink preference is set. The same intent is
 * used for both starts, so only the preference differs between the two runs.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.Intent;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.utils.Prefs;

/** How Gardetra works, opened from the drawer; the wording follows the ink setting. */
public class HowItWorksTest extends GardetraTestCase {

	@Test
	public void drawerOpensStepsWordedForCreditsOrInk() {
		MainActivity main = start(MainActivity.class, null);
		row(main.drawerList, R.id.cell_text, main.getString(R.string.menu_how_gardetra_works)).performClick();
		Intent open = nextStarted(main);
		assertEquals(HowItWorks.class.getName(), open.getComponent().getClassName());

		// Step 2's title and the step 2 and 3 descriptions are compared with the plain credit
		// strings while ink is off.
		HowItWorks steps = start(HowItWorks.class, open);
		assertEquals("Bid with credits", text(steps, R.id.howitworks_step2_title));
		assertEquals(steps.getString(R.string.howitworks_step2_text), text(steps, R.id.howitworks_step2_description));
		assertEquals(steps.getString(R.string.howitworks_step3_text), text(steps, R.id.howitworks_step3_description));

		// with ink (store credit) on, every step speaks of store credit
		Prefs.putBoolean(Prefs.KEY_INK, true);
		// A new instance is started after the preference is set, because the first one has already
		// built its texts.
		HowItWorks ink = start(HowItWorks.class, open);
		assertEquals("Bid with store credit", text(ink, R.id.howitworks_step2_title));
		assertEquals(ink.getString(R.string.howitworks_step2_text_ink), text(ink, R.id.howitworks_step2_description));
		assertEquals(ink.getString(R.string.howitworks_step3_text_ink), text(ink, R.id.howitworks_step3_description));
	}

}
