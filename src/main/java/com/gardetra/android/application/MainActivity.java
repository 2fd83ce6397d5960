/*
 * Landing screen that inflates its layout into the navigation drawer and shows the app version. It
 * caps logo and button sizes in proportion to the screen and recomputes them on configuration
 * changes. Its click handlers start the browse, how-it-works and profile activities.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.GardetraUtils;

public class MainActivity extends GardetraBaseActivity {

	private static final String TAG = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflateSafely(TAG, R.layout.main, null);

		// Inflation failed, so the activity closes before touching the drawer.
		if (v == null) {
			finish();
			return;
		}

		// the content view is added to the navigation drawer layout
		drawer.addView(v, 0);

		// Also run from onConfigurationChanged because the screen dimensions change on rotation.
		adjustLayout();

		TextView tv = (TextView) findViewById(R.id.app_version);

		if (tv != null) {
			tv.setText(GardetraUtils.getAppVersionName(this));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayout();
	}

	void adjustLayout() {
		int screenHeightInDP = gardetraApp.getScreenHeightDP();
		int screenWidthInDP = gardetraApp.getScreenWidthDP();

		// On a 640x360 dp screen, integer division gives a logo max height of 128 dp, a logo max
		// width of 180 dp and a button max height of 213 dp. dp2pixel converts each to pixels.
		int logoHeight = dp2pixel(screenHeightInDP / 5);
		int logoWidth = dp2pixel(screenWidthInDP / 2);
		int buttonHeight = dp2pixel(screenHeightInDP / 3);

		// let's adjust the logo image size
		ImageView iv = (ImageView) findViewById(R.id.landing_logo);

		if (iv != null) {
			iv.setMaxHeight(logoHeight);
			iv.setMaxWidth(logoWidth);
		}

		iv = (ImageView) findViewById(R.id.landing_tagline);

		if (iv != null) {
			// The tagline gets only the logo's height cap; its width is not limited.
			iv.setMaxHeight(logoHeight);
		}

		// let's fix-up the button sizes

		Button b1 = (Button) findViewById(R.id.landing_button_browse);
		Button b2 = (Button) findViewById(R.id.landing_button_howitworks);
		Button b3 = (Button) findViewById(R.id.landing_button_getstarted);

		// Each view is null-checked so the method tolerates a layout without it.
		if (b1 != null) {
			b1.setMaxHeight(buttonHeight);
		}

		if (b2 != null) {
			b2.setMaxHeight(buttonHeight);
		}

		if (b3 != null) {
			b3.setMaxHeight(buttonHeight);
		}
	}

	public void onClickBrowse(View view) {
		// startActivity leaves this activity on the stack, so Back returns here.
		Intent intent = new Intent(this, BrowseActivity.class);
		startActivity(intent);
	}

	public void onClickHowItWorks(View view) {
		Intent intent = new Intent(this, HowItWorks.class);
		startActivity(intent);
	}

	public void onClickGetStarted(View view) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
	}
}
