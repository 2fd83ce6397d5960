/*
 * Exercises AuthActivity's sign-up, log-in and password reset against routed server answers,
 * checking both what is sent and what the screen keeps or hands back. A successful flow leaves the
 * token in the GardetraUserSessionManager singleton and finishes the screen. Sign-up also waits
 * for GET /user and returns the invite code to its caller, and MainActivity then sends that code
 * with PUT /user/referrer before showing a welcome. Failures are read from the newest alert dialog
 * through latestMessage. Buttons are found by their label with the recursive button helper rather
 * than by id.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.stub.ApiServer;

/** Sign up (with an invite code), log in and reset the password on the auth screen. */
public class AuthActivityTest extends GardetraTestCase {

	/**
	 * This is the profile answer for the sign-up test. Its login newbie and its 500 fractional
	 * credits reappear in the welcome dialog as Welcome newbie! and 500 credits.
	 */
	static final String PROFILE = "{\"id\":5,\"login\":\"newbie\",\"badges\":[],\"verifications\":[],"
			+ "\"credits_available\":{\"fractional\":500,\"currency\":\"LCT\"}}";

	@Test
	public void signupFromDrawerStoresTokenAndVerifiesInviteCode() {
		server.route("POST", "/users", 201, "{\"access_token\":\"tok-1\",\"token_type\":\"Bearer\"}");
		server.route("GET", "/user", 200, PROFILE);
		server.route("PUT", "/user/referrer", 200, "{}");
		MainActivity main = start(MainActivity.class, null);
		// The drawer row labelled with the free points string starts AuthActivity for a result,
		// with request code 101 and signup in the auth extra.
		row(main.drawerList, R.id.cell_text, main.getString(R.string.menu_get_free_points)).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("signup", started.intent.getStringExtra("auth"));
		assertEquals(101, started.requestCode);

		// The recorded intent is started by hand, so the auth screen gets exactly the extras the
		// drawer put in.
		AuthActivity auth = start(AuthActivity.class, started.intent);
		assertEquals(View.VISIBLE, auth.signupForm.getVisibility());
		assertEquals(View.GONE, auth.loginForm.getVisibility());
		auth.etSignupUsername.setText("newbie");
		auth.etSignupEmail.setText("newbie@app-host.example");
		auth.etSignupPassword.setText("secret1");
		((EditText) auth.findViewById(R.id.signup_ref_code)).setText("AB12");
		button(auth.signupForm, "Sign Up").performClick();

		ApiServer.Request signup = waitForRequest("POST", "/users");
		assertEquals("newbie", signup.field("login"));
		assertEquals("newbie@app-host.example", signup.field("email"));
		assertEquals("secret1", signup.field("password"));
		// the screen waits for the profile, then hands the result back
		waitFor("the result", auth::isFinishing);
		// The profile request carries the new token as token_type, a space, then access_token,
		// which gives Bearer tok-1.
		assertEquals("Bearer tok-1", server.last("GET", "/user").header("Authorization"));
		assertEquals("tok-1", GardetraUserSessionManager.getInstance().getToken());
		assertEquals("Bearer", GardetraUserSessionManager.getInstance().getTokenType());
		assertEquals("newbie", GardetraUserManager.getInstance().getCurrentUserProfile().login);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		Intent result = shadowOf(auth).getResultIntent();
		assertTrue(result.getBooleanExtra(AuthActivity.IS_SIGNUP_FLOW, false));
		assertEquals("AB12", result.getStringExtra(AuthActivity.USER_ENTERED_INVITE_CODE));

		// back on the caller the invite code is verified, then the welcome shows the balance
		server.clear();
		// server.clear runs before the result is delivered, so the waits below find the requests
		// MainActivity makes after it. receiveResult hands the auth screen's result and intent
		// back to MainActivity.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("AB12", waitForRequest("PUT", "/user/referrer").field("code"));
		waitForRequest("GET", "/user");
		waitFor("the welcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome newbie!", shadowOf(welcome).getTitle().toString());
		assertEquals("Your invite code is valid. You now have 500 credits to bid with!",
				shadowOf(welcome).getMessage().toString());
		assertEquals(GardetraBaseActivity.DrawerCellViewType.VIEW_TYPE_HEADER, main.drawerviewModel.get(0).type);
	}

