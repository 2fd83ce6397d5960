/*
 * Lets the user pick one of their meetup addresses, add, edit or delete addresses, and then either
 * return the choice or go on to pick a phone number. Both the address and phone lists come from
 * the starting intent's extras; if either is missing, both are downloaded through the REST client.
 * Selection changes and address-list updates are followed by createViewModel, which rebuilds
 * tableviewModel as a flat list of typed rows and tells the adapter to redraw. The selected ids
 * and both lists move between this screen and the phone screen as intent extras under the same
 * keys, with -1 meaning nothing selected. Results return under request code 152 from the address
 * editor and 161 from the phone screen.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.SelectMeetupInfoAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserMeetupData;
import com.gardetra.api.model.UserPhoneData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SelectMeetupInfoActivity extends GardetraBaseActivity {
	private static final String TAG = "SelectMeetupInfoActivity";

	GardetraListView list;
	GardetraBaseAdapter adapter;

	/**
	 * Replaced whole by createViewModel on each rebuild and never changed in place.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;
	public ArrayList<UserMeetupData> meetupInfos;
	public ArrayList<UserPhoneData> phoneInfos;

	/**
	 * -1 means no address chosen: sendMeetupInfo refuses to finish and createViewModel adds no
	 * send row.
	 */
	public int selectedMeetupId = -1;
	public int selectedPhoneId = -1;
	/**
	 * Used only to find selectedPhoneId by number when the caller passed no phone id.
	 */
	public String selectedPhoneNumber;

	/**
	 * Decides whether addMeetupPhone returns its state to the caller or opens a new phone screen.
	 */
	boolean isFromPhoneActivity = false;
	
	ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout goes into the drawer at index 0, and the ids looked up below live in it, so
		// the activity closes if inflation fails.
		final View view = inflateSafely(TAG, R.layout.generic_list_layout, null);
		
		if (view != null) {
			drawer.addView(view, 0);
		} else {
			finish();
			return;
		}
		
		
		Intent receivedIntent = getIntent();
		// Without extras both lists stay null, which triggers the download below.
		if (receivedIntent.getExtras() != null) {
			isFromPhoneActivity = receivedIntent.getExtras().getBoolean("fromPhone");
			selectedMeetupId = receivedIntent.getExtras().getInt("selectedMeetupId", -1);
			selectedPhoneId = receivedIntent.getExtras().getInt("selectedPhoneId", -1);
			selectedPhoneNumber = receivedIntent.getExtras().getString("selectedPhoneNumber");

			meetupInfos = GardetraUtils.listFromParcelableArray(
					receivedIntent.getExtras().getParcelableArray("meetupAddresses"), UserMeetupData.class);
			phoneInfos = GardetraUtils.listFromParcelableArray(receivedIntent.getExtras().getParcelableArray("phoneNumbers"),
					UserPhoneData.class);
		}

		// One missing list is enough to refetch both, because downloadContact always requests
		// addresses and phones together.
		if (meetupInfos == null || phoneInfos == null) {
			downloadContact();
		}

		// The adapter starts with no rows; they are built in onResume, which runs after onCreate.
		adapter = new SelectMeetupInfoAdapter(this);
		list = (GardetraListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		progress=(ProgressBar)findViewById(R.id.loading);
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume also shows selection and list changes made while another
		// screen was on top.
		createViewModel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (list != null) {
			list.setAdapter(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		// 152 matches addMeetupInfo and editMeetupInfo; 161 matches addMeetupPhone.
		switch (requestCode) {
		case 152:

			if (resultCode == Activity.RESULT_OK && data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {
					UserMeetupData meetupData = extras.getParcelable("newMeetupInfo");
					if (meetupData != null) {
						// An edited address replaces the entry with the same id; a new one is appended,
						// to a list created first when none was downloaded.
						if (meetupInfos == null) {
							meetupInfos = new ArrayList<UserMeetupData>();
						}
						// For example, with stored ids 4 and 7, a returned id 7 replaces the entry
						// at index 1, while a returned id 9 is appended as a third entry.
						int index = -1;
						for (int i = 0; i < meetupInfos.size(); i++) {
							if (meetupInfos.get(i).addressId == meetupData.addressId) {
								index = i;
								break;
							}
						}
						if (index >= 0) {
							meetupInfos.set(index, meetupData);
						} else {
							meetupInfos.add(meetupData);
						}
						createViewModel();
					}
				}
			}

			break;
		case 161:
			if (resultCode == Activity.RESULT_OK && data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {
					// A true "sendInfo" means the final choice was made further on, so the same
					// intent is passed unchanged to this screen's caller and both screens close.
					if (extras.getBoolean("sendInfo")) {
						setActivityResult(Activity.RESULT_OK, data);
						finish();
					} else {
						// Otherwise the other screen handed its state back. A missing id key keeps
						// the current id rather than resetting it to -1.
						selectedMeetupId = extras.getInt("selectedMeetupId", selectedMeetupId);
						selectedPhoneId = extras.getInt("selectedPhoneId", selectedPhoneId);
						meetupInfos = GardetraUtils.listFromParcelableArray(
								extras.getParcelableArray("meetupAddresses"), UserMeetupData.class);
						phoneInfos = GardetraUtils.listFromParcelableArray(extras.getParcelableArray("phoneNumbers"),
								UserPhoneData.class);
						createViewModel();
					}
				}
			}
			break;
		}
	}

	/**
	 * One list row. Only address rows fill model, with the keys "id", "addr" and "desc"; other
	 * rows leave it null.
	 */
	public static class TableCellViewItem {
		public Map<String, String> model;
		public TableCellViewType type;
	}

	public enum TableCellViewType {
		VIEW_TYPE_MEETUP_INFO_HEADER, VIEW_TYPE_MEETUP_INFO, VIEW_TYPE_MEETUP_NONE, VIEW_TYPE_MEETUP_SEND
	}

	/**
	 * For example, two addresses with selectedMeetupId 7 give five rows: header, two address rows,
	 * the none row and the send row. With -1 they give four rows.
	 */
	public void createViewModel() {
		ArrayList<TableCellViewItem> modelItems = new ArrayList<TableCellViewItem>();

		// check from number here
		if (selectedPhoneId == -1) {
			if (selectedPhoneNumber != null && selectedPhoneNumber.length() > 0) {
				if (phoneInfos != null && phoneInfos.size() > 0) {
					for (UserPhoneData phoneData : phoneInfos) {
						if (selectedPhoneNumber.equals(phoneData.phone)) {
							selectedPhoneId = phoneData.phoneId;
							break;
						}
					}
				}
			}
		}

		TableCellViewItem item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_MEETUP_INFO_HEADER;
		modelItems.add(item);

		if (meetupInfos != null && meetupInfos.size() > 0) {
			for (UserMeetupData address : meetupInfos) {
				item = new TableCellViewItem();
				item.type = TableCellViewType.VIEW_TYPE_MEETUP_INFO;

				item.model = new HashMap<String, String>();
				// The numeric id is stored as its decimal string, since model holds only strings.
				item.model.put("id", "" + address.addressId);
				item.model.put("addr", address.address);
				item.model.put("desc", address.locationDescription);

				modelItems.add(item);
			}
		}

		item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_MEETUP_NONE;
		modelItems.add(item);

		// The send row depends only on an address being chosen; a phone selection is not required.
		if (selectedMeetupId >= 0) {
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_MEETUP_SEND;
			modelItems.add(item);
		}

		tableviewModel = modelItems;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	GardetraRestClient.MeetupAddressesResultHandler meetupInfoHandler = new GardetraRestClient.MeetupAddressesResultHandler() {

		@Override
		public void handleSuccess(UserMeetupData[] addrs) {
			GardetraUtils.logv(TAG, "onSuccess user contact: " + addrs);
			// Copying into an ArrayList allows later add, set and remove calls, which the
			// fixed-size list from Arrays.asList would reject.
			meetupInfos = new ArrayList<UserMeetupData>(Arrays.asList(addrs));
			// The row list is rebuilt here so the downloaded addresses are shown at once.
			createViewModel();
			updateViewOnContact();
		}
	};

	GardetraRestClient.PhoneNumbersResultHandler phoneInfoHandler = new GardetraRestClient.PhoneNumbersResultHandler() {

		@Override
		public void handleSuccess(UserPhoneData[] phones) {
			GardetraUtils.logv(TAG, "onSuccess user contact: " + phones);
			// Only redraws. The phone list feeds createViewModel's number lookup the next time
			// that runs.
			phoneInfos = new ArrayList<UserPhoneData>(Arrays.asList(phones));
			updateViewOnContact();
		}
	};

	/**
	 * Both requests are started one after the other and return through the handlers above. An
	 * exception while starting one is printed, and any list not yet loaded stays as it was.
	 */
	private void downloadContact() {
		try {
			GardetraRestClient.getUserMeetupAddresses(this, meetupInfoHandler);
			GardetraRestClient.getUserPhoneNumbers(this, phoneInfoHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateViewOnContact() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void addMeetupInfo() {
		// Unlike editMeetupInfo, sends no extras, so the editor gets no "editing" flag or address.
		// Its result still comes back under 152.
		startActivityForResult(new Intent(SelectMeetupInfoActivity.this, EditMeetupInfoActivity.class),
				152);
	}

	public void selectMeetupInfo(int meetupId) {
		selectedMeetupId = meetupId;
		createViewModel();
	}

	public void onClickEditMeetupInfo(View view, final int meetupIdToEdit) {

		// PopupMenu needs API level 11; older devices get a QuickAction instead. Both send the
		// same menu ids to the same edit and delete methods.
		if (Build.VERSION.SDK_INT >= 11) {
			PopupMenu popupMenu = new PopupMenu(this, view);
			MenuInflater inflater = popupMenu.getMenuInflater();
			inflater.inflate(R.menu.edit_delete, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.menu_item_delete:
						deleteMeetupInfo(meetupIdToEdit);
						break;
					case R.id.menu_item_edit:
						editMeetupInfo(meetupIdToEdit);
						break;
					}
					return true;
				}
			});
			popupMenu.show();
		} else {
			QuickAction quickAction = new QuickAction(this, QuickAction.VERTICAL);
			quickAction.addActionItem(new ActionItem(R.id.menu_item_edit, "Edit"));
			quickAction.addActionItem(new ActionItem(R.id.menu_item_delete, "Delete"));
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					switch (actionId) {
					case R.id.menu_item_delete:
						deleteMeetupInfo(meetupIdToEdit);
						break;
					case R.id.menu_item_edit:
						editMeetupInfo(meetupIdToEdit);
						break;
					}
				}
			});

			// The quick action is anchored to the parent view when there is one, otherwise to the
			// tapped view.
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof View) {
				quickAction.show((View) parent);
			} else {
				quickAction.show(view);
			}

		}

	}

	/**
	 * Finds the address by id and opens the editor with its current values; an unknown id or a
	 * null list opens nothing.
	 */
	public void editMeetupInfo(int meetupId) {
		if (meetupInfos != null) {
			for (UserMeetupData meetShare : meetupInfos) {
				if (meetShare.addressId == meetupId) {
					Intent editMeetupIntent = new Intent(SelectMeetupInfoActivity.this, EditMeetupInfoActivity.class);
					editMeetupIntent.putExtra("editing", true);
					editMeetupIntent.putExtra("addr", meetShare.address);
					editMeetupIntent.putExtra("desc", meetShare.locationDescription);
					editMeetupIntent.putExtra("meetupId", meetShare.addressId);
					startActivityForResult(editMeetupIntent, 152);
					break;
				}
			}
		}
	}

	/**
	 * Nothing happens until the user confirms. On confirm, the selection is cleared before the
	 * server replies, so it stays cleared even if the delete fails.
	 */
	public void deleteMeetupInfo(final int meetupIdToDelete) {
		GardetraUtils.showConfirmationMessage(this, "Are you sure to delete this meetup address?", "Delete",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedMeetupId == meetupIdToDelete) {
							selectedMeetupId = -1;
						}
						try {
							GardetraRestClient.deleteUserMeetupAddress(SelectMeetupInfoActivity.this,
									new GardetraRestClient.DefaultResponseHandler() {

								@Override
								public void handleSuccess() {
									// Removes the first entry with that id, then rebuilds the rows
									// so the deleted address and any send row disappear.
									for (int i = 0; i < meetupInfos.size(); i++) {
										if (meetupInfos.get(i).addressId == meetupIdToDelete) {
											meetupInfos.remove(i);
											break;
										}
									}
									createViewModel();
								}

								@Override
								public void handleStart(){
									// The progress bar is shown while the delete request runs and
									// hidden when it finishes.
									if(progress!=null){
										progress.setVisibility(View.VISIBLE);
									}
								}
								@Override
								public void handleFinish() {
									if (progress != null) {
										progress.setVisibility(View.GONE);
									}
								}
							}, meetupIdToDelete);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, null);

	}

	public void sendMeetupInfo() {
		if (selectedMeetupId == -1) {
			GardetraUtils.showErrorMessage(SelectMeetupInfoActivity.this, "Please select or add a new meetup address.");
		} else {
			Intent resultIntent = new Intent();
			// "sendInfo" marks this as the final choice. The remaining keys match the ones read in
			// onCreate, and a null list is sent as a null array.
			resultIntent.putExtra("sendInfo", true);

			resultIntent.putExtra("selectedMeetupId", selectedMeetupId);
			resultIntent.putExtra("selectedPhoneId", selectedPhoneId);
			resultIntent.putExtra("meetupAddresses",
					meetupInfos == null ? null : meetupInfos.toArray(new UserMeetupData[0]));
			resultIntent.putExtra("phoneNumbers",
					phoneInfos == null ? null : phoneInfos.toArray(new UserPhoneData[0]));
			
			setActivityResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	public void addMeetupPhone() {

		// Coming from the phone screen, the state is handed back instead of opening another phone
		// screen on top. The result has no "sendInfo", unlike sendMeetupInfo's.
		if (isFromPhoneActivity) {
			Intent resultIntent = new Intent();

			resultIntent.putExtra("selectedMeetupId", selectedMeetupId);
			resultIntent.putExtra("selectedPhoneId", selectedPhoneId);
			resultIntent.putExtra("meetupAddresses",
					meetupInfos == null ? null : meetupInfos.toArray(new UserMeetupData[0]));
			resultIntent.putExtra("phoneNumbers",
					phoneInfos == null ? null : phoneInfos.toArray(new UserPhoneData[0]));
			
			setActivityResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else {
			Intent nextView = new Intent(SelectMeetupInfoActivity.this, SelectPhoneInfoActivity.class);
			// "fromAddress" tells the phone screen it was opened from here. Its answer is handled
			// under 161.
			nextView.putExtra("fromAddress", true);

			nextView.putExtra("selectedMeetupId", selectedMeetupId);
			nextView.putExtra("selectedPhoneId", selectedPhoneId);
			nextView.putExtra("meetupAddresses",
					meetupInfos == null ? null : meetupInfos.toArray(new UserMeetupData[0]));
			nextView.putExtra("phoneNumbers",
					phoneInfos == null ? null : phoneInfos.toArray(new UserPhoneData[0]));
			
			startActivityForResult(nextView, 161);
		}

	}

}
