/*
 * Small replacement for the London QuickAction library's ActionItem (net.londatiga.android), outside
 * code that no package registry serves. Written from the app's callers: one entry of a QuickAction
 * popup, an id the click listener gets back and a title to show.
 */
package net.londatiga.android;

public class ActionItem {

	private final int mActionId;
	private final String mTitle;

	public ActionItem(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	int getActionId() {
		return mActionId;
	}

	String getTitle() {
		return mTitle;
	}
}
