package com.gardetra.android.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.SelectSimpleOptionAdapter;
import com.gardetra.android.fix.GardetraListView;

/**
 * Activity to select simple options, display as radiogroup
 */
public class SelectSimpleOptionActivity extends GardetraBaseActivity {
	/**
	 * The log identifier constant.
	 */
	private static final String TAG = "SelectSimpleOptionActivity";
	
    /**
     * Widget of the search list.
     */
	GardetraListView list;
	
	/**
	 * The search list adapter.
	 */
	GardetraBaseAdapter adapter;
	
	/**
	 * Data to display.
	 */
	public String[] options = null;
	/**
	 * This holds the index into options, and -1 means nothing is selected.
	 */
	public int selectedId = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // inflate the view
        final View view = inflateSafely(TAG, R.layout.generic_list_plain, null);
        if (view == null) {
        	finish();
        	return;
        }
        
        // add the view to menu drawer
        drawer.addView(view, 0);
        
        // init the data
        Intent data = getIntent();
        if (data.getExtras() != null) {
        	// Without extras, options stays null and every click is ignored by the range check
        	// below.
        	options = data.getExtras().getStringArray("options");
        	selectedId = data.getExtras().getInt("selectedId", -1);
        }
                
        // init the adapter
		adapter = new SelectSimpleOptionAdapter(this);

        // initiate the listview and load the adapter
		list = (GardetraListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
    }
    
    @Override
    protected void onDestroy() {
    	if (list != null) {
			list.setAdapter(null);
		}
    	
    	super.onDestroy();
    }
    
    /**
	 * Handle the item selection event.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Clicks outside the options range are ignored, so a returned index is always valid
			// for options.
			if (options != null && position >= 0 && position < options.length) {
				// set the selection index
				selectedId = position;
				
				// need to refresh the list
				if (adapter != null) {
					// The list is refreshed so the chosen row shows as selected before the screen
					// closes.
					adapter.notifyDataSetChanged();
				}

				// return result
				Intent data = new Intent();
				data.putExtra("selectedId", selectedId);
				setActivityResult(Activity.RESULT_OK, data);
		    	// One tap both picks the option and closes the screen, returning its index as
		    	// "selectedId".
		    	finish();
			}
		}
    };
}
