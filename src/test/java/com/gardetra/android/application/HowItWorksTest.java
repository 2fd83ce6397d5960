package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.utils.Prefs;

/** J2: how Gardetra works, opened from the drawer; the wording follows the ink setting. */
public class HowItWorksTest extends GardetraTestCase {

	@Test
	public void drawerOpensStepsWordedForCreditsOrInk() {
		MainActivity main = start(MainActivity.class, null);
		drawerRow(main, main.getString(R.string.menu_how_gardetra_works)).performClick();
		Intent open = nextStarted(main);
		assertEquals(HowItWorks.class.getName(), open.getComponent().getClassName());

		HowItWorks steps = start(HowItWorks.class, open);
		assertEquals("Bid with credits", text(steps, R.id.howitworks_step2_title));
		assertEquals(steps.getString(R.string.howitworks_step2_text), text(steps, R.id.howitworks_step2_description));
		assertEquals(steps.getString(R.string.howitworks_step3_text), text(steps, R.id.howitworks_step3_description));

		// with ink (store credit) on, every step speaks of store credit
		Prefs.putBoolean(Prefs.KEY_INK, true);
		HowItWorks ink = start(HowItWorks.class, open);
		assertEquals("Bid with store credit", text(ink, R.id.howitworks_step2_title));
		assertEquals(ink.getString(R.string.howitworks_step2_text_ink), text(ink, R.id.howitworks_step2_description));
		assertEquals(ink.getString(R.string.howitworks_step3_text_ink), text(ink, R.id.howitworks_step3_description));
	}

	/** The drawer row showing the text, as the drawer list shows it. */
	static View drawerRow(GardetraBaseActivity activity, String text) {
		ListView list = activity.drawerList;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView cell = (TextView) row.findViewById(R.id.cell_text);
			if (cell != null && text.contentEquals(cell.getText()))
				return row;
		}
		throw new AssertionError("no drawer row " + text);
	}

	private static String text(HowItWorks activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
