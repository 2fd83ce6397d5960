/*
 * Loads the push-notification groups from the server and turns them into a flat row list that the
 * adapter reads through the public tableviewModel: one section title, then one row per group. The
 * result handler stores the array and rebuilds the list, and onResume rebuilds it again. Tapping a
 * group opens PushNotificationsActivity for that group, and the edited group that comes back is
 * written into the same array slot, where the next createViewModel call picks it up. The array is
 * saved to and restored from the instance state under "notifications". A counter keeps the loading
 * spinner visible while any request is still open.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.PushNotificationsGroupsAdapater;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.PushNotificationGroupData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PushNotificationGroupsActivity extends GardetraBaseActivity {
	private static final String TAG = "GardetraSettingsActivity";

	/**
	 * Rebuilt from scratch by createViewModel; each row holds only string fields, keyed "title",
	 * "subtitle", "index" and "list".
	 */
	public ArrayList<TableCellViewItem> tableviewModel;

	GardetraListView list;

	PushNotificationsGroupsAdapater adapter;

	ProgressBar progress;

	/**
	 * Holds the server response or the restored state; while it is null, createViewModel produces
	 * an empty list.
	 */
	PushNotificationGroupData[] notifications;

	public static enum TableCellViewType
	{
		VIEW_TYPE_SETTING_SECTION_TITLE,
		VIEW_TYPE_SETTING_PUSH
	}

	public static class TableCellViewItem
	{
		public TableCellViewType type;
		public Map<String, String> model;
	}

	/**
	 * Counts the open spinner requests: showLoadingSpinner adds one, and hideLoadingSpinner takes
	 * one away and stops at zero.
	 */
	int pbCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		View activityview = inflateSafely(TAG, R.layout.generic_list_layout, null);

		if (activityview == null)
		{
			finish();
			return;
		}

		drawer.addView(activityview, 0);

		adapter = new PushNotificationsGroupsAdapater(this);

		list = (GardetraListView) findViewById(R.id.list);

		View spaceHeader = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		// Added only when inflation succeeded, and with isSelectable set to false so the footer
		// cannot be tapped.
		if (spaceHeader != null)
			list.addFooterView(spaceHeader, null, false);

		list.setAdapter(adapter);
		list.setSelector(R.color.transparent);

		progress = (ProgressBar)findViewById(R.id.loading);

		// Starts a request on every creation; the answer arrives through resultHandler.
		getPushNotificationsFromServer();
	}

	/**
	 * handleStart and handleFinish come in pairs on the spinner counter; handleSuccess replaces
	 * the whole array and rebuilds the rows.
	 */
	GardetraRestClient.PushNotificationResultHandler resultHandler = new GardetraRestClient.PushNotificationResultHandler() {
		
		@Override
		public void handleSuccess(PushNotificationGroupData[] _notifications) {
			notifications = _notifications;
			createViewModel();
		}
		
		@Override
		public void handleStart() {
			showLoadingSpinner();
		}
		
		@Override
		public void handleFinish() {
			hideLoadingSpinner();			
		}
	};
	
	/* Life cycle */

	@Override
	public void onConfigurationChanged(Configuration config) { 
		super.onConfigurationChanged(config);

		//adjust rotation

		if (adapter != null)
			adapter.notifyDataSetChanged();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by restoreInstanceState under the same key and cast back to the group type.
		outState.putParcelableArray("notifications", notifications);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);

		notifications = GardetraUtils.castParcelableArray(savedInstanceState.getParcelableArray("notifications"), PushNotificationGroupData.class);
	}



	@Override
	protected void onResume()
	{
		super.onResume();

		createViewModel();
	}

	public void clickPushNotification(int index)
	{     
		Intent intent = new Intent(this, PushNotificationsActivity.class);
		// The index goes out with the group, and comes back with it, so the result is written into
		// the same slot; 701 is the request code that onAfterActivityResult checks for.
		intent.putExtra("settings", notifications[index]);
		intent.putExtra("index", index);
		startActivityForResult(intent, 701);
	}

	@Override
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 701 && resultCode == RESULT_OK && data != null)
		{
			Bundle extras = data.getExtras();
			if (extras != null)
			{				
				// getInt gives 0 when "index" is missing, so a result without it replaces the
				// first group.
				int index = extras.getInt("index");
				if (notifications != null) 
				{
					// The group is replaced in place without a refresh; the change shows at the
					// next createViewModel call, for example in onResume.
					notifications[index] = (PushNotificationGroupData) extras.getParcelable("settings");
				}
			}
		}
	}

	/* View creation and configuration */

	public void createViewModel()
	{
		// Example: three groups give a title row followed by rows marked top, middle and bottom;
		// one group gives a title and a row marked single; a null or empty array gives no rows at
		// all.
		ArrayList<TableCellViewItem> viewmodel = new ArrayList<TableCellViewItem>();

		if (notifications != null)
		{
			
			int size = notifications.length;

			if (size > 0)
			{
				TableCellViewItem titleitem = new TableCellViewItem();
				titleitem.type = TableCellViewType.VIEW_TYPE_SETTING_SECTION_TITLE;
				titleitem.model = new HashMap<String, String>();
				titleitem.model.put("title", "PUSH NOTIFICATIONS");
				viewmodel.add(titleitem);
			}

			for (int i = 0; i < size; i++)
			{
				TableCellViewItem viewItem = new TableCellViewItem();
				viewItem.type = TableCellViewType.VIEW_TYPE_SETTING_PUSH;
				viewItem.model = new HashMap<String,String> ();

				viewItem.model.put("title", notifications[i].name == null ? "" : notifications[i].name);
				viewItem.model.put("subtitle", notifications[i].description == null ? "" : notifications[i].description);
				// The row's position in notifications, stored as a string because the model holds
				// only strings.
				viewItem.model.put("index", ""+i);

				// Marks the row as the only, first, last or an inner entry of the section.
				if (size == 1)
					viewItem.model.put("list", "single");
				else
				{
					if (i == 0)
						viewItem.model.put("list", "top");
					else if (i == size-1)
						viewItem.model.put("list", "bottom");
					else 
						viewItem.model.put("list", "middle");
				}

				viewmodel.add(viewItem);
			}


		}     	

		tableviewModel = viewmodel;		

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/* Loading spinner methods */

	/**
	 * <br/><br/><b>Summary:</b><br/>
	 *  Increases the Loading Spinner Counter and makes the loading spinner visible.
	 */
	void showLoadingSpinner() {
		pbCounter += 1;
		// hideLoadingSpinner never lets the counter drop below zero, so this holds after every
		// increment.
		if (pbCounter > 0){
			//Show loading-spinner
			ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
			if (pb != null) pb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * <br/><br/><b>Summary:</b><br/>
	 *  Decreases the Loading Spinner Counter and hides the loading spinner if the counter hits zero.
	 */
	void hideLoadingSpinner() {
		pbCounter -= 1;
		if (pbCounter <= 0){
			//Hide loading-spinner
			pbCounter = 0;
			ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
			if (pb != null) pb.setVisibility(View.GONE);
		}
	}

	/* Server requests */

	void getPushNotificationsFromServer()
	{
		try {
			GardetraRestClient.getPushNotifications(this, resultHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
