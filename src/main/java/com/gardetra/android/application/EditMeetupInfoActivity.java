/*
 * Lets the user enter a meetup address and description and saves them through the REST client,
 * either creating a new entry or updating an existing one. onCreate prefills the fields from the
 * launching Intent's extras. A meetupId extra other than -1 turns the save into an update of that
 * id. The save button checks that the address is not blank, then saveMeetupInfo starts the request
 * with meetupHandler. That handler's callbacks show and hide the progress bar and, on a non-null
 * result, return the saved meetup to the caller and close.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserMeetupData;

public class EditMeetupInfoActivity extends GardetraBaseActivity {
	private static final String TAG = "EditMeetupInfoActivity";

	EditText etAddr;
	EditText etDesc;
	Button btnSave;
	ProgressBar progress;

	/**
	 * -1 means a new address; it stays -1 when the Intent has no extras or no meetupId extra.
	 */
	int existingMeetupId = -1;
	boolean isEditable = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View viewToLoad = inflateSafely(EditMeetupInfoActivity.TAG, R.layout.contact_meetup_edit, null);
        if(viewToLoad == null) {
        	finish();
        	return;
        }
        drawer.addView(viewToLoad, 0);
        
        etAddr = (EditText) this.findViewById(R.id.et_addr);
        etDesc = (EditText) this.findViewById(R.id.et_desc);
        btnSave = (Button) this.findViewById(R.id.button_save);
        progress = (ProgressBar) this.findViewById(R.id.loading);
        Intent i = this.getIntent();
        if(i.getExtras()!=null) {
        	isEditable = i.getExtras().getBoolean("editing", false);
        	// Missing addr or desc extras fall back to empty strings.
        	etAddr.setText(i.getExtras().getString("addr")!=null ? i.getExtras().getString("addr") : "");
            etDesc.setText(i.getExtras().getString("desc")!=null ? i.getExtras().getString("desc") : "");
            existingMeetupId = i.getExtras().getInt("meetupId",-1);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		hideKeyboard(v);
				// Only the address is required; the description may be blank, and whitespace-only
				// text counts as blank.
				if(etAddr.getText().toString().trim().equals("")) {
					GardetraUtils.showErrorMessage(EditMeetupInfoActivity.this, "Please enter meetup address.");
				} else {
					saveMeetupInfo();
				}
        	}
		});
    }
    
    void saveMeetupInfo() {
		try {
			// Both fields are trimmed before sending. Any exception the call throws is printed and
			// the form stays open with no message shown.
			if(existingMeetupId==-1)
				GardetraRestClient.addUserMeetupAddress(this, meetupHandler, etAddr.getText().toString().trim(), etDesc.getText().toString().trim());
			else
				GardetraRestClient.updateUserMeetupAddress(this, meetupHandler, existingMeetupId, etAddr.getText().toString().trim(), etDesc.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    GardetraRestClient.MeetupAddressResultHandler meetupHandler =  new GardetraRestClient.MeetupAddressResultHandler() {
		@Override
		public void handleStart() {
			// The null check covers a layout without a loading view.
			if(progress!=null) progress.setVisibility(View.VISIBLE);
		}
    	
    	@Override
    	public void handleSuccess(UserMeetupData meetup) {
    		// A null meetup sets no result and leaves the form open.
    		if(meetup!=null) {
    			// return meetup info to parent activity
    			Intent resultData = new Intent();
    			// Passing the object through putExtra requires UserMeetupData to be Serializable
    			// or Parcelable.
    			resultData.putExtra("newMeetupInfo", meetup);
    		    setActivityResult(RESULT_OK, resultData);
    		    finish();
    		}
    	}
		
		@Override
		public void handleFinish() {
			if(progress!=null) progress.setVisibility(View.GONE);
		}
    };
}
