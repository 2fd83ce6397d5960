/*
 * Seeds a referral response and two share targets, then opens the invite screen. It checks the
 * rendered code and reward texts, the clipboard copy, the e-mail fallback of the selective button
 * and the per-app intents of the more button. The referral data arrives asynchronously, so the
 * list is laid out repeatedly until its code view exists; every later tap reuses that loaded
 * content.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** The referral code and rewards are shown, and the share buttons build their intents. */
public class InviteFriendsActivityTest extends GardetraTestCase {

	/**
	 * Registers a fake app under pkg that answers a plain-text ACTION_SEND, so the share chooser
	 * has a target; the activity name is pkg with .Share appended.
	 */
	static void shareApp(Context context, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	@Test
	public void showsReferralAndBuildsShareIntents() throws Exception {
		signIn();
		// The Twitter package gets its own message below, while the notes app shows what every
		// other app receives.
		shareApp(app, InviteFriendsActivity.TWITTER_PKG_NAME);
		shareApp(app, "com.example.notes");
		// Amounts are in fractional units of LCT; the assertions below show 500 and 100 rendered
		// unchanged as credits.
		server.route("GET", "/user/referral_code", 200, "{\"code\":\"TESTER5\","
				+ "\"referrer_amount\":{\"fractional\":500,\"currency\":\"LCT\"},"
				+ "\"referee_amount\":{\"fractional\":100,\"currency\":\"LCT\"},\"services\":{"
				+ "\"default\":{\"text\":\"Join me\",\"url\":\"https://app-host.example/r/TESTER5\",\"text_with_url\":\"Join me https://app-host.example/r/TESTER5\"},"
				+ "\"twitter\":{\"message\":\"Tweet TESTER5\"},"
				+ "\"email\":{\"subject\":\"Join Gardetra\",\"html_body\":\"<b>Use TESTER5</b>\"}}}");
		// as drawer item 16 starts it
		InviteFriendsActivity invite = start(InviteFriendsActivity.class, new Intent(app, InviteFriendsActivity.class));
		ListView list = (ListView) invite.findViewById(R.id.list);
		waitFor("referral", () -> {
			// Measuring and laying out the list makes it create its row views, and without them
			// findViewById finds nothing.
			list.measure(0, 0);
			list.layout(0, 0, 480, 3000);
			return list.findViewById(R.id.invite_code) != null;
		});
		assertEquals("TESTER5", ((TextView) list.findViewById(R.id.invite_code)).getText().toString());
		assertEquals("GET 500 credits!", ((TextView) list.findViewById(R.id.invite_title)).getText().toString());
		assertEquals("Get 500 credits for every friend who joins, and they get 100 credits too!",
				((TextView) list.findViewById(R.id.invite_text)).getText().toString());
		assertNotNull(((ImageView) list.findViewById(R.id.fb_share_icon)).getDrawable());
		assertNotNull(((ImageView) list.findViewById(R.id.more_share_icon)).getDrawable());

		// the code box copies the default text with its link
		list.findViewById(R.id.invite_code_container).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is services.default.text_with_url, not the bare code.
		assertEquals("Join me https://app-host.example/r/TESTER5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(invite.getString(R.string.invite_code_copied), ShadowToast.getTextOfLatestToast());

		// without an SMS app the selective button shares by e-mail
		list.findViewById(R.id.selective_share_icon).performClick();
		Intent chooser = nextStarted(invite);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals("Join Gardetra", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The bold markup of html_body does not appear in the text, only its words.
		assertEquals("Use TESTER5", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// "more": one send intent per app, each with the content for that app
		list.findViewById(R.id.more_share_icon).performClick();
		chooser = nextStarted(invite);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Two send targets were registered: one becomes the chooser's main intent and the other
		// its single initial intent.
		assertEquals(1, more.length);
		// Which app lands in which slot is not fixed, so Twitter is found by its package and the
		// notes app is whichever intent remains.
		Intent twitter = InviteFriendsActivity.TWITTER_PKG_NAME.equals(first.getPackage()) ? first : (Intent) more[0];
		Intent notes = twitter == first ? (Intent) more[0] : first;
		// Twitter gets services.twitter.message, while the other app gets the default text with
		// its link.
		assertEquals("Tweet TESTER5", twitter.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.example.notes", notes.getPackage());
		assertEquals("Join me https://app-host.example/r/TESTER5", notes.getStringExtra(Intent.EXTRA_TEXT));
	}
}
