package com.gardetra.android.application;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.SelectShippingInfoAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserShippingData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity to select/delete info of the user.
 */
public class SelectShippingInfoActivity extends GardetraBaseActivity {
	/**
	 * The log identifier constant.
	 */
	private static final String TAG = "SelectShippingInfoActivity";
	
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
        VIEW_TYPE_SHIPPING_INFO_HEADER,
		VIEW_TYPE_SHIPPING_INFO,
		VIEW_TYPE_SHIPPING_SEND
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
	public ArrayList<UserShippingData> shippingInfos;
	/**
	 * -1 means no address is selected, which hides the send row and blocks sending.
	 */
	public int selectedShippingId = -1;
	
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
        // With no extras the list stays null. No download is started here, although the handler
        // field below exists.
        if (data.getExtras() != null) {
        	selectedShippingId = data.getExtras().getInt("selectedShippingId", -1);
        	shippingInfos = GardetraUtils.listFromParcelableArray(data.getExtras().getParcelableArray("shippingAddresses"), UserShippingData.class);
        }
                
        // init the adapter
		adapter = new SelectShippingInfoAdapter(this);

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
    	// Request code 142 is the one addShippingInfo uses to open EditShippingInfoActivity.
    	case 142:
    		if (resultCode == Activity.RESULT_OK && data != null) {
    			Bundle extras = data.getExtras();
    			if (extras != null) {
    				UserShippingData info = extras.getParcelable("newShippingInfo");
    		    	if (info != null) {
    		    		// The new address is appended, and the list is created first when no
    		    		// addresses were passed in.
    		    		if (shippingInfos == null) {
    		    			shippingInfos = new ArrayList<UserShippingData>();
    		    		}
    		    		shippingInfos.add(info);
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
		
		// #1 shipping info header
		TableCellViewItem item = new TableCellViewItem();
		item.type = TableCellViewType.VIEW_TYPE_SHIPPING_INFO_HEADER;
		model.add(item);
		
		// shipping infos
		if (shippingInfos != null && shippingInfos.size() > 0) {
			for (UserShippingData minfo : shippingInfos) {
				item = new TableCellViewItem();
				item.type = TableCellViewType.VIEW_TYPE_SHIPPING_INFO;
				item.model = new HashMap<String, String>();
				// The adapter reads this map by the keys "id", "name", "addr" and "state", and the
				// id is stored as text.
				item.model.put("id", minfo.shippingId + "");
				item.model.put("name", minfo.name);
				item.model.put("addr", minfo.address);
				item.model.put("state", minfo.state);
				model.add(item);
			}
		}
		
		// #2 send info
		if (selectedShippingId >= 0) {
			item = new TableCellViewItem();
			item.type = TableCellViewType.VIEW_TYPE_SHIPPING_SEND;
			model.add(item);
		}
		
		// assign the new model to class level & listview
		tableviewModel = model;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Handle the address request.
     */
    GardetraRestClient.ShippingAddressesResultHandler handler = new GardetraRestClient.ShippingAddressesResultHandler() {
    	@Override
    	public void handleSuccess (UserShippingData[] infos) {
    		GardetraUtils.logv(TAG, "onSuccess user contact: " + infos);
    		
    		// Copying into a new ArrayList keeps the list growable so later adds and removes work.
    		shippingInfos = new ArrayList<UserShippingData>(Arrays.asList(infos));
    		// Only the adapter is notified here, so the rows for the new list appear once
    		// createViewModel runs again.
    		updateViewOnContact();
    	}
    };
    
    /**
     * Update the view on shipping address returned from web.
     */
    private void updateViewOnContact () {
    	// simply refresh the view
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
    
	// ------------------------
    // Actions
    // ------------------------
    /**
     * Event when add new shipping address is clicked.
     */
    public void addShippingInfo() {
    	// go to the activity to add new shipping address
    	startActivityForResult(new Intent(this, EditShippingInfoActivity.class), 142);
    } // end method

    /**
     * Event when an shipping info item is clicked.
     * @param newShippingId The id of the shipping info clicked.
     */
	public void selectShippingInfo(int newShippingId) {
		selectedShippingId = newShippingId;
		createViewModel();
    } // end method
	
    /**
     * Delete the current user shipping info.
     * @param shippingIdToDelete The id of the shipping info to delete.
     */
	public void deleteShippingInfo(final int shippingIdToDelete) {
		// show popup to confirm the delete
		GardetraUtils.showConfirmationMessage(this,
                "Are you sure to delete this shipping address?",
                "Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				// The selection is cleared before the request is sent, so it stays cleared even if
				// the delete fails.
				if (selectedShippingId == shippingIdToDelete) {
					selectedShippingId = -1;
				}
				try {
					GardetraRestClient.deleteUserShippingAddress(SelectShippingInfoActivity.this, new GardetraRestClient.DefaultResponseHandler() {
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
							for (int i = 0; i < shippingInfos.size(); i++) {
								// Only the first entry with a matching id is removed, and only
								// after the server confirms the delete.
								if (shippingInfos.get(i).shippingId == shippingIdToDelete) {
									shippingInfos.remove(i);
									break;
								}
							}
							
							// update view
							createViewModel();
						}
					}, shippingIdToDelete);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

            } // end onClick
        }, null);
    }
    
	/**
	 * Send the shipping address info back to calling activity.
	 */
	public void sendShippingInfo() {	
		// Sending is refused while no address is selected. Only the id is returned, not the list.
		if (selectedShippingId == -1) {
			GardetraUtils.showErrorMessage(this, "Please select or add a new shipping address.");
		} else {	
			// put the shipping id and return
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("selectedShippingId", selectedShippingId);
	    	setActivityResult(Activity.RESULT_OK, returnIntent);
	    	finish();
		}
	}
}
