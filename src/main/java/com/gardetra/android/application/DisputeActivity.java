/*
 * Shows a form where the user picks a dispute reason from a spinner and types a comment, then
 * hands both back to the calling activity. onCreate fills the spinner with the display names of
 * the reasons the app object supplies. The save listener asks for the same list again to turn the
 * chosen name back into its value. The result Intent carries reasonId and comment only when both
 * are present, after which the activity closes.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraNameValueObject;

import java.util.ArrayList;

public class DisputeActivity extends GardetraBaseActivity {
	
	private static final String TAG = DisputeActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // When inflation yields null the activity finishes and returns at once, so nothing below
        // runs against a missing layout.
        View viewToLoad = inflateSafely(TAG, R.layout.form_dispute, null);
        if(viewToLoad == null) {
        	finish();
        	return;
        }
        // Index 0 makes the form the first child of the drawer.
        drawer.addView(viewToLoad, 0);
        
		GardetraNameValueObject reasons[] = super.gardetraApp.getSellerDisputRequestReasons();
		ArrayList<String> spinnerArray = new ArrayList<String>();
		// Only names go to the adapter, in array order; the spinner position is never kept, so the
		// click handler recovers the id by matching the name.
		for(GardetraNameValueObject reason : reasons) {
			spinnerArray.add(reason.name);
		}
		
		//adapter to bind data in spinner element
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner fieldSpinner = (Spinner) findViewById(R.id.sp_dispute_reasons);
		fieldSpinner.setAdapter(spinnerArrayAdapter);
		
		Button button_save = (Button) findViewById(R.id.button_save);
		button_save.setOnClickListener(onClickSendDispute);
	}

	View.OnClickListener onClickSendDispute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard(v);
			// return dispute info to parent activity
			// get reason id
			Spinner spinner = (Spinner) findViewById(R.id.sp_dispute_reasons);
			String reasonName = (String) spinner.getSelectedItem();
			
			String reasonId = null;
			GardetraNameValueObject reasons[] = gardetraApp.getSellerDisputRequestReasons();
			// The first reason whose name equals the selection wins, so with duplicate names the
			// earlier entry's value is used. With an empty list the spinner has no selection,
			// getSelectedItem gives null, nothing matches and the error path below runs.
			for(GardetraNameValueObject reason : reasons) {
				if(reason.name.equals(reasonName)) {
					// Found
					reasonId = reason.value;
					break;
				}
			}
			if(reasonId==null) {
				// Not found!?
				GardetraUtils.showErrorMessage(DisputeActivity.this, getString(R.string.enter_dispute_reason));
				return;
			}
			
			// get comment
			EditText et_message = (EditText) findViewById(R.id.et_message);
			// Trimming makes a comment of only spaces count as empty, so it is rejected.
			String comment = et_message.getText().toString().trim();
			if(comment.equals("")) {
				GardetraUtils.showErrorMessage(DisputeActivity.this, getString(R.string.enter_dispute_reason));
				return;
			}
			
			Intent resultData = new Intent();
			// The caller receives the chosen reason's value and the trimmed comment under these
			// two keys.
			resultData.putExtra("reasonId", reasonId);
			resultData.putExtra("comment", comment);
		    setActivityResult(RESULT_OK, resultData);
		    finish();
		}	
	};

}
