/*
 * Stand-in for Facebook's ShareDialog (com.facebook.share.widget), a sharing service this machine
 * lacks. It is a stand-in: with no Facebook app or service to hand the link to, nothing is shared and
 * the attempt is logged.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private static final String TAG = "ShareDialog";

	private final Activity mActivity;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	/** Would open Facebook's share screen; Facebook is not available here, so nothing is posted. */
	public void show(ShareLinkContent content) {
		Log.w(TAG, "Facebook sharing is not available; not shared from "
				+ mActivity.getClass().getSimpleName() + ": " + content);
	}
}
