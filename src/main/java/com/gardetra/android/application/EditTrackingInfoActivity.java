/*
 * Lets the user choose a shipping carrier or type a custom one, enter a tracking number, and
 * return both to the calling screen. The spinner lists the app's carrier names sorted
 * alphabetically, then "Other" at index carriers.length. Choosing "Other" reveals a free-text
 * carrier field. The initial choice and number come from intent extras. On save the inputs are
 * validated, the chosen name is mapped back to its carrier value, and name, value and number go
 * back as the activity result.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraNameValueObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditTrackingInfoActivity extends GardetraBaseActivity {
	private static final String TAG = "EditTrackingInfoActivity";

	/**
	 * Carrier list from the app; sortedCarrierNames holds its names in spinner order, plus a
	 * trailing "Other".
	 */
	GardetraNameValueObject[] carriers = null;
	List<String> sortedCarrierNames = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflateSafely(TAG, R.layout.form_tracking, null);
		if (view == null) {
			finish();
			return;
		}
		drawer.addView(view,0);

		String trackingConfirmation = null;
		String currentCarrierName = null;
		Intent i = getIntent();
		if (i.getExtras() != null) {
			trackingConfirmation = i.getExtras().getString("trackingConfirmation");
			currentCarrierName = i.getExtras().getString("trackingCarrierName");
		}
		carriers = gardetraApp.getTrackingCarriers();
		sortedCarrierNames = new ArrayList<String>();
		for (int n = 0; n < carriers.length; ++n) {
			sortedCarrierNames.add(carriers[n].name);
		}
		// Sorting breaks the link between spinner positions and carriers indices, which is why the
		// save handler looks carriers up by name.
		Collections.sort(sortedCarrierNames);
		int selectedCarrier = -1;
		// Matching ignores case and stops at the first hit.
		for (int n = 0; n < sortedCarrierNames.size(); ++n) {
			if (currentCarrierName != null) {
				if (sortedCarrierNames.get(n).equalsIgnoreCase(currentCarrierName)) {
					selectedCarrier = n;
					break;
				}
			}
		}
		// Appended after sorting so "Other" is always last, at index carriers.length.
		sortedCarrierNames.add("Other");
		// With 3 carriers and an incoming name "Local Courier" not in the list, selectedCarrier
		// becomes 3, which is "Other", and the name is copied into the free-text field below.
		if (currentCarrierName != null && selectedCarrier == -1) {
			selectedCarrier = carriers.length;
		}

		ArrayAdapter<String> adapterCarrier = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortedCarrierNames);
		adapterCarrier.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinnerCarrier = (Spinner)findViewById(R.id.sp_carriers);
		spinnerCarrier.setAdapter(adapterCarrier);
		spinnerCarrier.setOnItemSelectedListener(onSelectTrackingCarrier);
		// With no incoming carrier nothing is selected here and the spinner keeps its default
		// position.
		if (selectedCarrier >= 0) {
			spinnerCarrier.setSelection(selectedCarrier);
		}

		EditText etCarrier = (EditText)findViewById(R.id.et_carrier);
		if (selectedCarrier == carriers.length) { // other
			etCarrier.setVisibility(View.VISIBLE);
			etCarrier.setText(currentCarrierName);
		}
		else {
			etCarrier.setVisibility(View.GONE);
		}
		EditText etConfirmation = (EditText)findViewById(R.id.et_confirmation);
		if (trackingConfirmation != null) {
			etConfirmation.setText(trackingConfirmation);
		}

		Button btnSave = (Button)findViewById(R.id.button_save);
		btnSave.setOnClickListener(onClickSaveTrackingInfo);
	}

	AdapterView.OnItemSelectedListener onSelectTrackingCarrier = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			EditText etCarrier = (EditText)findViewById(R.id.et_carrier);
			// Position carriers.length is the "Other" entry.
			if (position == carriers.length) {
				etCarrier.setVisibility(View.VISIBLE);
				etCarrier.requestFocus();
			}
			else {
				etCarrier.setVisibility(View.GONE);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			EditText etCarrier = (EditText)findViewById(R.id.et_carrier);
			etCarrier.setVisibility(View.GONE);
		}
	};

	View.OnClickListener onClickSaveTrackingInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard(v);
			String carrierValue = null;
			String carrierName = null;
			Spinner sp = (Spinner)findViewById(R.id.sp_carriers);
			int c = sp.getSelectedItemPosition();
			// Rejects an empty or out-of-range selection before anything else is checked.
			if (c < 0 || c >= sortedCarrierNames.size()) {
				GardetraUtils.showErrorMessage(EditTrackingInfoActivity.this, "Please select a carrier.");
				return;
			}
			EditText et = (EditText)findViewById(R.id.et_confirmation);
			String trackingConfirmation = et.getText().toString().trim();
			if (trackingConfirmation.length() == 0) {
				GardetraUtils.showErrorMessage(EditTrackingInfoActivity.this, "Please enter the tracking / confirmation number.");
				return;
			}
			// For a custom carrier the typed name is returned as both name and value.
			if (c == carriers.length) { // other
				EditText etCarrier = (EditText)findViewById(R.id.et_carrier);
				carrierName = etCarrier.getText().toString().trim();
				if (carrierName.length() == 0) {
					GardetraUtils.showErrorMessage(EditTrackingInfoActivity.this, "Please enter the carrier.");
					return;
				}
				carrierValue = carrierName;
			}
			else {
				String sel = sortedCarrierNames.get(c);
				carrierName = sel;
				// Exact-case lookup, where the first carrier with a matching name wins; if none
				// matches, carrierValue stays null.
				for (int n = 0; n < carriers.length; ++n) {
					if (carriers[n].name.equals(sel)) {
						carrierValue = carriers[n].value;
						break;
					}
				}
			}
			// The name and number keys are the same ones onCreate reads, so the result can be
			// passed back in to edit it again.
			Intent i = new Intent();
			i.putExtra("trackingConfirmation", trackingConfirmation);
			i.putExtra("trackingCarrierName", carrierName);
			i.putExtra("trackingCarrierValue", carrierValue);
			setActivityResult(RESULT_OK, i);
			finish();
		}
	};
}
