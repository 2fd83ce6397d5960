/*
 * Collects a recipient name and a shipping address, checks the address with a geocoding request,
 * asks the user to confirm the formatted result, and posts the fields to the server, handing the
 * saved record back to the caller. A Save click validates the inputs and, while verifiedAddr is
 * null, starts geocoding. formattedAddrHandler stores the raw response in jsonAddr and the
 * formatted address in verifiedAddr, then opens the yes/no dialog. "Yes" saves. "No" reveals the
 * unit row, whose type comes from an option picker (request 143), and the next Save combines unit
 * and address and asks again. Editing the address text clears verifiedAddr, so the address must be
 * verified again.
 */
package com.gardetra.android.application;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.FindLocation;
import com.gardetra.android.utils.GoogleMapsGeoCoder;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.UserShippingData;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class EditShippingInfoActivity extends GardetraBaseActivity {
	private static final String TAG = "EditShippingInfoActivity";
	/**
	 * Order matters: the picker returns an index into this array, and the labels "Street Number"
	 * and "Other" are matched by text when the combined address is built.
	 */
	private static final String[] ADDRESS_UNIT_TYPES = new String[] {
		"PO Box", "Street Number", "Apartment", "Suite", "Unit",
		"Lot", "Trailer", "Space", "Other"
	};

	FindLocation gps; 

	LinearLayout llAddrUnit;
	TextView txtUnitType;
	EditText etName, etAddr, etUnitId;
	Button btnSave;
	ProgressBar progress;

	/**
	 * Index into ADDRESS_UNIT_TYPES, -1 until the user picks a type; it is sent to the picker as
	 * selectedId.
	 */
	int selectedUnitType = -1;
	int existingShippingId = 0;
	boolean isEditable = false;
	/**
	 * Formatted address from the geocoder; while null, a Save click starts verification instead of
	 * building and confirming a combined address.
	 */
	String verifiedAddr = null;
	/**
	 * Raw geocoder response as text, sent along with the save.
	 */
	String jsonAddr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflateSafely(TAG, R.layout.contact_shipping_edit, null);
		if (view == null) {
			finish();
			return;
		}
		drawer.addView(view,0);

		etName = (EditText)findViewById(R.id.et_name);
		etAddr = (EditText)findViewById(R.id.et_addr);
		llAddrUnit = (LinearLayout)findViewById(R.id.ll_addr_unit);
		txtUnitType = (TextView)findViewById(R.id.txt_unit_type);
		etUnitId = (EditText)findViewById(R.id.et_unit_id);
		btnSave = (Button)findViewById(R.id.button_save);
		
		// The unit row stays hidden until the user rejects a verified address.
		llAddrUnit.setVisibility(View.GONE);

		gps = new FindLocation();

		Intent i = getIntent();
		if (i.getExtras() != null) {
			isEditable = i.getExtras().getBoolean("editing", false);
		}
		txtUnitType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(EditShippingInfoActivity.this, SelectSimpleOptionActivity.class);
				i.putExtra("options", ADDRESS_UNIT_TYPES);
				i.putExtra("selectedId", selectedUnitType);
				// 143 is the request code matched in onAfterActivityResult.
				startActivityForResult(i, 143);
			}
		});
		etAddr.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit after verification invalidates it, so the unit row and its id are reset
				// and the next Save geocodes again.
				if (verifiedAddr != null) {
					// cancel the street unit info
					verifiedAddr = null;
					llAddrUnit.setVisibility(View.GONE);
					etUnitId.setText("");
				}
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(v);
				String name = etName.getText().toString().trim();
				String addr = etAddr.getText().toString().trim();
				String message = "";
				// Only the first missing field is reported: the name is checked before the
				// address.
				if (name.equals("")) {
					message = "Please enter recipient name.";
				}
				else if (addr.equals("")) {
					message = "Please enter shipping address.";
				}
				if (!message.equals("")) {
					GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, message);
					return;
				}
				if (verifiedAddr != null && verifiedAddr.length() > 0) {
					// entered unit info
					String unitType = txtUnitType.getText().toString().trim();
					String unitId = etUnitId.getText().toString().trim();
					// If either unit field is blank, the verified address is saved without asking
					// again.
					if (unitType.equals("") || unitId.equals("")) {
						saveShippingInfo();
					}
					else {
						String fullAddr = "";
						if (unitType.equalsIgnoreCase("Street Number")) {
							// With unitId "12" and verifiedAddr "Main St, Springfield", this gives
							// "12 Main St, Springfield", "Other" gives "#12, Main St,
							// Springfield", and "Apartment" gives "Apartment 12, Main St,
							// Springfield".
							fullAddr = String.format("%s %s", unitId, verifiedAddr);
						}
						else
						if (unitType.equalsIgnoreCase("Other")) {
							fullAddr = String.format("#%s, %s", unitId, verifiedAddr);
						}
						else {
							// po box, apt, ...
							fullAddr = String.format("%s %s, %s", unitType, unitId, verifiedAddr);
						}
						confirmAddress(fullAddr);
					}
				}
				else {
					// address unverified
					try {
						// The request is asynchronous and its result arrives in
						// formattedAddrHandler; only exceptions thrown while starting it reach
						// this catch.
						GoogleMapsGeoCoder.getGeoDataFromAddress(EditShippingInfoActivity.this, formattedAddrHandler, addr);
					} catch (Exception e) {
						GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, "Cannot verify address.");
					}
				}
			}
		});
	}

	@Override
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 143:
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					int id = extras.getInt("selectedId", -1);
					if (id >= 0 && id < ADDRESS_UNIT_TYPES.length) {
						selectedUnitType = id;
						txtUnitType.setText(ADDRESS_UNIT_TYPES[selectedUnitType]);
					}
				}
			}
			break;
		}
	}

	JsonHttpResponseHandler formattedAddrHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// The raw response is kept even when no formatted address can be pulled from it.
			jsonAddr = response.toString();
			Map<String, String> addrFields = GoogleMapsGeoCoder.formatAddressFromGeoData(response);
			String addr = null;
			if (addrFields != null) {
				addr = addrFields.get("formatted_address");
			}
			if (addr != null) {
				GardetraUtils.logv(TAG, "(Google Maps API) verifiedAddr:" + addr);
				// Setting this switches the next Save click to the unit-combining branch.
				verifiedAddr = addr;
				confirmAddress(verifiedAddr);
			}
			else {
				GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, "Cannot verify address.");
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] heard, String res, Throwable t) {
			GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, "Cannot verify address. Please check internet connection.");
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
			GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, "Cannot verify address.");
		}
	};

	/**
	 * Both the geocoded address and the combined unit address pass through this dialog; the
	 * address is shown as its message.
	 */
	void confirmAddress(String addr) {
		String title = "Does your address look correct?";
		GardetraUtils.showYesNoMessage(
			this,
			title,
			addr,
			"Yes",
			onClickCorrectAddr,
			"No",
			onClickIncorrectAddr
		);
	}

	DialogInterface.OnClickListener onClickCorrectAddr = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			/*
			 * Address confirmed - send field values to the Gardetra server
			 */
			saveShippingInfo();
		}
	};
	DialogInterface.OnClickListener onClickIncorrectAddr = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// show the street unit fields
			llAddrUnit.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Sends both the typed address and the verified one, plus the unit type text, unit id and raw
	 * JSON; exceptions from starting the request are printed to the stack trace and not shown.
	 */
	void saveShippingInfo() {
		try {
			GardetraRestClient.addUserShippingAddress(
				this,
				shippingHandler,
				etName.getText().toString().trim(),
				etAddr.getText().toString().trim(),
				verifiedAddr,
				txtUnitType.getText().toString().trim(),
				etUnitId.getText().toString().trim(),
				jsonAddr
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Handler for the Shipping Address API
	 */
	GardetraRestClient.ShippingAddressResultHandler shippingHandler =
		new GardetraRestClient.ShippingAddressResultHandler() {
		@Override
		public void handleStart() {
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void handleFinish() {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
		@Override
		public void handleSuccess(UserShippingData result) {
			// The saved record goes back to the caller under "newShippingInfo"; a null result
			// leaves this screen open.
			if (result != null) {
				Intent i = new Intent();
				i.putExtra("newShippingInfo", result);
				setActivityResult(RESULT_OK, i);
				finish();
			}
		}
		@Override
		public void handleValidationFailure(ValidationError error) {
			showErrorMessage(error);
		}
		@Override
		public void handleFailure(RequestError error) {
			showErrorMessage(error);
		}
	};

	/**
	 * Used for both validation and request failures, which works because ValidationError is passed
	 * where a RequestError is expected.
	 */
	private void showErrorMessage(RequestError error) {
		GardetraUtils.showErrorMessage(EditShippingInfoActivity.this, error.getMessage());
	}
}
