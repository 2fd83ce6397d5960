package com.gardetra.android.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.SelectPhoneInfoAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserMeetupData;
import com.gardetra.api.model.UserPhoneData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Activity to select/delete phone info of the user.
 * Links to SelectMeetupInfoActivity
 */
public class SelectPhoneInfoActivity extends GardetraBaseActivity {
	/**
	 * The log identifier constant.
	 */
	private static final String TAG = "SelectPhoneInfoActivity";
	
	/**
	 * Hold the data for the tableview cells.
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	}
	
	/**
	 * Tableview cell types.
	 */
	public enum TableCellViewType {
        VIEW_TYPE_PHONE_INFO_HEADER,
		VIEW_TYPE_PHONE_INFO,
		VIEW_TYPE_PHONE_NONE,
		VIEW_TYPE_PHONE_SEND
	}
	
    /**
     * Widget of the search list.
     */
	GardetraListView list;

    /**
     * Widget of the loading progress.
     */
    ProgressBar progress;
	
	/**
	 * The search list adapter.
	 */
	GardetraBaseAdapter adapter;
	
	/**
	 * The tableview model.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;
	
	/**
	 * Items to display.
	 */
	public ArrayList<UserMeetupData> meetupInfos;
	/**
	 * Both lists stay null until the intent extras or the download fill them, so code reading them
	 * outside a null check assumes one of those has run.
	 */
	public ArrayList<UserPhoneData> phoneInfos;
	public String selectedPhoneNumber;
	/**
	 * -1 means nothing is selected; the send row and sendMeetupInfo both test for it.
	 */
	public int selectedMeetupId = -1;
	public int selectedPhoneId = -1;
	
	/**
	 * Whether the request is from Address view.
	 */
	boolean isFromAddressActivity = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // inflate the view
        final View view = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (view == null) {
        	finish();
        	return;
        }
        
        // add the view to menu drawer
        drawer.addView(view, 0);
        
        // init the data
        Intent data = getIntent();
        // A launch with no extras leaves both lists null, which triggers the download below.
        if (data.getExtras() != null) {
        	isFromAddressActivity = data.getExtras().getBoolean("fromAddress");
        	selectedMeetupId = data.getExtras().getInt("selectedMeetupId", -1);
        	selectedPhoneId = data.getExtras().getInt("selectedPhoneId", -1);
        	selectedPhoneNumber = data.getExtras().getString("selectedPhoneNumber");
        	meetupInfos = GardetraUtils.listFromParcelableArray(data.getExtras().getParcelableArray("meetupAddresses"), UserMeetupData.class);
        	phoneInfos = GardetraUtils.listFromParcelableArray(data.getExtras().getParcelableArray("phoneNumbers"), UserPhoneData.class);
        }
        
        // The download runs only when either list is missing, so lists passed in by the caller are
        // shown as they are and not fetched again.
        if (meetupInfos == null || phoneInfos == null) {
        	downloadContact();
        }
                
        // init the adapter
		adapter = new SelectPhoneInfoAdapter(this);

        // initiate the listview and load the adapter
		list = (GardetraListView)findViewById(R.id.list);
		list.setAdapter(adapter);