	@Test
	public void loginRefusesEmptyFieldsShowsServerErrorAndOpensBrowse() {
		// as the "session expired" dialog starts it: no caller, no form named
		Intent open = new Intent(app, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// With no auth extra the login form is the one shown.
		AuthActivity auth = start(AuthActivity.class, open);
		assertEquals(View.VISIBLE, auth.loginForm.getVisibility());
		Button logIn = button(auth.loginForm, "Log In");
		auth.etLoginUsername.setText("tester");
		// Only the username is filled, so the screen shows the please_enter_pw message.
		logIn.performClick();
		assertEquals(auth.getString(R.string.please_enter_pw), latestMessage());

		// The 401 body's title and message become the dialog's title and message. The session
		// stays signed out and the screen stays open.
		server.route("POST", "/login", 401, "{\"title\":\"Login failed\",\"message\":\"Wrong password.\"}");
		auth.etLoginPassword.setText("wrong");
		logIn.performClick();
		waitForRequest("POST", "/login");
		waitFor("the error", () -> "Wrong password.".equals(latestMessage()));
		assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(GardetraUserSessionManager.getInstance().isLoginGardetra());
		assertFalse(auth.isFinishing());

		// Clearing before the success route keeps the wait below from being met by the failed
		// login request.
		server.clear();
		server.route("POST", "/login", 200, "{\"access_token\":\"tok-2\",\"token_type\":\"Bearer\"}");
		auth.etLoginPassword.setText("secret1");
		logIn.performClick();
		// The credentials go in a Basic Authorization header: login, a colon and the password,
		// Base64 encoded without line breaks.
		String basic = "Basic " + Base64.encodeToString("tester:secret1".getBytes(), Base64.NO_WRAP);
		assertEquals(basic, waitForRequest("POST", "/login").header("Authorization"));
		waitFor("finished", auth::isFinishing);
		assertEquals("tok-2", GardetraUserSessionManager.getInstance().getToken());
		// Opened with no caller, a successful login finishes this screen and starts
		// BrowseActivity.
		assertEquals(BrowseActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
	}

	@Test
	public void signupRefusesEmptyFieldsAndShowsServerValidation() {
		Intent open = new Intent(app, AuthActivity.class).putExtra("auth", "signup");
		AuthActivity auth = start(AuthActivity.class, open);
		Button signUp = button(auth.signupForm, "Sign Up");
		auth.etSignupUsername.setText("newbie");
		auth.etSignupPassword.setText("secret1");
		// The email is left empty, so the please_enter_email message appears.
		signUp.performClick();
		assertEquals(auth.getString(R.string.please_enter_email), latestMessage());

		// The message inside the 422 errors object, keyed by field, is shown in the dialog. No
		// token is stored, no profile is requested, and the screen stays open.
		server.route("POST", "/users", 422, "{\"errors\":{\"login\":[\"Login has already been taken.\"]}}");
		auth.etSignupEmail.setText("newbie@app-host.example");
		signUp.performClick();
		waitForRequest("POST", "/users");
		waitFor("the error", () -> "Login has already been taken.".equals(latestMessage()));
		assertFalse(GardetraUserSessionManager.getInstance().isLoginGardetra());
		assertNull(server.last("GET", "/user"));
		assertFalse(auth.isFinishing());
	}

	@Test
	public void resetPasswordSendsTheClueAndShowsTheAnswer() {
		AuthActivity auth = start(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("auth", "login"));
		auth.findViewById(R.id.reset_pw_text).performClick();
		// Idling the looper lets the reset dialog show before its field and buttons are read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(auth.getString(R.string.password_reset), shadowOf(dialog).getTitle().toString());
		EditText clue = (EditText) dialog.findViewById(R.id.input_edit);
		// nothing typed: the dialog stays and nothing is sent
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		// The empty clue is refused by putting the enter_valid_clue string into the field's hint.
		assertEquals(auth.getString(R.string.enter_valid_clue), clue.getHint().toString());

		server.route("POST", "/password_reset_requests", 200, "{\"message\":\"We sent you an email.\"}");
		clue.setText("tester@app-host.example");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The typed text is sent as email_or_login, whether it is an email or a login.
		assertEquals("tester@app-host.example", waitForRequest("POST", "/password_reset_requests").field("email_or_login"));
		waitFor("the answer", () -> "We sent you an email.".equals(latestMessage()));

		// For this 404 the dialog shows the user_email_not_found string, not the server's Not
		// found message.
		server.route("POST", "/password_reset_requests", 404, "{\"message\":\"Not found\"}");
		auth.findViewById(R.id.reset_pw_text).performClick();
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.input_edit)).setText("nobody");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the error", () -> auth.getString(R.string.user_email_not_found).equals(latestMessage()));
	}

	/**
	 * Returns null when there is no dialog or it has no message. Waits that compare it with a
	 * string can therefore run before any dialog appears.
	 */
	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Searches the form depth first and returns the first Button whose text equals the label. A
	 * nested group is searched fully before its later siblings, and null comes back when nothing
	 * matches.
	 */
	private static Button button(ViewGroup form, String text) {
		for (int i = 0; i < form.getChildCount(); i++) {
			View child = form.getChildAt(i);
			if (child instanceof ViewGroup) {
				Button found = button((ViewGroup) child, text);
				if (found != null)
					return found;
			} else if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
		}
		return null;
	}
}
