/*
 * Collects a refund reason and a comment and returns them to the caller as the activity result.
 * The spinner shows the names of the app's buyer dispute reasons; on save the selected name is
 * mapped back to its value by matching names. Both a reason and a non-empty message are required,
 * and they are returned as "reasonId" and "comment".
 */
package com.gardetra.android.application;

import android.app.Activity;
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

public class RequestRefundActivity extends GardetraBaseActivity {
    private static final String TAG = RequestRefundActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflateSafely(TAG, R.layout.form_request_refund, null);
        if (v != null) {
            drawer.addView(v, 0);
        } else {
            finish();
            return;
        }

        ArrayList<String> spinnerArray = new ArrayList<>();

        // Only names go into the spinner; on save the value is found again by name, so when two
        // reasons share a name the first one's value is used.
        for (GardetraNameValueObject option : gardetraApp.getBuyerDisputRequestReasons()) {
            spinnerArray.add(option.name);
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ((Spinner) findViewById(R.id.sp_refund_reasons)).setAdapter(spinnerAdapter);

        ((Button) findViewById(R.id.button_save)).setOnClickListener(onClickSendRefundRequest);

    }

    View.OnClickListener onClickSendRefundRequest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard(v);
            String selectedOption = (String) ((Spinner) findViewById(R.id.sp_refund_reasons)).getSelectedItem();
            String reasonId = null;
            for (GardetraNameValueObject option : gardetraApp.getBuyerDisputRequestReasons()) {
                if (option.name.equals(selectedOption)) {
                    reasonId = option.value;
                    break;
                }
            }

            // reasonId stays null when the spinner has no selection or no reason has that name.
            if (reasonId == null) {
                GardetraUtils.showErrorMessage(RequestRefundActivity.this, getString(R.string.select_reason_for_refund));
                return;
            }

            // The text is trimmed, so a message of only spaces counts as empty.
            String message = ((EditText) findViewById(R.id.et_message)).getText().toString().trim();

            if (message.equals("")) {
                GardetraUtils.showErrorMessage(RequestRefundActivity.this, getString(R.string.select_reason_for_refund));
                return;
            }

            Intent data = new Intent();
            data.putExtra("reasonId", reasonId);
            data.putExtra("comment", message);

            setActivityResult(Activity.RESULT_OK, data);
            finish();
        }
    };
}
