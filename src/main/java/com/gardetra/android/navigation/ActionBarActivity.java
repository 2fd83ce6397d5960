package com.gardetra.android.navigation;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;

/**
 * Base of every screen: a framework Activity with the platform action bar, plus the two helpers
 * the screens call on it (the refresh progress on the action bar and a menu rebuild).
 */
public abstract class ActionBarActivity extends Activity {

	private final ActionBarHelper mActionBarHelper = new ActionBarHelper();

	/**
	 * The options menu as last created, so the helper can reach its items.
	 */
	private Menu mOptionsMenu;

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	/**
	 * Asks for the options menu to be created again, so visibility and badges are recomputed.
	 */
	public void invalidateOptionsMenuCompatible() {
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so ActionBarHelper can find the refresh item later. Until the menu is first
		// created, the helper does nothing.
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Action bar operations for the screen it belongs to.
	 */
	public class ActionBarHelper {

		/**
		 * Shows an indeterminate progress spinner in place of the refresh item while refreshing,
		 * and puts the item's icon back afterwards. Does nothing before the menu exists or when
		 * the menu has no refresh item.
		 */
		public void setRefreshActionItemState(boolean refreshing) {
			if (mOptionsMenu == null) {
				return;
			}
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshItem == null) {
				return;
			}
			if (refreshing) {
				// Small indeterminate style, so the spinner fits in the place of the item's icon.
				ProgressBar progressBar = new ProgressBar(ActionBarActivity.this, null, android.R.attr.progressBarStyleSmall);
				progressBar.setIndeterminate(true);
				refreshItem.setActionView(progressBar);
			} else {
				// Removing the action view makes the item show its own icon again.
				refreshItem.setActionView(null);
			}
		}
	}
}
