package com.gardetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.stub.ApiServer;

/**
 * Runs the app in Robolectric against the API server stand-in, started from its seed file, with
 * the app pointed at it through its own debug environment (as DeveloperSettingsActivity does).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GardetraTestCase {

	protected static final String SEED = "stubs/server/seed.json";

	protected ApiServer server;
	protected GardetraApplication app;

	@Before
	public void startServer() throws IOException {
		server = ApiServer.start(0, Paths.get(SEED));
		app = (GardetraApplication) RuntimeEnvironment.getApplication();
		app.setToDebugEnvironment("test-key", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (where loopj delivers its callbacks) until done, for 10 s at most. */
	protected void waitFor(String what, BooleanSupplier done) {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the server has seen a request on the route. */
	protected ApiServer.Request waitForRequest(String verb, String route) {
		waitFor(verb + " " + route, () -> server.last(verb, route) != null);
		return server.last(verb, route);
	}

	/** Starts the activity as Android would for the Intent (created, started, resumed, visible). */
	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		if (intent == null) {
			intent = new Intent(app, activityClass);
		}
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * The system destroys the screen, left in the background, before the answers queued for it
	 * are delivered; the next waitFor delivers them.
	 */
	protected static void destroyInBackground(Activity screen) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(screen);
		system.callActivityOnStop(screen);
		system.callActivityOnDestroy(screen);
	}

	/** The next Intent the activity started, or null. */
	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A signed-in user with the seed's profile (GET /user). */
	@SuppressWarnings("unchecked")
	protected void signIn() throws IOException {
		Map<String, Object> seed = (Map<String, Object>) ApiServer.parseJson(
				new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
		signIn(ApiServer.toJson(((Map<String, Object>) seed.get("GET /user")).get("body")));
	}

	/** The seed's profile (GET /user), to change before a test gives it. */
	protected static JSONObject seedProfile() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
				.getJSONObject("GET /user").getJSONObject("body");
	}

	/** The text of the view with the id under the parent. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the view with the id on the screen. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The row of the list whose text view reads the text, after a layout pass; null when none. */
	protected static View row(ListView list, int textId, String text) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 6000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && text.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Whether the view under root takes room and shows, after a layout pass of root 480 px wide. */
	protected static boolean shown(View root, View view) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		root.layout(0, 0, 480, root.getMeasuredHeight());
		for (View v = view; v != root; v = (View) v.getParent()) {
			if (v.getVisibility() != View.VISIBLE)
				return false;
		}
		return view.getHeight() > 0;
	}

	/**
	 * Answers the camera the screen started (request 301), as a camera app does: a photo written
	 * where the Intent's EXTRA_OUTPUT says, then RESULT_OK.
	 */
	protected static void answerCamera(Activity screen) throws IOException {
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(301, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app gets a content uri it may write, as a file uri can't leave the app
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		try (OutputStream photo = screen.getContentResolver().openOutputStream(output)) {
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		}
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** The message of the dialog on top. */
	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses the button of the dialog on top and runs what it started. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A signed-in user: a stored token and the profile JSON the server gives for GET /user. */
	protected void signIn(String profileJson) {
		GardetraUserSessionManager.getInstance().setTokenType("Bearer");
		GardetraUserSessionManager.getInstance().setToken("test-token");
		GardetraUserManager.getInstance().setUserProfile(profileJson);
	}
}
