/*
 * Shows the user's notifications in a paged list with swipe-to-refresh, fetching each page through
 * the REST client and rebuilding a flat row model for the adapter. getNotificationsFromServer
 * sends nextHash as the page cursor. notificationsHandler stores the returned totals and cursor,
 * appends the page (clearing first when prevTotal is 0) and calls createViewModel, which turns
 * notifications plus an optional loading row into tableviewModel. The scroll listener asks for the
 * next page near the end of the list and detaches itself while a request is outstanding. Swipe
 * refresh and a restored state both reset the cursor and start again from the first page.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.NotificationAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraSwipeRefreshLayout;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.NotificationData;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends GardetraBaseActivity {

	private final static String TAG = "NotificationActivity";
	/**
	 * Backing data for the rows; each row in tableviewModel refers back here by position.
	 */
	public ArrayList<NotificationData> notifications = null;
	public ArrayList<TableCellViewItem> tableviewModel;

	GardetraBaseAdapter adapter;
	GardetraListView list;
	ProgressBar progress;
	/**
	 * Counts showLoadingSpinner calls not yet matched by hideLoadingSpinner; the bar stays visible
	 * while it is above zero.
	 */
	int pbCounter = 0;

	/**
	 * Set after a next-page request fails, so the page is requested again only once the user scrolls.
	 */
	boolean pageRequestFailed = false;
	/**
	 * Cleared when a request starts and set only in handleSuccess, so handleFinish can tell a page
	 * that never arrived.
	 */
	boolean pageAnswered = false;

	int prevTotal;   // zero while the first page is loaded
	/**
	 * Count of notifications still to load after the current page; above zero means another page
	 * exists.
	 */
	int nextTotal;
	/**
	 * Cursor sent with the next request; null asks for the first page.
	 */
	JSONObject nextHash;
	GardetraSwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * One list row: its view type, plus a string map that for notification rows holds the position
	 * in notifications under "index".
	 */
	public static class TableCellViewItem {
		public NotificationAdapter.TableCellViewType type;
		public Map<String, String> model;
	}

	public NotificationActivity() {

		notifications = new ArrayList<NotificationData>();
	}

	void cancelNotificationsRequest() {

		GardetraRestClient.cancelRequest(this);
	}

	/**
	 * Puts paging back to the first page: cancels any pending request, stops scroll-driven loading
	 * and clears the cursor and totals, so the next fetch is treated as a fresh first page.
	 */
	void resetNotifications() {

		cancelNotificationsRequest();

		if (this.list != null)
			this.list.setOnScrollListener(null);
		nextHash = null;
		prevTotal = 0;
		nextTotal = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		View v = inflateSafely(TAG, R.layout.list_results_with_progressbar, null);
		if (v == null) {
			finish();
			return;
		}

		drawer.addView(v, 0);

		this.tableviewModel = new ArrayList<TableCellViewItem>();
		this.adapter = new NotificationAdapter(this);

		this.list = (GardetraListView) findViewById(R.id.list);
		this.list.setAdapter(this.adapter);
		this.list.setDivider(null);
		this.list.setDividerHeight(0);

		this.progress = (ProgressBar) findViewById(R.id.loading);

		mSwipeRefreshLayout = (GardetraSwipeRefreshLayout) findViewById(R.id.container);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.bright_blue),
				getResources().getColor(R.color.light_orange));

		// Set up the listener for "swipe to refresh"
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				mSwipeRefreshLayout.setRefreshing(true);

				// Fetching is delayed by 500 ms after the pull; the refresh indicator is already
				// on, so handleStart skips the progress bar for this request.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						resetNotifications();

						// Fetch notifications
						getNotificationsFromServer();
					}
				}, 500);
			}
		});

		if (savedInstanceState != null) {

			restoreInstanceState(savedInstanceState);

			// Hide empty list text when there are notifications
			View txt = findViewById(R.id.no_result);
			if (notifications.size() > 0)
				txt.setVisibility(View.GONE);
			// Rows are not saved, so the first page is fetched again.
			resetNotifications();
			getNotificationsFromServer();
		} else {

			// Hide empty list text first
			View txt = findViewById(R.id.no_result);
			if (txt != null)
				txt.setVisibility(View.GONE);

			// Fetch notifications
			getNotificationsFromServer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt("prevTotal", prevTotal);
		outState.putInt("nextTotal", nextTotal);
		// nextHash is saved as JSON text; when there is none, a string that restoreInstanceState
		// cannot parse is stored instead.
		outState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {

		super.restoreInstanceState(savedInstanceState);

		prevTotal = savedInstanceState.getInt("prevTotal");
		nextTotal = savedInstanceState.getInt("nextTotal");
		try {

			// If the text is not a JSON object, the catch below leaves nextHash null, which means
			// the first page.
			nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
		} catch (JSONException e) {

			e.printStackTrace();
			nextHash = null;
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		View root = findViewById(R.id.root_view);
		if (root != null) {
			root.setBackgroundResource(0);
			root.setBackgroundColor(getResources().getColor(R.color.white));
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Rebuilds rows on every resume, so changes made to notifications while paused reach the
		// adapter.
		createViewModel();
	}

	@Override
	protected void onDestroy() {

		// Cancels requests tied to this activity so their handlers are not left pending after it
		// is gone.
		GardetraRestClient.cancelRequest(this);

		// Clear listview adapter
		if (this.list != null)
			this.list.setAdapter(null);

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (super.onPrepareOptionsMenu(menu)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_notifications) {

			if (drawer.isDrawerOpen(Gravity.START)) {

				drawer.closeDrawers();
			} else {

				// With the drawer closed, tapping the notifications item scrolls the list back to
				// the top.
				this.list.setSelection(0);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void createViewModel() {

		if (notifications == null) {
			this.tableviewModel = null;
			if (this.adapter != null)
				this.adapter.notifyDataSetChanged();

			return;
		}

		ArrayList<TableCellViewItem> t = new ArrayList<TableCellViewItem>();
		// Rows are rebuilt from scratch each time; row i stores "i" so the adapter can find
		// notifications.get(i).
		for (int i = 0; i < notifications.size(); i++) {
			TableCellViewItem itm = new TableCellViewItem();
			itm.type = NotificationAdapter.TableCellViewType.VIEW_TYPE_NOTIFICATION;
			itm.model = new HashMap<String, String>();
			itm.model.put("index", Integer.toString(i));
			t.add(itm);
		}

		// A trailing loading row appears only when a cursor exists, more items remain and at least
		// one notification is shown; an empty list never gets one.
		if (nextHash != null && nextTotal != 0 && notifications.size() > 0) {

			TableCellViewItem itm = new TableCellViewItem();
			itm.type = NotificationAdapter.TableCellViewType.VIEW_TYPE_LOADING;
			t.add(itm);
		}

		this.tableviewModel = t;

		if (this.adapter != null)
			this.adapter.notifyDataSetChanged();
	}

	public void onClickNotification(int index) {

		// Ignores stale or out-of-range positions, for example a tap on the loading row.
		if (notifications == null || index < 0 || index >= notifications.size())
			return;

		NotificationData n = notifications.get(index);

		//
		// Send out markAsRead for notification
		//
		if (n.readAt == null) {

			try {

				GardetraRestClient.markAsReadForNotification(this, null, n.id);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Marks the item read locally right away, so a second tap does not send another
			// request; the request's outcome is not awaited.
			n.readAt = n.lastNotifiedAt;
		}

		//
		// Navigate to resources indicated
		//
		if (n.resources != null && n.resources.length > 0) {
			// Opens the first resource the deep-link helper can handle; if none is supported, the
			// tap only marks the item read.
			Intent intent = DeepLinkUtils.getFirstSupportedDeepLink(this, n.resources);
			if (intent != null)
				startActivity(intent);
		}
	}

	void getNotificationsFromServer() {

		try {

			GardetraRestClient.getNotifications(this, notificationsHandler, nextHash);
		} catch (Exception e) {

			e.printStackTrace();
			reattachScrollListenerAfterFailure();
		}
	}

	private void reattachScrollListenerAfterFailure() {

		// Re-enables paging only when another page exists. pageRequestFailed then keeps onScroll
		// quiet until the user changes scroll state, so a failure does not trigger an immediate
		// retry loop.
		if (list != null && nextHash != null && nextTotal > 0) {
			pageRequestFailed = true;
			list.setOnScrollListener(absListScrollListener);
		}
	}

	GardetraRestClient.NotificationsResultHandler notificationsHandler = new GardetraRestClient.NotificationsResultHandler() {

		@Override
		public void handleStart() {

			pageAnswered = false;
			// The progress bar is shown only for the first page, and not during a swipe refresh,
			// which has its own indicator.
			if (prevTotal == 0 && nextHash == null) {
				if (mSwipeRefreshLayout.isRefreshing())
					return;

				showLoadingSpinner();
			}
		}

		@Override
		public void handleFinish() {

			// Every request ends here, whether it succeeded or failed, which balances the spinner
			// and ends any pull-to-refresh.
			mSwipeRefreshLayout.setRefreshing(false);

			hideLoadingSpinner();
			// The client reports a failed page only by finishing without an answer.
			if (!pageAnswered)
				reattachScrollListenerAfterFailure();
		}

		@Override
		public void handleFailure(String msg) {

			GardetraUtils.showErrorMessage(NotificationActivity.this, msg);
		}

		@Override
		public void handleSuccess(final int pgIndex, final NotificationData[] data, int pgSize, int pgNext,
				int pgPrev, JSONObject pgHash) {

			pageAnswered = true;
			pageRequestFailed = false;
			// pgPrev of zero marks the first page: earlier rows are dropped before the new ones
			// are added.
			prevTotal = pgPrev;
			nextTotal = pgNext;
			nextHash = pgHash;

			if (prevTotal == 0) {
				notifications.clear();
				createViewModel(); // clear the list first
			}

			if (data.length == 0) {

				createViewModel();
			} else {

				notifications.addAll(new ArrayList<NotificationData>(Arrays.asList(data)));

				if (list != null) {
					// Listening resumes only if more items remain; on the last page the listener
					// stays off.
					list.setOnScrollListener(nextTotal > 0 ? absListScrollListener : null);
				}

				createViewModel();

				UserProfileData currentUserProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
				// While the profile still reports unseen notifications, loading any non-empty page
				// marks them all seen on the server and zeroes the badge, the in-memory count and
				// the stored profile. Later pages skip this step once the count is 0.
				if (currentUserProfile != null && currentUserProfile.unseenNotificationsCount > 0) {
					//
					// Mark all notifications as seen for the user
					//
					try {

						GardetraRestClient.markAsSeenForAllNotifications(NotificationActivity.this, null);
						updateNotificationsBadge(0);
						currentUserProfile.unseenNotificationsCount = 0;
						// Stored as the server's profile JSON, the form setUserProfile reads.
						JSONObject storedProfile = new JSONObject(Prefs.getString("user_profile_ink", ""));
						storedProfile.getJSONObject("stats").put("unseen_notifications_count", 0);
						GardetraUserManager.getInstance().setUserProfile(storedProfile.toString());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}
		}
	};

	AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Any change of scroll state counts as the user scrolling again, which allows another
			// attempt after a failure.
			pageRequestFailed = false;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Do nothing when the listview resets
			if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
				return;

			// After a failed request, wait for the user to scroll before asking again
			if (pageRequestFailed)
				return;

			// Loads ahead when the last visible row is within five of the end. For example, with
			// totalItemCount 25, firstVisibleItem 12 and visibleItemCount 8, 20 >= 20 triggers a
			// request.
			if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5)) {

				// Check that there is a next page
				if (nextTotal > 0) {

					// Disable, otherwise the handler is called more than once
					view.setOnScrollListener(null);

					getNotificationsFromServer();
				}
			}
		}
	};

	void showLoadingSpinner() {

		pbCounter++;
		// Shows the bar on any nonzero count, so nested show calls need as many hide calls.
		if (pbCounter > 0) {

			ProgressBar pBar = (ProgressBar) findViewById(R.id.loading);
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}
	}

	void hideLoadingSpinner() {

		pbCounter--;
		if (pbCounter <= 0) {

			// The count is clamped because handleFinish hides after every request, including those
			// where handleStart never showed the bar.
			pbCounter = 0;

			ProgressBar pBar = (ProgressBar) findViewById(R.id.loading);
			if (pBar != null)
				pBar.setVisibility(View.GONE);
		}
	}

}
