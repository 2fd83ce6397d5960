/*
 * Lets the user enter one phone number and saves it through the REST client, adding a new number
 * or updating an existing one. onCreate prefills the field from the launching Intent's extras, and
 * a phoneId extra other than -1 makes the save an update of that id. The save button rejects a
 * blank number before savePhoneInfo sends the trimmed text with phoneHandler. That handler toggles
 * the progress bar around the request and, when the server returns a phone object, passes it back
 * to the caller and closes.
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
import com.gardetra.api.model.UserPhoneData;

public class EditPhoneInfoActivity extends GardetraBaseActivity {
	private static final String TAG = "EditPhoneInfoActivity";

	EditText etPhone;
	Button btnSave;
	ProgressBar progress;

	/**
	 * -1 selects the add call; it stays -1 when there are no extras or no phoneId extra.
	 */
	int existingPhoneId = -1;
	boolean isEditable = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View viewToLoad = inflateSafely(EditPhoneInfoActivity.TAG, R.layout.contact_phone_edit, null);
        if(viewToLoad == null) {
        	finish();
        	return;
        }
        drawer.addView(viewToLoad, 0);
        
        etPhone = (EditText) this.findViewById(R.id.et_phone);
        btnSave = (Button) this.findViewById(R.id.button_save);
        progress = (ProgressBar) this.findViewById(R.id.loading);
        Intent i = this.getIntent();
        if(i.getExtras()!=null) {
        	isEditable = i.getExtras().getBoolean("editing", false);
        	// A missing phone extra leaves the field with empty text.
        	etPhone.setText(i.getExtras().getString("phone")!=null ? i.getExtras().getString("phone") : "");
            existingPhoneId = i.getExtras().getInt("phoneId",-1);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		hideKeyboard(v);
				// Whitespace-only input counts as blank, since the text is trimmed first.
				if(etPhone.getText().toString().trim().equals("")) {
					GardetraUtils.showErrorMessage(EditPhoneInfoActivity.this, "Please enter phone number.");
				} else {
					savePhoneInfo();
				}
        	}
		});
    }
    
    void savePhoneInfo() {
		try {
			// Exceptions thrown here are printed only; the activity stays open and the progress
			// bar is left to the handler callbacks.
			if(existingPhoneId==-1)
				GardetraRestClient.addUserPhoneNumber(this, phoneHandler, etPhone.getText().toString().trim());
			else
				GardetraRestClient.updateUserPhoneNumber(this, phoneHandler, existingPhoneId, etPhone.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    GardetraRestClient.PhoneNumberResultHandler phoneHandler =  new GardetraRestClient.PhoneNumberResultHandler() {
		@Override
		public void handleStart() {
			if(progress!=null) progress.setVisibility(View.VISIBLE);
		}
    	
    	@Override
    	public void handleSuccess(UserPhoneData phone) {
    		// With a null phone no result is set and the activity keeps running.
    		if(phone!=null) {
    			// return phone info to parent activity
    			Intent resultData = new Intent();
    			// The extra newPhoneInfo carries the whole UserPhoneData, which putExtra accepts
    			// only as a Serializable or Parcelable value.
    			resultData.putExtra("newPhoneInfo", phone);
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
