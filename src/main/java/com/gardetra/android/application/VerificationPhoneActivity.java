/*
 * Verifies a phone number for the "verified_phone" badge in two stages that share one text field.
 * First the user enters a number and chooses text or voice, and a successful send switches the
 * same field to take the PIN. A successful PIN check either returns RESULT_OK to a listing caller
 * or opens BadgeDetailsActivity. When launched from a listing, the screen first fetches the
 * verification list; if the badge is already granted, it returns at once. When the server reports
 * that attempts are exhausted, the button fetches a support URL instead and opens it in
 * WebViewActivity.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.BadgeData;
import com.gardetra.api.model.GardetraPhoneCountry;
import com.gardetra.api.model.VerificationBadgeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

public class VerificationPhoneActivity extends GardetraBaseActivity {
	private static final String TAG = "VerificationPaymentActivity";
	/** Activity content view container. */
	RelativeLayout content;
	/**
	 * Holds the phone-entry row. It is hidden once attempts are exhausted.
	 */
	RelativeLayout contentPhoneNumber;
	/** Description text for the badge.*/
	TextView blurb;
	/** Verify button. */
	Button button;
	/** Image of the badge. */
	ImageView img;
	/** Loading spinner. */
	ProgressBar loading;
	
	BadgeData badge;
	
	/**
	 * isText picks SMS or voice and the matching wording. isVerifyPin means the field holds a PIN
	 * instead of a number. isExhaustedAttempts makes the button open support.
	 */
	boolean isText = true;
	boolean isVerifyPin = false;
	boolean isExhaustedAttempts = false;
	boolean isFromListing = false;
	
	TextView countryCode, callMeText, title;
	EditText phoneNumber;
	
	/**
	 * Maps each country name to its index in gardetraApp.getGardetraPhoneCountries(). A dialog
	 * position goes to a name in sortedPhoneCountries, and the name comes back through this map to
	 * the array entry.
	 */
	HashMap<String, Integer> indexesOfPhoneCountries = new HashMap<String, Integer>();
	ArrayList<String> sortedPhoneCountries = new ArrayList<String>();
	GardetraPhoneCountry currentPhoneCountry;
	
	/**
	 * Counts the callers that currently want the spinner shown.
	 */
	int pbCounter = 0;
	
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        /* Inflates the view */
        View view = inflateSafely(TAG, R.layout.verification_phone, null);
        
        if (view == null) {
			finish();
			return;
		}

        drawer.addView(view, 0);

        /* Assigns the views */
        contentPhoneNumber=(RelativeLayout) findViewById(R.id.rl_phone_number);
        loading=(ProgressBar) findViewById(R.id.loading);
        blurb=(TextView) findViewById(R.id.badge_description);
        button=(Button) findViewById(R.id.btn_text_me);
        img=(ImageView) findViewById(R.id.badge_image);
        countryCode=(TextView) findViewById(R.id.txt_country_code);
        callMeText=(TextView) findViewById(R.id.txt_call_me);
        phoneNumber=(EditText) findViewById(R.id.et_phone_number);
        title=(TextView) findViewById(R.id.badge_title);
        content=(RelativeLayout) findViewById(R.id.verification_content);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			badge = extras.getParcelable("badge");
			isExhaustedAttempts = extras.getBoolean("isExhaustedAttempts", false);
			isFromListing = extras.getBoolean("isFromListing", false);
		}
		// A listing caller must first check whether the badge is already granted, so setup waits
		// for verificationHandler.
		if (isFromListing) {
			try {
				GardetraRestClient.getVerifications(VerificationPhoneActivity.this, verificationHandler);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			onCreateSetup();
		}
    }
    
    /**
     * Runs either straight from onCreate or after the verification list shows that the badge is
     * not yet granted.
     */
    void onCreateSetup() {
    	 /* Sets up the country list. */
		GardetraPhoneCountry[] countries = gardetraApp.getGardetraPhoneCountries();
		
		// The index comes from array position. If two countries share a name, the later index
		// wins.
		for (int i=0; i<countries.length; i++) {
			indexesOfPhoneCountries.put(countries[i].name, i);
		}
		
		for (GardetraPhoneCountry country : countries) {
			sortedPhoneCountries.add(country.name);
		}
 
		// The sort only orders the dialog list. The array and its indexes keep their own order.
		Collections.sort(sortedPhoneCountries, GardetraUtils.phoneCountryComparator());
		
		/* Sets the first phone country. */
		setCurrentPhoneCountry("United States");
        
		/* Assigns the listeners. */
		countryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				showPhoneCountries();
			}
		});
		
		callMeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In PIN mode this link returns to number entry and clears the field, so the code
				// has to be requested again. Otherwise it switches between text and voice.
				if (isVerifyPin) {
					isVerifyPin = false;
					phoneNumber.getText().clear();
				} else {
					isText = !isText;
				}
				
				updateUI();
			}
		});
		
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Priority is exhausted attempts, then PIN entry, then sending the number.
				if (isExhaustedAttempts) {
					loadCustomerSupport();
				} else if (isVerifyPin) {
					verifyPin();
				} else {
					verifyPhoneNumber();
				}
			}
		});
        
        if (badge != null) {
			try {
				if (badge.imageUrlOn.length() > 0) {
					GardetraApplication.getImageLoader().DisplayImage(GardetraUtils.get150x150cUrl(badge.imageUrlOn),
							img, R.drawable.transparent50x50);
				}
			} catch (Throwable t) {
				if (t instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(this, TAG + ".onCreate");
				}
			}
		}
        
        if (isFromListing) {
        	title.setText("Please Verify Your Account to List");
		}
        
        // Exhausted attempts replace the normal layout entirely.
        if (isExhaustedAttempts) {
        	updateExhaustedAttemptsUI();
        } else {
        	updateUI();
        }
    }

   void showLoadingSpinner() {
		// Every show raises the count and every hide lowers it. The spinner hides only when the
		// count reaches 0, and it is clamped so extra hides cannot go negative. For example, show,
		// show, hide leaves 1, so the spinner stays visible.
		++pbCounter;
		if (pbCounter > 0) {
			ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
			}
		}
	}

	void hideLoadingSpinner() {
		--pbCounter;
		if (pbCounter <= 0) {
			pbCounter = 0;
			ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}
	}
	
	void setCurrentPhoneCountry(String country) {
		// The name must be a key of indexesOfPhoneCountries, because get would return null and
		// unboxing it would throw. The default "United States" therefore has to be in the country
		// list.
		int index = indexesOfPhoneCountries.get(country);
		currentPhoneCountry = gardetraApp.getGardetraPhoneCountries()[index];
	}
	
	void updateExhaustedAttemptsUI() {
		callMeText.setVisibility(View.GONE);
		contentPhoneNumber.setVisibility(View.GONE);
		title.setText("Verify a Phone Number");
		blurb.setText("You have exhausted the number of " +
				"attempts allowed.");
		button.setText("Contact Support");
	}
	
	void updateUI() {
		if (isVerifyPin) {
			phoneNumber.setHint("");
			blurb.setText("We're " + (isText ? "texting" : "calling") + " you now with your unique verification code, please enter it below:");
			
			// INVISIBLE instead of GONE keeps the space the country code takes up, so the field
			// does not shift.
			countryCode.setVisibility(View.INVISIBLE);
			callMeText.setVisibility(View.VISIBLE);
			button.setText("Submit");
			
			String temp = (isText ? "Text" : "Call") + " me again";
			SpannableString content = new SpannableString("Didn't get the code? " + temp);
			
			// "Didn't get the code? " is 21 characters long, so the underline starts at 21 and
			// covers only "Text me again" or "Call me again".
			content.setSpan(new UnderlineSpan(), 21, content.length(), 0);
			content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teal_blue)), 0, 21, 0);
			content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkgray)), 0, 20, 0);
			
			callMeText.setText(content);
		} else {
			blurb.setText("Enter your phone number and we'll " + (isText ? "text" : "call") + " you with a special verification code:");
			
			phoneNumber.setHint("(650) 123-4567");	
			
			countryCode.setText("+" + currentPhoneCountry.callingCode);
			countryCode.setVisibility(View.VISIBLE);
			// The voice toggle is offered only where the country supports voice.
			if (currentPhoneCountry.voiceAvailable) {
				callMeText.setVisibility(View.VISIBLE);	
			} else {
				callMeText.setVisibility(View.GONE);
			}
			
			if (isText) {
				button.setText("Text Me");
				SpannableString content = new SpannableString("Call me instead");
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teal_blue)), 0, content.length(), 0);
				callMeText.setText(content);
			} else {
				button.setText("Call Me");
				SpannableString content = new SpannableString("Text me instead");
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.teal_blue)),0, content.length(), 0);
				callMeText.setText(content);
			}
		}
	}
	
	void onClickCountry(int index) {
		// Switches back to text, because the new country may not support voice and would then hide
		// the toggle.
		isText = true;
		setCurrentPhoneCountry(sortedPhoneCountries.get(index));
		updateUI();
	}
	
	public void showPhoneCountries() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.generic_cell_text,
					R.id.cell_text,
					sortedPhoneCountries) {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
		        if (convertView == null) {
		            // The parent view is built only when there is no recycled view. The holder
		            // keeps its TextView so reused cells skip findViewById, while the text is
		            // reset for every position.
		            convertView = super.getView(position, convertView, parent);
		            holder = new ViewHolder();
		            holder.title =  (TextView) convertView
		                    .findViewById(R.id.cell_text);
		            holder.title.setTextSize(18);
		            convertView.setTag(holder);
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }

		        String ref = sortedPhoneCountries.get(position);
		        holder.title.setText(ref);
		        holder.title.setTextColor(getResources().getColor(R.color.darkgray));   
	
		        return convertView;
			}

		    class ViewHolder {
		        TextView title;
		    }
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setNegativeButton("Cancel",
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						arg0.dismiss();
					}
		});
	    
	    // which is a position in sortedPhoneCountries, the adapter's list.
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickCountry(which);
			}
		});
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	protected void baseOutOfMemoryHandler(GardetraBaseActivity act, String where) {
		GardetraStatsManager.getInstance().addStatLowMemory();
		
		GardetraUtils.trackEvent(act, "error", "out_of_memory", where, act.gardetraApp.getMaxMemory());
		
		GardetraUtils.logd(TAG, "clearMemoryCache");
		GardetraApplication.getImageLoader().clearMemoryCache();
	}
	
	/**
	 * Called when the user has exhausted all their verification attempts.
	 */
	public void handleFirstTimeMaxReached() {
		// Shows the exhausted layout and then replaces its blurb to say the last code was invalid.
		isExhaustedAttempts = true;
		updateExhaustedAttemptsUI();
		blurb.setText("Invalid code. You have " +
			"exhausted the number of attempts allowed.");
	}

	/**
	 * Attempts to verify based on the phone number and country code.
	 */
	public void verifyPhoneNumber() {
		try {
			// The channel is sent as "sms" or "voice" according to isText.
			GardetraRestClient.phoneVerification(this, phoneHandler,
				currentPhoneCountry.callingCode,
				phoneNumber.getText().toString(),
				isText ? "sms" : "voice");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the server to get a url to the support page and then opens it in a WebViewActivity.
	 */
	public void loadCustomerSupport() {
		try {
			GardetraRestClient.getHelpUrl(this, helpUrlHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to verify a pin based on the number the user entered in the edit text.
	 */
	public void verifyPin() {
		try {
			// In PIN mode the same field holds the code, so its text is sent as the PIN.
			GardetraRestClient.phonePinVerification(this, pinHandler,
				phoneNumber.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the content while loading. It looks for the "verified_phone" entry; if that entry is
	 * missing or not granted, isCompleted stays false and setup runs.
	 */
	GardetraRestClient.VerificationsHandler verificationHandler = new
			GardetraRestClient.VerificationsHandler() {
		@Override
		public void handleStart() {
			content.setVisibility(View.INVISIBLE);
			showLoadingSpinner();
		}
		@Override
		public void handleFinish() {
			content.setVisibility(View.VISIBLE);
			hideLoadingSpinner();
		}
		@Override
		public void handleSuccess(String message,
				VerificationBadgeData[] badges, boolean canList) {
			boolean isCompleted = false;
			for (int i = 0; i < badges.length; i++) {
				if (badges[i].badge.key.equals("verified_phone")) {
					badge = badges[i].badge;
					isCompleted = badges[i].isGranted;
					break;
				}
			}
			
			// An already granted badge needs no steps, so the caller gets RESULT_OK straight away.
			if (isCompleted) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				onCreateSetup();
			}
		}
	};
	
	GardetraRestClient.PhoneVerificationHandler phoneHandler = new
			GardetraRestClient.PhoneVerificationHandler() {
		@Override
		public void handleStart() {
			loading.setVisibility(View.VISIBLE);
		}
		@Override
		public void handleFinish() {
			loading.setVisibility(View.GONE);
		}
		@Override
		public void handleSuccess() {
			// On success the field is cleared and reused for the PIN.
			isVerifyPin = true;
	        phoneNumber.getText().clear();
	        
	        updateUI();
		}
		@Override
		public void handleFailure(String message, boolean isApiVerification,
				String code, boolean isFinalFailure) {
			// A final failure shows an error dialog whose button finishes. A listing caller still
			// gets RESULT_OK, with "dontShowBadge" set. An API-verification failure switches to
			// the exhausted layout. Any other failure shows only the message.
			if (isFinalFailure) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (isFromListing) {
							Intent data = new Intent();
							data.putExtra("dontShowBadge", true);
							setResult(Activity.RESULT_OK, data);
							finish();
						} else {
							finish();
						}
					}
				};
				GardetraUtils.showErrorMessage(VerificationPhoneActivity.this, message, listener);
			} else {
				if (isApiVerification) {
					handleFirstTimeMaxReached();
				} else {
					GardetraUtils.showErrorMessage(VerificationPhoneActivity.this, message);
				}
			}
		}
	};
	
	GardetraRestClient.PhoneVerificationHandler pinHandler = new
			GardetraRestClient.PhoneVerificationHandler() {
		@Override
		public void handleStart() {
			loading.setVisibility(View.VISIBLE);
		}
		@Override
		public void handleFinish() {
			loading.setVisibility(View.GONE);
		}
		@Override
		public void handleSuccess() {
			// A listing caller just gets RESULT_OK. Otherwise the badge details open for
			// badge.key.
			if (isFromListing) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				Intent i = new Intent(VerificationPhoneActivity.this, BadgeDetailsActivity.class);
				i.putExtra("key", badge.key);
				startActivity(i);
				finish();
			}
		}
		@Override
		public void handleFailure(String message, boolean isApiVerification,
				String code, boolean isFinalFailure) {	
			if (isFinalFailure) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (isFromListing) {
							Intent data = new Intent();
							data.putExtra("dontShowBadge", true);
							setResult(Activity.RESULT_OK, data);
							finish();
						} else {
							finish();
						}
					}
				};
				GardetraUtils.showErrorMessage(VerificationPhoneActivity.this, message, listener);
			} else {
				if (isApiVerification) {
					handleFirstTimeMaxReached();
				} else {
					// The message gets the code appended. For example, "Bad pin" and "21" become
					// "Bad pin (21).". The screen then returns to number entry with a cleared
					// field.
					String temp = message + " (" + code + ").";
					GardetraUtils.showErrorMessage(VerificationPhoneActivity.this, temp);
					isVerifyPin = false;
					phoneNumber.getText().clear();
					updateUI();
				}
			}
		}
	};
	
	/**
	 * Shows the dialog in pd while the URL loads and ignores any exception from showing or
	 * dismissing it. The success message is used as the URL for WebViewActivity.
	 */
	GardetraRestClient.StatusResponseHandler helpUrlHandler = new
			GardetraRestClient.StatusResponseHandler() {

		@Override
		public void handleStart() {
			try {
				pd = ProgressDialog.show(VerificationPhoneActivity.this, "", "Loading support page...");
			} catch (Exception e) {}
		}

		@Override
		public void handleFinish() {
			try {
				if (pd != null) {
					pd.dismiss();	
				}
			} catch (Exception e) {}
		}

		@Override
		public void handleSuccess(String message) {
			Intent i = new Intent(VerificationPhoneActivity.this, WebViewActivity.class);
			i.putExtra("url", message);
			startActivity(i);
		}
	};
}
