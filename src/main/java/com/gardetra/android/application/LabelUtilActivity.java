/*
 * Shows a label web view fragment over the activity's content and switches the action bar between
 * its normal items and a share/print mode. showLabelWebView adds the fragment to the back stack
 * and calls showShareButton. Back press animates it out and calls resetActionBar, which restores
 * the items recorded in onPrepareOptionsMenu. Share and print selections are forwarded to the
 * fragment as string identifiers. showShareButton and resetActionBar iterate mActionBarMenu, so
 * onPrepareOptionsMenu must have stored it before either runs.
 */
package com.gardetra.android.application;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gardetra.Gardetra.R;
import com.gardetra.android.fragment.GenericWebViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements common Action Bar options and the label web view fragment
 * handling.
 */
public class LabelUtilActivity extends GardetraBaseActivity {
	/**
	 * Not assigned in this class; it must hold the URL before showLabelWebView first creates the
	 * fragment.
	 */
	protected String mLabelPdfUrl;
	protected Menu mActionBarMenu;
	/**
	 * Titles of items that were visible when the menu was prepared; resetActionBar matches against
	 * these titles rather than item ids.
	 */
	protected List<String> mVisibleMenuItems;
	protected GenericWebViewFragment mWebViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVisibleMenuItems = new ArrayList<String>();
		// Recovers a fragment already added under the tag, such as after the activity is
		// recreated; otherwise it stays null until showLabelWebView builds one.
		mWebViewFragment = (GenericWebViewFragment) getFragmentManager()
				.findFragmentByTag(GenericWebViewFragment.TAG);
	}

	/**
	 * Back key press events are handled here
	 */
	@Override
	public void onBackPressed() {
		// if drawer is already open, then close it
		if (closeDrawer()) {
			return;
		}
		final Fragment f = getCurrentFragment();

		if (f != null && f instanceof GenericWebViewFragment) {
			animateFragmentOut(mWebViewFragment);
			// Dropping the reference makes the next showLabelWebView build a fresh instance.
			mWebViewFragment = null;
			resetActionBar();
		}

		// Pops the top entry; when the back stack is empty, default handling applies instead, such
		// as finishing the activity.
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (super.onPrepareOptionsMenu(menu)) {

			mActionBarMenu = menu; // store the menu object

			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					mVisibleMenuItems.add(menu.getItem(i).getTitle().toString());
				}
			}

			final Fragment f = getCurrentFragment();
			if (f != null && f instanceof GenericWebViewFragment) {
				showShareButton();
			}

			// hide search option for all activities
			setActionBarItemVisibility(menu, R.id.menu_search, false);
			return true;
		}
		return false;
	}

	/**
	 * Forwards the share and print options to the web view fragment.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than share and print forward this empty identifier to the fragment.
		String prntId = "";
		switch (item.getItemId()) {
		case R.id.menu_share_link:
			prntId = "ACTION_BAR_OPTION_SHARE";
			break;
		case R.id.menu_print:
			prntId = "ACTION_BAR_OPTION_PRINT";
			break;
		}

		if (mWebViewFragment != null) {
			mWebViewFragment.onActionBarOptionSeletected(prntId);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the fragment at the top of the FragmentManager back queue
	 * 
	 * @return - Fragment
	 */
	private Fragment getCurrentFragment() {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count == 0) {
			return null;
		}
		// The zero case returned above, so this always yields count - 1; with three entries it
		// peeks index 2.
		int index = count > 0 ? count - 1 : count;
		FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(index);
		// Works because showLabelWebView names its back stack entry with the same tag it adds the
		// fragment under.
		final Fragment f = fm.findFragmentByTag(bse.getName()); // peeks top of
																// the queue
		return f;
	}

	public void showShareButton() {
		MenuItem item;
		String title;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		for (int i = 0; i < mActionBarMenu.size(); i++) {
			item = mActionBarMenu.getItem(i);
			title = item.getTitle().toString();
			// Share is always kept; Print is kept only on API 19 (KitKat) or later. Every other
			// item is hidden.
			if (title.equals(getString(R.string.menu_share_link))
					|| (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT && title
							.equals(getString(R.string.menu_print)))) {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(),
						true);
				continue;
			}
			setActionBarItemVisibility(mActionBarMenu, item.getItemId(), false);
		}
		// resetActionBar undoes this with lockActionBar(false).
		lockActionBar(true);
	}

	public void resetActionBar() {
		for (int i = 0; i < mActionBarMenu.size(); i++) {
			MenuItem item = mActionBarMenu.getItem(i);
			String title = item.getTitle().toString();
			if (mVisibleMenuItems.contains(title)) {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(),
						true);
			} else {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(),
						false);
			}
		}
		// Makes the system call onPrepareOptionsMenu again, which re-hides search.
		invalidateOptionsMenu(); // force Activity to refresh option menus
		lockActionBar(false);
	}

	public void showLabelWebView() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trx = fm.beginTransaction();
		if (mWebViewFragment == null) {
			mWebViewFragment = GenericWebViewFragment.newInstance(mLabelPdfUrl);
		}
		// Flushing pending transactions lets isAdded reflect earlier commits, so a repeated call
		// does not add the fragment twice.
		fm.executePendingTransactions();
		if (mWebViewFragment.isAdded()) {
			return;
		}

		int slid_in_right = R.animator.slide_in_from_right;
		int fade_out = R.animator.fade_out;
		// The entering fragment slides in from the right and the exiting view fades, with the same
		// pair used when the entry is popped.
		trx.setCustomAnimations(slid_in_right, fade_out, slid_in_right,
				fade_out);

		trx.add(R.id.root_view, mWebViewFragment, GenericWebViewFragment.TAG)
				.addToBackStack(GenericWebViewFragment.TAG).commit();
		showShareButton();
	}
}
