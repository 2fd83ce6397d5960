/*
 * These tests drive the settings screen's list against stubbed account and share endpoints. open()
 * serves PROFILE and the share settings, signs in with PROFILE, and waits until the Facebook row
 * is drawn. row() finds a row by its title after forcing a layout, and save() types values into a
 * dialog's fields in order. Each test routes the update endpoint, taps a row, answers its dialog,
 * and checks both the fields sent and the text shown afterwards.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraUserManager;

/** The settings screen's account rows, share switch, Plus row and log out. */
public class GardetraSettingsActivityTest extends GardetraTestCase {

	/**
	 * has_password true makes the password dialog ask for the current password, and gender "m" is
	 * shown as "Male".
	 */
	static final String PROFILE = "{\"id\":1,\"login\":\"tester\",\"email\":\"old@app-host.example\","
			+ "\"has_password\":true,\"first_name\":\"Test\",\"last_name\":\"User\",\"gender\":\"m\"}";

	GardetraSettingsActivity open() {
		server.route("GET", "/user", 200, PROFILE);
		// Facebook is connected with fb_show_link false, so its switch starts unchecked. Twitter
		// is null, so it gets no row at all.
		server.route("GET", "/settings/share", 200, "{\"facebook\":{\"fb_show_link\":false},\"twitter\":null}");
		signIn(PROFILE);
		GardetraSettingsActivity settings = start(GardetraSettingsActivity.class,
				new Intent(app, GardetraSettingsActivity.class));
		// The request is awaited first, then the drawn row, since the rows appear only after the
		// answer is handled.
		waitForRequest("GET", "/settings/share");
		waitFor("share rows", () -> row(settings, "Facebook") != null);
		return settings;
	}

