package com.gardetra.android.application;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); }
		assertNotNull(c.get().findViewById(com.gardetra.Gardetra.R.id.app_version));
	}
}