        // find the loading progress
        progress = (ProgressBar)findViewById(R.id.loading);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		// call super
    	super.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// populate the model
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
    	switch (requestCode) {
    	// Request code 151 is the one addMeetupAddress uses to open SelectMeetupInfoActivity.
    	case 151:
    		if (resultCode == Activity.RESULT_OK && data != null) {
	    		Bundle extras = data.getExtras();
	    		if (extras != null) {
		    		boolean isSending = extras.getBoolean("sendInfo");
		    		// When the meetup screen already sent the info, its result is passed straight
		    		// up to this activity's caller, so both screens close together.
		    		if (isSending) {
		    			// return the same result to sender
		    			setActivityResult(Activity.RESULT_OK, data);
		    			
		    			// close this activity
		    			finish();
		    		} else {
		    			// get the new infos
			    		selectedMeetupId = extras.getInt("selectedMeetupId", selectedMeetupId);
			        	// The old ids are kept as defaults, so a result without them does not
			        	// clear the current selection.
			        	selectedPhoneId = extras.getInt("selectedPhoneId", selectedPhoneId);
			        	meetupInfos = GardetraUtils.listFromParcelableArray(extras.getParcelableArray("meetupAddresses"), UserMeetupData.class);
			        	phoneInfos = GardetraUtils.listFromParcelableArray(extras.getParcelableArray("phoneNumbers"), UserPhoneData.class);
			        	
			        	// rebuild the model with the new infos
			        	createViewModel();
		    		}
	    		}
    		}
    		break;
    	
    	// Request code 162 is used both for adding and for editing a number, so an edited number
    	// comes back through this branch too.
    	case 162:
    		// get the result returned from the EditPhoneInfoActivity
    		if (resultCode == Activity.RESULT_OK && data != null) {
    			Bundle extras = data.getExtras();
    			if (extras != null) {
    				UserPhoneData info = extras.getParcelable("newPhoneInfo");
    		    	if (info != null) {
    		    		// The returned number replaces the entry with the same id, or is appended when
    		    		// none matches; the list is created first when none was downloaded.
    		    		if (phoneInfos == null) {
    		    			phoneInfos = new ArrayList<UserPhoneData>();
    		    		}
    		    		int index = -1;
    		    		for (int i = 0; i < phoneInfos.size(); i++) {
    		    			if (phoneInfos.get(i).phoneId == info.phoneId) {
    		    				index = i;
    		    				break;
    		    			}
    		    		}
    		    		if (index >= 0) {
    		    			phoneInfos.set(index, info);
    		    		} else {
    		    			phoneInfos.add(info);
    		    		}
	    		    	createViewModel();
    		    	}
    			}
    		}
    		break;
    	}
    }
    
    /**
	 * Create the data for listview.
	 */
	public void createViewModel() {
		// init the new model
		ArrayList<TableCellViewItem> model = new ArrayList<TableCellViewItem>();
		
		// test if we need to reselect the selected id by phone number
		if (selectedPhoneId == -1 && selectedPhoneNumber != null && selectedPhoneNumber.length() > 0 && phoneInfos != null && phoneInfos.size() > 0) {
			// go through each phone number to reselect the items
			for (UserPhoneData pinfo : phoneInfos) {
				// A number passed in without an id is matched by its text, and the first entry
				// with an equal number wins; the loop only runs while no id is selected.
				if (selectedPhoneNumber.equals(pinfo.phone)) {
					selectedPhoneId = pinfo.phoneId;
					break;
				}
			}
		}
		
		// #1 phone info header
		TableCellViewItem item = new TableCellViewItem();
		// The header row always comes first, so the list is never empty even when no numbers are
		// loaded.
		item.type = TableCellViewType.VIEW_TYPE_PHONE_INFO_HEADER;
		model.add(item);
		
		// phone infos
		if (phoneInfos != null && phoneInfos.size() > 0) {
			for (UserPhoneData pinfo : phoneInfos) {
				item = new TableCellViewItem();
				item.type = TableCellViewType.VIEW_TYPE_PHONE_INFO;
				item.model = new HashMap<String, String>();
				// The adapter reads this map by the keys "id" and "phone", and the id is stored as
				// text.
				item.model.put("id", pinfo.phoneId + "");
				item.model.put("phone", pinfo.phone);
				model.add(item);
			}
		}
		
		// #2 no phone number
		item = new TableCellViewItem();
		// The "no phone number" row always follows the numbers, whether or not any exist.
		item.type = TableCellViewType.VIEW_TYPE_PHONE_NONE;
		model.add(item);
		
		// #3 send info
		if (selectedPhoneId >= 0) {
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_PHONE_SEND;
			model.add(item);
		}
		
		// assign the new model to class level & listview
		tableviewModel = model;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
     * Download the user contact at first init.
     */
    private void downloadContact() {
    	try {
			// Two separate requests run, and each handler refreshes the view on its own, so either
			// list can arrive first.
			GardetraRestClient.getUserMeetupAddresses(this, meetupInfoHandler);
			GardetraRestClient.getUserPhoneNumbers(this, phoneInfoHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Handle the meetup addresses request.
     */
    GardetraRestClient.MeetupAddressesResultHandler meetupInfoHandler = new GardetraRestClient.MeetupAddressesResultHandler() {
    	@Override
    	public void handleSuccess (UserMeetupData[] infos) {
    		GardetraUtils.logv(TAG, "onSuccess user contact: " + infos);
    		
    		// Copying into a new ArrayList keeps the list growable; later code adds to and removes
    		// from it.
    		meetupInfos = new ArrayList<UserMeetupData>(Arrays.asList(infos));
    		// The model is rebuilt in updateViewOnContact, so rows for the downloaded data
    		// appear as soon as it arrives.
    		updateViewOnContact();
    	}
    };
    
    /**
     * Handle the phone numbers request.
     */
    GardetraRestClient.PhoneNumbersResultHandler phoneInfoHandler = new GardetraRestClient.PhoneNumbersResultHandler() {
    	@Override
    	public void handleSuccess (UserPhoneData[] infos) {
    		GardetraUtils.logv(TAG, "onSuccess user contact: " + infos);
    		
    		phoneInfos = new ArrayList<UserPhoneData>(Arrays.asList(infos));
    		updateViewOnContact();
    	}
    };
    
    /**
     * Update the view on contact updates.
     */
    private void updateViewOnContact () {
    	// rebuild the model and refresh the view
    	createViewModel();
    }
    
	// ------------------------
    // Actions
    // ------------------------
    /**
     * Event when add new phone info is clicked.
     */
    public void addPhoneInfo() {
    	// go to the activity to add new phone number
    	startActivityForResult(new Intent(this, EditPhoneInfoActivity.class), 162);
    } // end method

    /**
     * Event when a phone info item is clicked.
     * @param newPhoneId The id of the phone info clicked.
     */
	public void selectPhoneInfo(int newPhoneId) {
		selectedPhoneId = newPhoneId;
		createViewModel();
    } // end method
	
	/**
	 * Click handler for the menu button on each item.
	 */
	@SuppressLint("NewApi")
	public void onClickEditPhoneInfo(View view, final int phoneIdToEdit) {
		// PopupMenu exists only from API level 11, so older devices use QuickAction with the same
		// edit and delete actions.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Creating the instance of PopupMenu
			PopupMenu popup = new PopupMenu(this, view);
			
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.edit_delete, popup.getMenu());

			// Registering popup with OnMenuItemClickListener
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.menu_item_edit:
						editPhoneInfo(phoneIdToEdit);
						break;
						
					case R.id.menu_item_delete:
						deletePhoneInfo(phoneIdToEdit);
						break;
					}
					// The click is always reported as handled, including for ids that match
					// neither case.
					return true;
				}
			});
			
			popup.show();
		} else {
			QuickAction quickAction = new QuickAction(this, 1);
			ActionItem editItem = new ActionItem(R.id.menu_item_edit, "Edit");
			ActionItem deleteItem = new ActionItem(R.id.menu_item_delete, "Delete");
			quickAction.addActionItem(editItem);
			quickAction.addActionItem(deleteItem);
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId) {
					switch (actionId) {
					case R.id.menu_item_edit:
						editPhoneInfo(phoneIdToEdit);
						break;
						
					case R.id.menu_item_delete:
						deletePhoneInfo(phoneIdToEdit);
						break;
					}
				}
			});
			
			ViewParent rowWrapper = view.getParent();
			// The quick action is anchored to the row's parent view when there is one, so it lines
			// up with the whole row and not just the button.
			if (rowWrapper != null && rowWrapper instanceof View) {
				quickAction.show((View)rowWrapper);
			} else {
				quickAction.show(view);
			}
		}
	}
	
	/**
	 * For direct edit action of a phone number.
	 */
	public void editPhoneInfo(int phoneIdToEdit) {
		UserPhoneData info;
		if (phoneInfos != null) {
	    	// An id that matches no entry does nothing; only the first match is opened for
	    	// editing.
	    	for (int i = 0; i < phoneInfos.size(); i++) {
	    		info = phoneInfos.get(i);
	        	if (info.phoneId == phoneIdToEdit) {
	        		// go to the edit screen for this phone number
	        		Intent intent = new Intent(this, EditPhoneInfoActivity.class);
	            	intent.putExtra("editing", true);
	            	intent.putExtra("phone", info.phone);
	            	intent.putExtra("phoneId", info.phoneId);
	            	startActivityForResult(intent, 162);
	        		break;
	        	}
	    	}
		}
	}
	
	/**
     * Delete the phone info from user account.
     * @param phoneIdToDelete The id of the phone info to delete.
     */
	public void deletePhoneInfo(final int phoneIdToDelete) {
		// show popup to confirm the delete
		GardetraUtils.showConfirmationMessage(this,
                "Are you sure to delete this phone number?",
                "Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
		    	// The selection is cleared before the request is sent, so it is gone even if the
		    	// delete fails on the server.
		    	if (selectedPhoneId == phoneIdToDelete) {
		    		selectedPhoneId = -1;
		    	}
		    	try {
					GardetraRestClient.deleteUserPhoneNumber(SelectPhoneInfoActivity.this, new GardetraRestClient.DefaultResponseHandler() {
						@Override
						public void handleStart() {
							// show progress
					    	if (progress != null) {
		                        progress.setVisibility(View.VISIBLE);
		                    }
						}
						
						@Override
						public void handleFinish() {
							// hide progress
							if (progress != null) {
		                        progress.setVisibility(View.GONE);
		                    }
						}
						
						@Override
						public void handleSuccess () {
							// remove the info
							for (int i = 0; i < phoneInfos.size(); i++) {
								if (phoneInfos.get(i).phoneId == phoneIdToDelete) {
									phoneInfos.remove(i);
									break;
								}
							}
							
							// update view
							createViewModel();
						}
					}, phoneIdToDelete);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }, null);
	}
    
	/**
	 * Send the meetup and phone info back to calling activity.
	 */
	public void sendMeetupInfo() {	
		// Sending is refused while no number is selected.
		if (selectedPhoneId == -1) {
			GardetraUtils.showErrorMessage(this, "Please select or add a new phone number.");
		} else {
			// put the meetup id and return
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("sendInfo", true);
	    	returnIntent.putExtra("selectedMeetupId", selectedMeetupId);
	    	returnIntent.putExtra("selectedPhoneId", selectedPhoneId);
	    	// Both lists are sent back whole, so the caller gets any numbers added or removed
	    	// here. A list that is still null is left out.
	    	if (meetupInfos != null) returnIntent.putExtra("meetupAddresses", meetupInfos.toArray(new UserMeetupData[] {}));
	    	if (phoneInfos != null) returnIntent.putExtra("phoneNumbers", phoneInfos.toArray(new UserPhoneData[] {}));
	    	setActivityResult(Activity.RESULT_OK, returnIntent);
	    	finish();
		}
	}
	
	/**
     * Event when add new meetup address is clicked.
     */
    public void addMeetupAddress() {
    	// check if this is the same activity we should go back after entering an address
    	if (isFromAddressActivity) {
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("selectedMeetupId", selectedMeetupId);
    		returnIntent.putExtra("selectedPhoneId", selectedPhoneId);
    		if (meetupInfos != null) returnIntent.putExtra("meetupAddresses", meetupInfos.toArray(new UserMeetupData[] {}));
    		if (phoneInfos != null) returnIntent.putExtra("phoneNumbers", phoneInfos.toArray(new UserPhoneData[] {}));
    		setActivityResult(Activity.RESULT_OK, returnIntent);
			finish();
			
    	} else {
	    	// go to the activity to select address
	    	Intent intent = new Intent(SelectPhoneInfoActivity.this, SelectMeetupInfoActivity.class);
	    	intent.putExtra("selectedMeetupId", selectedMeetupId);
	    	intent.putExtra("selectedPhoneId", selectedPhoneId);
	    	// "fromPhone" tells the meetup screen to return here instead of opening this screen
	    	// again.
	    	intent.putExtra("fromPhone", true);
	    	if (meetupInfos != null) intent.putExtra("meetupAddresses", meetupInfos.toArray(new UserMeetupData[] {}));
	    	if (phoneInfos != null) intent.putExtra("phoneNumbers", phoneInfos.toArray(new UserPhoneData[] {}));
	    	// The result comes back through case 151 in onAfterActivityResult.
	    	startActivityForResult(intent, 151);
    	}
    } // end method
}
