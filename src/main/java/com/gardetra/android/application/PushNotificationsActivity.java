/*
 * Shows the notification types of one group handed over by the groups screen, and lets the user
 * switch each type, or all of them at once, sending every change to the server. The on/off state
 * lives in pushNotifications, a map keyed by type, while pushNotificationCategories keeps the
 * group's ordered array; createViewModel walks the array and looks up each state in the map.
 * Changes are applied locally first and undone in the failure callbacks. While a request is open,
 * clickableCheckboxes and isMainClickable stop repeat taps. Pressing back copies the map entries
 * into the group array and returns the group together with its index.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.PushNotificationsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.GardetraNameTypeObject;
import com.gardetra.api.model.PushNotificationGroupData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PushNotificationsActivity extends GardetraBaseActivity {
	private static final String TAG = "PushNotificationsActivity";

	public ArrayList<TableCellViewItem> tableviewModel;

	GardetraListView list;

	PushNotificationsAdapter adapter;

	ProgressBar progress;

	/**
	 * Comes from the "settings" extra; its notifications array sets the row order and the set of
	 * types that the map and the checkbox flags are keyed on.
	 */
	PushNotificationGroupData pushNotificationCategories;
	/**
	 * Built in onCreate from the group array, so at that point its values are the array's own
	 * objects; when two entries share a type, the later one wins.
	 */
	HashMap<String, GardetraNameTypeObject> pushNotifications;

	/**
	 * The flag for a type is false while an update request for that type is still open.
	 */
	HashMap<String, Boolean> clickableCheckboxes;

	/**
	 * True after a set-all and false after a single toggle; when every type is off, it decides
	 * whether the help text or the rows are shown.
	 */
	boolean isSetAll = true;
	public boolean isMainClickable = true;

	public static enum TableCellViewType
	{
		VIEW_TYPE_NOTIFICATION_TITLE,
		VIEW_TYPE_NOTIFICATION,
		VIEW_TYPE_HELP
	}

	public static class TableCellViewItem
	{
		public TableCellViewType type;
		public Map<String, String> model;
	}

	/**
	 * The group's position in the caller's array, sent back on back-press so the caller overwrites
	 * the right slot.
	 */
	int index = 0;

	int pbCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);

		View activityview = inflateSafely(TAG, R.layout.generic_list_layout, null);

		if (activityview == null)
		{
			finish();
			return;
		}

		drawer.addView(activityview, 0);

		adapter = new PushNotificationsAdapter(this);

		list = (GardetraListView)findViewById(R.id.list);

		View spaceHeader = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		if (spaceHeader != null)
			list.addFooterView(spaceHeader, null, false);

		list.setAdapter(adapter);
		list.setSelector(R.color.transparent);

		progress = (ProgressBar)findViewById(R.id.loading);

		if (savedInstanceState != null)
		{
			restoreInstanceState(savedInstanceState);
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				pushNotificationCategories = (PushNotificationGroupData) extras.getParcelable("settings");
				// Defaults to 0 when the extra is missing.
				index = extras.getInt("index", 0);
			}

			HashMap<String, GardetraNameTypeObject> _pushNotifications = new HashMap<String, GardetraNameTypeObject>();

			for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
			{
				_pushNotifications.put(pushNotificationCategories.notifications[i].type, pushNotificationCategories.notifications[i]);
			}

			pushNotifications =  _pushNotifications;

			if (pushNotificationCategories != null)
			{
				clickableCheckboxes = new HashMap<String, Boolean>();
				for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
				{
					// Every type starts out clickable.
					clickableCheckboxes.put(pushNotificationCategories.notifications[i].type, true);
				}
			}  
		}
	}
	
	/* Save and restore */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// onRestoreInstanceState reads these five values back under the same keys.
		outState.putParcelable("pushNotificationCategories", pushNotificationCategories);
		outState.putSerializable("pushNotifications", pushNotifications);
		outState.putSerializable("clickableCheckboxes", clickableCheckboxes);
		outState.putBoolean("isSetAll", isSetAll);
		outState.putBoolean("isMainClickable", isMainClickable);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		pushNotificationCategories = (PushNotificationGroupData) savedInstanceState.getParcelable("pushNotificationCategories");
		pushNotifications = (HashMap<String, GardetraNameTypeObject>) savedInstanceState.getSerializable("pushNotifications");
		clickableCheckboxes = (HashMap<String, Boolean>) savedInstanceState.getSerializable("clickableCheckboxes");

		isSetAll = savedInstanceState.getBoolean("isSetAll");
		isMainClickable = savedInstanceState.getBoolean("isMainClickable");

	}

	/* Life cycle */

	@Override
	public void onConfigurationChanged(Configuration config) { 
		super.onConfigurationChanged(config);

		//adjust rotation

		if (adapter != null)
			adapter.notifyDataSetChanged();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilds the rows each time the screen comes to the front.
		createViewModel();    	
	}

	@Override
	public void onBackPressed()
	{
		// go through all the updates made
		
		for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
		{
			// Puts each type's map object back into the array, so every toggle, including those
			// undone after a failure, goes into the result.
			pushNotificationCategories.notifications[i] = pushNotifications.get(pushNotificationCategories.notifications[i].type);
		}

		Intent intent = new Intent();

		intent.putExtra("settings", pushNotificationCategories);
		intent.putExtra("index", index);

		// RESULT_OK together with "settings" and "index" is exactly what the groups screen checks
		// for under request code 701.
		setResult(RESULT_OK, intent);
		finish();
	}

	/* View creation and configuration */

	public void createViewModel()
	{
		ArrayList<TableCellViewItem> viewmodel = new ArrayList<TableCellViewItem>();

		if (pushNotifications != null && pushNotificationCategories != null)
		{
			TableCellViewItem titleItem = new TableCellViewItem();
			titleItem.type = TableCellViewType.VIEW_TYPE_NOTIFICATION_TITLE;
			titleItem.model = new HashMap<String, String>();
			titleItem.model.put("title", this.pushNotificationCategories.name);
			viewmodel.add(titleItem);
			
			// Example: if the main toggle turned everything off (isSetAll true), only the title
			// and the help row appear. If the rows were switched off one by one (isSetAll false),
			// the title and all rows appear and there is no help row.
			if (!areAllValuesFalse() || (areAllValuesFalse() && !isSetAll))
			{         
				for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
				{
					TableCellViewItem viewItem = new TableCellViewItem();
					viewItem.type = TableCellViewType.VIEW_TYPE_NOTIFICATION;
					viewItem.model = new HashMap<String,String> ();
					viewItem.model.put("text", pushNotificationCategories.notifications[i].name);
					viewItem.model.put("type", pushNotificationCategories.notifications[i].type);

					int size = pushNotificationCategories.notifications.length;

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

					// The enabled state comes from the map, not from the array entry.
					GardetraNameTypeObject obj = pushNotifications.get(pushNotificationCategories.notifications[i].type);

					if (obj.enabled)
						viewItem.model.put("enabled", "true");
					else
						viewItem.model.put("enabled", "false");

					viewmodel.add(viewItem);
				}
			}

			// The help row carries the group's blurb text.
			if (areAllValuesFalse() && isSetAll)
			{
				TableCellViewItem helpItem = new TableCellViewItem();
				helpItem.type = TableCellViewType.VIEW_TYPE_HELP;
				helpItem.model = new HashMap<String, String>();
				helpItem.model.put("text", pushNotificationCategories.blurb);
				viewmodel.add(helpItem);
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

	/**
	 * Also returns true when either field is null or the group has no types.
	 */
	public boolean areAllValuesFalse()
	{
		if (pushNotificationCategories != null && pushNotifications != null)
		{
			for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
			{
				GardetraNameTypeObject notif = pushNotifications.get(pushNotificationCategories.notifications[i].type);

				if (notif.enabled)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * True only when exactly one type is on; for example, with three types, one on gives true and
	 * two on gives false.
	 */
	public boolean isOneTrue()
	{

		int trueCount = 0;

		if (pushNotificationCategories != null && pushNotifications != null)
		{
			for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
			{
				GardetraNameTypeObject notif = pushNotifications.get(pushNotificationCategories.notifications[i].type);

				if (notif.enabled)
				{
					trueCount += 1;
				}
			}
		}

		return (trueCount == 1);
	}

	public void setAllPushNotifications(final boolean enabled)
	{
		// Set before createViewModel runs below, so that switching everything off shows the help
		// row.
		isSetAll = true;
		
		showLoadingSpinner();

		// The main toggle stays blocked until the server answers; handleSuccess and handleFailure
		// both unblock it.
		isMainClickable = false;

		for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
		{
			GardetraNameTypeObject notif = pushNotifications.get(pushNotificationCategories.notifications[i].type);
			notif.enabled = enabled;
			pushNotifications.put(pushNotificationCategories.notifications[i].type, notif);
		}

		// The new state is shown before the request is sent.
		createViewModel();
		
		try {
			
			GardetraRestClient.updateAllPushNotification(this, new GardetraRestClient.DefaultResponseHandler() {
				
				@Override
				public void handleSuccess() 
				{
					isMainClickable = true;
				}
				
				// Matches the showLoadingSpinner call above.
				@Override
				public void handleFinish() {
					hideLoadingSpinner();
				}
				
				@Override
				public void handleFailure(String result) 
				{
					isMainClickable = true;
					
					for (int i = 0; i < pushNotificationCategories.notifications.length; i++)
					{
						GardetraNameTypeObject notif = pushNotifications.get(pushNotificationCategories.notifications[i].type);
						// Sets every type to the opposite of enabled; for example, a failed "all
						// off" leaves every type on.
						notif.enabled = !enabled;
						pushNotifications.put(pushNotificationCategories.notifications[i].type, notif);
					}
					
					createViewModel();
				}
			}, pushNotificationCategories.notifications, enabled);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Allows the main toggle only when no single-type request is open; an empty map gives true.
	 */
	public boolean canClickMainToggle()
	{
		for (Boolean value : clickableCheckboxes.values())
		{
			if (value.equals(false))
				return false;
		}

		return true;
	}

	public boolean canClickCheckbox(String type)
	{
		return clickableCheckboxes.get(type);

	}

	public void updatePushNotification(final String type, final boolean enabled)
	{
		// Marks this as a single toggle, so reaching all-off shows the rows rather than the help
		// row.
		isSetAll = false;
		
		clickableCheckboxes.put(type, false);

		GardetraNameTypeObject notification = pushNotifications.get(type);

		notification.enabled = enabled;
		pushNotifications.put(type, notification);

		// Rebuilds only when the change leaves every type off or exactly one on. For example,
		// turning one type on from all-off gives isOneTrue, so the list is rebuilt. Other changes
		// leave the model's "enabled" values as they were last built.
		if (areAllValuesFalse() || isOneTrue())
		{
			createViewModel();
		}
		
		try {
			GardetraRestClient.updatePushNotification(this, new GardetraRestClient.DefaultResponseHandler() {
				
				@Override
				public void handleSuccess() {
					
					// The new state is already applied locally, so only the checkbox needs
					// unblocking.
					clickableCheckboxes.put(type, true);
				}
				
				@Override
				public void handleFailure(String result) 
				{
					clickableCheckboxes.put(type, true);				
					GardetraNameTypeObject notif = pushNotifications.get(type);
					// Undoes only this type, then rebuilds the rows.
					notif.enabled = !enabled;
					pushNotifications.put(type, notif);
					
					createViewModel();
				}
			}, type,  enabled);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
