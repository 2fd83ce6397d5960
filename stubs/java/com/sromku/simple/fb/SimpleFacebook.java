/*
 * Stand-in for Simple Facebook's SimpleFacebook (com.sromku.simple.fb), a Facebook sign-in service this
 * machine lacks. It is a stand-in: it never signs in by itself. A login reports failure to its listener,
 * a profile request fails as for a user who is not logged in, and no access token is held. Nothing goes
 * on the network.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class SimpleFacebook {

	private static final String LOGIN_UNAVAILABLE = "Facebook sign-in is not available on this device";
	private static final String NOT_LOGGED_IN = "Not logged in to Facebook";

	private static SimpleFacebook sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private SimpleFacebook() {
	}

	/** The one instance; never null, because callers use it without a check. */
	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new SimpleFacebook();
		}
		return sInstance;
	}

	/** The instance made by getInstance(Activity), or null when none was made yet. */
	public static synchronized SimpleFacebook getInstance() {
		return sInstance;
	}

	/**
	 * Would start Facebook's login screen. Facebook is not available here, so the listener hears of
	 * the failure later on the main thread, as it would hear of a login that came back failed.
	 */
	public void login(final OnLoginListener listener) {
		if (listener == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFail(LOGIN_UNAVAILABLE);
			}
		});
	}

	/** No login ever succeeds here, so the profile request fails as for a user not logged in. */
	public void getProfile(final OnProfileListener listener) {
		if (listener == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFail(NOT_LOGGED_IN);
			}
		});
	}

	/** The session's token; null, because no session is ever opened here. */
	public AccessToken getAccessToken() {
		return null;
	}

	/** Results of Facebook's login activity would arrive here; none is ever started. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Forgets the session on logout; none is ever opened here. */
	public void clean() {
	}
}