	/** The list row holding a cell_title with the text, after a layout pass. */
	static View row(GardetraSettingsActivity settings, String title) {
		ListView list = (ListView) settings.findViewById(R.id.list);
		// A ListView adds child views only during layout, so without this pass getChildCount stays
		// 0. The 8000-pixel height lets every row used here be laid out; a row lower than that
		// would not be found.
		list.measure(0, 0);
		list.layout(0, 0, 480, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_title);
			// contentEquals compares against the CharSequence itself, so a styled title still
			// matches by its characters.
			if (t != null && title.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		// null means no such row; tests use it to assert that a row is absent.
		return null;
	}

	static String rowText(GardetraSettingsActivity settings, String title) {
		// The title's row must exist, or this throws a NullPointerException.
		return ((TextView) row(settings, title).findViewById(R.id.cell_text)).getText().toString();
	}

	/**
	 * Value i goes into child i, so the dialog's first children must be EditTexts in field order;
	 * with fewer values, the later fields are left as they are.
	 */
	static void save(ViewGroup fields, String... values) {
		for (int i = 0; i < values.length; i++)
			((EditText) fields.getChildAt(i)).setText(values[i]);
	}

	@Test
	public void accountRowsSendTheirUpdates() {
		GardetraSettingsActivity settings = open();
		assertEquals("old@app-host.example", rowText(settings, "Email"));
		assertEquals("Test User", rowText(settings, "Name"));
		assertEquals("Male", rowText(settings, "Gender"));

		// e-mail: an empty one is refused before any request
		row(settings, "Email").findViewById(R.id.content_view).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = (EditText) shadowOf(dialog).getView();
		// A single space counts as empty: no PUT is sent and a please_enter_email message dialog
		// appears.
		email.setText(" ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(server.last("PUT", "/user/email"));
		assertEquals(settings.getString(R.string.please_enter_email),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		server.route("PUT", "/user/email", 200, "{\"status\":\"ok\"}");
		row(settings, "Email").findViewById(R.id.content_view).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("new@app-host.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("new@app-host.example", waitForRequest("PUT", "/user/email").field("email"));
		waitFor("e-mail shown", () -> "new@app-host.example".equals(rowText(settings, "Email")));
		// Besides the row, the user manager's cached profile takes the new e-mail.
		assertEquals("new@app-host.example", GardetraUserManager.getInstance().getCurrentUserProfile().email);

		// password: the current one is asked for, since the account has one
		server.route("PUT", "/user/change_password", 200, PROFILE);
		row(settings, "Password").findViewById(R.id.content_view).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The values are typed in the order current, new and confirmation, matching the three
		// fields checked below.
		save((ViewGroup) shadowOf(dialog).getView(), "secret1", "secret2", "secret2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("secret1", waitForRequest("PUT", "/user/change_password").field("current_password"));
		assertEquals("secret2", server.last("PUT", "/user/change_password").field("new_password"));
		assertEquals("secret2", server.last("PUT", "/user/change_password").field("new_password_confirmation"));

		// name: the profile the server answers is shown
		server.route("PUT", "/user", 200, "{\"id\":1,\"login\":\"tester\",\"first_name\":\"{{body.first_name}}\","
				+ "\"last_name\":\"{{body.last_name}}\",\"gender\":\"m\"}");
		row(settings, "Name").findViewById(R.id.content_view).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		save((ViewGroup) shadowOf(dialog).getView(), "Ann", "Lee");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Ann", waitForRequest("PUT", "/user").field("first_name"));
		// The row joins first_name and last_name from the server's answer with a space: "Ann" and
		// "Lee" give "Ann Lee".
		waitFor("name shown", () -> "Ann Lee".equals(rowText(settings, "Name")));
	}

	@Test
	public void shareSwitchTurnsTheLinkOnAndOff() {
		GardetraSettingsActivity settings = open();
		// twitter isn't connected, so it has no switch
		assertNull(row(settings, "Twitter"));
		server.route("POST", "/settings/share/fb_show_link", 200, "{}");
		server.route("DELETE", "/settings/share/fb_show_link", 200, "{}");
		CheckBox fb = (CheckBox) row(settings, "Facebook").findViewById(R.id.cell_checkbox);
		assertFalse(fb.isChecked());
		// the switch has no words of its own beside the row's title
		assertEquals("", fb.getText().toString());
		// Checking sends POST and unchecking sends DELETE to the same fb_show_link path.
		fb.performClick();
		waitForRequest("POST", "/settings/share/fb_show_link");

		// The checkbox is looked up again after a new layout, so the check reads the row as drawn
		// after the request.
		fb = (CheckBox) row(settings, "Facebook").findViewById(R.id.cell_checkbox);
		assertTrue(fb.isChecked());
		fb.performClick();
		waitForRequest("DELETE", "/settings/share/fb_show_link");
		assertFalse(((CheckBox) row(settings, "Facebook").findViewById(R.id.cell_checkbox)).isChecked());
	}

	@Test
	public void plusRowOpensSubscriptionAndLogoutRowSignsOut() {
		GardetraSettingsActivity settings = open();
		row(settings, settings.getString(R.string.gardetra_plus)).findViewById(R.id.content_view).performClick();
		assertEquals(SubscriptionActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		row(settings, "Push Notifications").findViewById(R.id.content_view).performClick();
		assertEquals(PushNotificationGroupsActivity.class.getName(), nextStarted(settings).getComponent().getClassName());

		server.route("DELETE", "/logout", 200, "{}");
		ListView list = (ListView) settings.findViewById(R.id.list);
		View logout = null;
		// The logout row is the first child holding a cell_button; the loop stops as soon as one
		// is found.
		for (int i = 0; i < list.getChildCount() && logout == null; i++)
			logout = list.getChildAt(i).findViewById(R.id.cell_button);
		assertEquals("Logout", ((TextView) logout).getText().toString());
		logout.performClick();
		waitForRequest("DELETE", "/logout");
		assertFalse(GardetraUserManager.getInstance().isLoginGardetra());
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		// After logging out, the list shows a Log in row and drops the account rows.
		assertNotNull(row(settings, "Log in"));
		assertNull(row(settings, "Email"));
	}
}
