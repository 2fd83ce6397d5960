/*
 * Collects card details, checks them with the Stripe Card model, asks the user to confirm and then
 * posts the card fields to Stripe's token endpoint. The token that comes back goes down one of two
 * paths chosen by the isFromVerifications extra. A credit purchase sends the token to the Gardetra
 * server, then polls the order status until it completes, fails or runs past the server's maximum
 * wait. The last auction is then refreshed and CreditsConfirmationActivity is opened. A
 * verification purchase sends the token with a hashed transaction id and retries once on server
 * errors, then returns RESULT_OK to the caller. Shared fields carry the card, token, timing and
 * retry count between these asynchronous callbacks.
 */
package com.gardetra.android.application;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.vesta.CreditCard;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stripe.android.model.Card;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class PayForCreditsActivity extends GardetraBaseActivity {

	/**
	 * Used as the log tag, as the inflateSafely label and as the label of out-of-memory events in
	 * updateCardType.
	 */
	private static final String TAG = PayForCreditsActivity.class.getSimpleName();

	ImageView imgCardType;
	EditText etCardNumber;
	ImageView imgCardCVC;
	EditText etCardCVC;
	EditText etFullName;
	Spinner spExpMonth;
	Spinner spExpYear;
	EditText etZipcode;
	Button btnBuy;

	/**
	 * Values below stay 0 or null when the launching intent has no extras.
	 */
	int credits;
	int cents;
	String rateHash;
	String rateTime;
	int rate;
	/**
	 * Set by stripeTokenHandler; both the credit purchase and the verification request send it to
	 * the server.
	 */
	String stripeToken;
	String transactionId;
	ProgressDialog mProgressDialog;

    public static final String KEY_SUBSCRIPTION = "KEY_SUBSCRIPTION";
	Subscription mSubscription;
	/**
	 * Set when the purchase request is sent, so maxWait counts from that moment and not from the
	 * first status check.
	 */
	long processingStartTime = 0;
	/**
	 * Both are held in milliseconds; idHandler multiplies the server's seconds by 1000.
	 */
	int refreshInterval;
	int maxWait;

    private final static int MAX_VERIFICATION_RETRIES = 1;
	/**
	 * Counts down the retries left for the verification request; reset to MAX_VERIFICATION_RETRIES
	 * on each first attempt.
	 */
	int retries;
	
	boolean isFromVerifications = false;

	/**
	 * Built on each Buy click and read later by the confirm dialog and by the verification success
	 * handler.
	 */
	Card card;

	private TextView plusBonusTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// set layout view
		View contentView = inflateSafely(TAG,
				R.layout.credit_card_payment, null);
		// Without a layout no widget can be bound, so the activity closes before any findViewById
		// call.
		if (contentView == null) {
			finish();
			return;
		}

		drawer.addView(contentView, 0);

		// bind widgets
		imgCardType = (ImageView) findViewById(R.id.img_card_type);
		etCardNumber = (EditText) findViewById(R.id.card_number);
		imgCardCVC = (ImageView) findViewById(R.id.img_cvc);
		etCardCVC = (EditText) findViewById(R.id.card_cvc);
		etFullName = (EditText) findViewById(R.id.card_fullname);
		spExpMonth = (Spinner) findViewById(R.id.sp_exp_month);
		spExpYear = (Spinner) findViewById(R.id.sp_exp_year);
		etZipcode = (EditText) findViewById(R.id.card_zip);
		btnBuy = (Button) findViewById(R.id.btn_pay);
		plusBonusTv = (TextView) findViewById(R.id.payment_plus_bonus_text_view);

		// setup year spinner
		ArrayList<String> listYears = new ArrayList<String>();
		// Index 0 holds the "Year" placeholder, followed by ten years starting at the current one;
		// the placeholder parses to 0 in getIntegerFromSpinner.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		listYears.add("Year");
		for (int i = 0; i < 10; i++) {
			listYears.add(Integer.toString(thisYear + i));
		}
		ArrayAdapter<String> adapterYears = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listYears);
		adapterYears.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spExpYear.setAdapter(adapterYears);

		// get passed params
		Intent intent = getIntent();
		// With no extras, credits, cents and rate stay 0 and mSubscription stays null, so the
		// bonus text is hidden.
		if (intent.getExtras() != null) {
			credits = intent.getExtras().getInt("credits", 0);
			cents = intent.getExtras().getInt("cents", 0);
			isFromVerifications = intent.getExtras().getBoolean("isFromVerifications", false);
			rateTime = intent.getExtras().getString("rateTime");
			rateHash = intent.getExtras().getString("rateHash");
			// PurchaseCreditsActivity puts the rate as a float (CreditBuyInfo.getRate).
			rate = (int) intent.getExtras().getFloat("rate", 0);
            // The subscription arrives as a JSON string; getPlusPlan reads its current plan both
            // here and in the Buy click check for a stale rate.
            mSubscription = (Subscription) GardetraUtils.getObjectFromJson(intent.getExtras().getString(KEY_SUBSCRIPTION, null), Subscription.class);
		}
		etCardNumber.addTextChangedListener(cardNumberWatcher);
		btnBuy.setOnClickListener(onClickBuyCredits);

		// The label shows the credit count only for a credit purchase; the verification label
		// shows just the amount.
		if (!isFromVerifications) {
			btnBuy.setText(String.format("Buy %s Credits for $%s", GardetraUtils.intToCommasSeparatedCurrencyString(credits),
					GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(cents)));
		} else {
			btnBuy.setText(String.format("Make $%s Purchase for Verification",
					GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(cents)));
		}

        PlusPlanDetails plusPlanDetails = getPlusPlan();
        // The bonus is worked out from the requested credits at the "PURCHASE_PLUS_RATE" rate; the
        // two leading spaces separate it from whatever getPlusSpannableString adds.
        if (plusPlanDetails != null && plusPlanDetails.getPurchaseBonusPercentage() != null) {
            String bonusText = "  " +
                    GardetraUtils.intToCommasSeparatedCurrencyString(plusPlanDetails.getBonusAmount(credits, "PURCHASE_PLUS_RATE")) +
                    " " + getResources().getString(R.string.bonus_credits);
            SpannableString spannableString = getPlusSpannableString(bonusText);
            plusBonusTv.setText(spannableString);
        } else {
            plusBonusTv.setVisibility(View.GONE);
        }
	}

	/**
	 * Any selection that is not a number, such as the "Year" placeholder, becomes 0 instead of
	 * throwing.
	 */
	private Integer getIntegerFromSpinner(Spinner spinner) {
		Integer value;
		try {
			value = Integer.parseInt(spinner.getSelectedItem().toString());
		} catch (NumberFormatException nfe) {
			value = 0;
		}
		return value;
	}

	/**
	 * Returns null both when there is no subscription and when it has no current plan, so callers
	 * need only one null check.
	 */
	private PlusPlanDetails getPlusPlan() {
		if (mSubscription != null) {
			PlusPlanDetails plusPlanDetails = mSubscription.getCurrentPlan();
			if (plusPlanDetails != null) {
				return plusPlanDetails;
			}
		}
		return null;
	}

	/**
	 * Hashes the device's ANDROID_ID joined with the current time in milliseconds; if SHA1 throws,
	 * the unhashed seed is returned as the id.
	 */
	private String generateTransactionId() {
		long currentTimeMillis = System.currentTimeMillis();
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String hashSeed = androidId + currentTimeMillis;
		String id = hashSeed;
		try {
			id = GardetraUtils.SHA1(hashSeed);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}

	void completeGardetraPayment() {

		// The clock manager's time is used here and in buyStatusHandler, so the elapsed time is
		// measured against a single clock.
		processingStartTime = GardetraClockManager.getInstance().currentTimeMillis();
		try {
			GardetraRestClient.payForCreditPurchaseWithStripe(this, idHandler, rate, rateTime, rateHash, credits, stripeToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonHttpResponseHandler stripeTokenHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// optString returns an empty string when "id" is missing, which sends the response to
			// the unknown token error branch.
			String id = response.optString("id");
			GardetraUtils.logd(TAG, "Received token");
			if (id.length() > 0) {
				stripeToken = id;
				// The token is stored before branching because both completeGardetraVerification
				// and completeGardetraPayment read it from the field.
				if (isFromVerifications) {
					completeGardetraVerification(true);
				} else {
					completeGardetraPayment();
				}
			} else {
				hideProgressDialog();
				GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action", "credit_token",
						"Unknown token error", credits);
				GardetraUtils.showErrorMessage(PayForCreditsActivity.this,
						"Cannot complete the transaction. Please try later.");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			hideProgressDialog();
			// The dialog is hidden either way, but an error message is shown and tracked only when
			// the body has an "error" object.
			JSONObject error = errorResponse.optJSONObject("error");
			if (error != null) {
				String type = error.optString("type");
				String message = error.optString("message");
				String param = error.optString("param");
				String code = error.optString("code");
				GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action", "credit_token",
						String.format("StripeError:%s|%s|%s", type, param, code), credits);
				GardetraUtils.showErrorMessage(PayForCreditsActivity.this, message);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			hideProgressDialog();
			GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action", "credit_token",
					"Unknown error: " + throwable.getLocalizedMessage(), credits);
			GardetraUtils.showErrorMessage(PayForCreditsActivity.this,
					"Cannot complete the transaction. Please try later.");
		}
	};

	/**
	 * Receives the server's answer to the credit purchase request and starts polling that order's
	 * status.
	 */
	GardetraRestClient.BuyOrderHandler idHandler = new GardetraRestClient.BuyOrderHandler() {

		@Override
		public void handleSuccess(int transactionId, int refreshIntervalSeconds, int maxWaitSeconds) {
			// For example, 5 seconds becomes 5000 ms between polls and 60 seconds becomes 60000 ms
			// of total wait.
			refreshInterval = refreshIntervalSeconds * 1000;
			maxWait = maxWaitSeconds * 1000;
			completeBuyOrder(transactionId);
		}

		@Override
		public void handleFailure(int statusCode, String message) {
			hideProgressDialog();
			GardetraUtils.showErrorMessage(PayForCreditsActivity.this, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// CLEAR_TOP brings an existing PurchaseCreditsActivity forward and removes the
					// activities above it, this one included.
					Intent intent = new Intent(PayForCreditsActivity.this, PurchaseCreditsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	};

	/**
	 * Sends one status request; polling happens because buyStatusHandler calls this again after a
	 * delay.
	 */
	void completeBuyOrder(final int transactionId) {
		try {
			GardetraRestClient.getPurchaseOrderStatus(this, buyStatusHandler, transactionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	GardetraRestClient.BuyOrderStatusHandler buyStatusHandler = new GardetraRestClient.BuyOrderStatusHandler() {

		@Override
		public void handleSuccess(final int transactionId, String status, final String message) {
			// With refreshInterval 5000 and maxWait 60000, a "processing" order is re-checked
			// every 5 s until 60 s have passed since processingStartTime, then reported as failed.
			if (status.equals(BUY_ORDER_PROCESSING)) {
				long currentTime = GardetraClockManager.getInstance().currentTimeMillis();
				long timeElapsed = currentTime - processingStartTime;
				if (timeElapsed < maxWait) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							completeBuyOrder(transactionId);
						}
					}, refreshInterval);
				} else {
					// waited too long, report the purchase as failed
					Intent intent = new Intent(PayForCreditsActivity.this,
							CreditsConfirmationActivity.class);
					intent.putExtra("isSuccess", false);
					intent.putExtra("message",
							"We were not able to complete your purchase request. Please try again below, or let us know if you need any assistance.");
					startActivity(intent);
					finish();
				}
			} else if (status.equals(BUY_ORDER_COMPLETED)) {
				// The server's completion message is passed on so the confirmation screen can show
				// it after the auction refresh.
				getAuction(message);
			} else {
				Intent intent = new Intent(PayForCreditsActivity.this,
						CreditsConfirmationActivity.class);
				intent.putExtra("isSuccess", false);
				intent.putExtra("message", message);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void handleFailure(int statusCode, String message) {
			hideProgressDialog();
			GardetraUtils.showErrorMessage(PayForCreditsActivity.this, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(PayForCreditsActivity.this, PurchaseCreditsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	};

    /**
     * Status strings that the order status response is compared against.
     */
    public static final String BUY_ORDER_PROCESSING = "processing";
    public static final String BUY_ORDER_COMPLETED = "completed";

	/**
	 * Refreshes the app's last auction before confirming; the confirmation always reports success
	 * because the payment has already completed.
	 */
	void getAuction(final String message) {
		final int auctionId = gardetraApp.getLastAuctionId();
		if (auctionId > 0) {
			try {
				GardetraRestClient.AuctionResultHandler handler = new GardetraRestClient.AuctionResultHandler() {

					@Override
					public void handleSuccess(AuctionSearchData auction, String resultMessage) {
						// A closed auction clears both the stored id and title, so later calls go
						// straight to the confirmation branch below.
						if (auction.isClosed) {
							// Auction is closed, reset last auction ID
							gardetraApp.setLastAuctionId(0);
							gardetraApp.setLastAuctionTitle("");
						}
						Intent intent = new Intent(PayForCreditsActivity.this,
								CreditsConfirmationActivity.class);
						intent.putExtra("isSuccess", true);
						intent.putExtra("message", message);
						startActivity(intent);
						finish();
					}

					@Override
					public void handleFailure(String errMessage) {
						Intent intent = new Intent(PayForCreditsActivity.this,
								CreditsConfirmationActivity.class);
						intent.putExtra("isSuccess", true);
						intent.putExtra("message", message);
						startActivity(intent);
						finish();
					}
				};
				GardetraRestClient.getAuction(this, handler, auctionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent(PayForCreditsActivity.this, CreditsConfirmationActivity.class);
			intent.putExtra("isSuccess", true);
			intent.putExtra("message", message);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * With MAX_VERIFICATION_RETRIES at 1, the first call sets retries to 1; a server error drops
	 * it to 0 and sends the request again; a second server error ends with the lost-connection
	 * message, so at most two requests are sent.
	 */
	void completeGardetraVerification(boolean isFirstAttempt) {
		if (isFirstAttempt) {
			//generate a transactionId that will allow us to track this transaction
			transactionId = generateTransactionId();
			//reset the retries
			retries = MAX_VERIFICATION_RETRIES;
		} else {
			if (retries > 0) {
				retries--;
			} else {
				hideProgressDialog();
				GardetraUtils.trackEvent(this, "ui_action", "credit_payment", "failed_retries", credits);
				GardetraUtils.showErrorMessage(this, "We lost consistent internet connection in the middle of making your payment.  Please check your account to see if credits were deposited.  Don't worry, if you were charged, your credits will be there!");
				return;
			}
		}

		try {
			GardetraRestClient.payForVerificationWithStripe(this, verificationHandler, transactionId, credits,
					cents, stripeToken);
		} catch (Exception e) {
			hideProgressDialog();
			e.printStackTrace();
		}
	}

	GardetraRestClient.VerificationPurchaseResultHandler verificationHandler = new GardetraRestClient.VerificationPurchaseResultHandler() {

		@Override
		public void handleFinish() {
			// Runs in addition to the success and failure handlers; hideProgressDialog checks for
			// null and ignores errors, so calling it more than once is harmless.
			hideProgressDialog();
		}

		@Override
		public void handleSuccess(UserProfileData user, String message) {
			hideProgressDialog();

			if (user != null) {
				GardetraUtils.logd(TAG, "onSuccess pay for credits: " + user.credits);
				GardetraUtils.showLongStatus(PayForCreditsActivity.this, "Transaction completed");
				GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action", "credit_payment",
						"paid by " + card.getType(), credits);

				// update new balance to user profile
				GardetraUserManager userMgr = GardetraUserManager.getInstance();
				String currentUsername = userMgr.UserName();
				// The local balance is updated only when the returned user matches the logged-in
				// Gardetra user.
				if (userMgr.isLoginGardetra() && currentUsername.equals(user.login)) {
					// Only the in-memory profile is changed, and only its credits and
					// creditsAvailable fields.
					UserProfileData myUserProfile = userMgr.getCurrentUserProfile();
					myUserProfile.credits = user.credits;
					myUserProfile.creditsAvailable = user.creditsAvailable;
				}

				Intent intent = new Intent();
				intent.putExtra("boughtCredits", true);
				// The boughtCredits extra tells the calling activity that credits were bought.
				setActivityResult(RESULT_OK, intent);
				finish();
			}
		}

		@Override
		public void handleFailure(int statusCode, String message) {
			// The error is tracked with its status code both when it is shown and when a retry is
			// made.
			hideProgressDialog();
			// Statuses below 500 are shown to the user with no retry. A status of 500 or above
			// retries through completeGardetraVerification(false), which counts down the shared
			// retries field.
			if (statusCode < 500) {
				GardetraUtils.showErrorMessage(PayForCreditsActivity.this, message);
			} else {
				//go ahead and retry
				completeGardetraVerification(false);
			}
			GardetraUtils.trackEvent(PayForCreditsActivity.this, "error", "credit_payment",
					"" + statusCode + ":" + message, credits);
		}
	};

	View.OnClickListener onClickBuyCredits = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			hideKeyboard(v);

            // Refresh the page if the Plus purchase rate is no longer fresh
            PlusPlanDetails plusPlanDetails = getPlusPlan();
            // The stale-rate check comes before card validation, so an old rate is caught before
            // the confirmation dialog is shown.
            if (plusPlanDetails != null && !plusPlanDetails.isPlanFresh("PURCHASE_PLUS_RATE")) {
                handleStalePurchaseRate();
                return;
            }

			// Spaces are removed so a number typed in groups, such as "4242 4242 4242 4242", is
			// validated as sixteen digits.
			String number = etCardNumber.getText().toString().replace(" ", "");
			String cvc = etCardCVC.getText().toString().trim();
			String fullName = etFullName.getText().toString().trim();
			String zip = etZipcode.getText().toString().trim();
			int monYears = getIntegerFromSpinner(spExpMonth);
			int expYears = getIntegerFromSpinner(spExpYear);

			// create card to validate
			card = new Card(number, monYears, expYears, cvc);
			card.setName(fullName);
			card.setAddressZip(zip);

			// The checks run in order and only the first failure is reported; name and zip are
			// only checked for being empty after trimming.
			String errors = "";
			if (!card.validateNumber()) {
				errors = "Please enter a valid card number.";
			} else if (!card.validateCVC()) {
				errors = "Please enter a valid CVC number.";
			} else if (!card.validateExpiryDate()) {
				errors = "Please enter a valid expiration date.";
			} else if (fullName.equals("")) {
				errors = "Please enter the name as shown on the card.";
			} else if (zip.equals("")) {
				errors = "Please enter billing zip code.";
			}

			if (!errors.equals("")) {
				GardetraUtils.showErrorMessage(
						PayForCreditsActivity.this, errors);
			} else {
				String cardType = "credit card";
				// A type of "unknown" in any letter case is shown as the generic "credit card".
				if (card.getType().compareToIgnoreCase("unknown") != 0) {
					cardType = card.getType();
				}
				GardetraUtils.showConfirmationMessage(
						PayForCreditsActivity.this,
						String.format(
								"Buy %s Credits for $%s with %s ending in %s?",
								GardetraUtils
										.intToCommasSeparatedCurrencyString(credits),
								GardetraUtils
										.intToCommasSeparatedCurrencyStringWithCents(cents),
								cardType, card.getLast4()), "Buy",
						onClickConfirmCreditPurchase, null);
			}
		}
	};

	DialogInterface.OnClickListener onClickConfirmCreditPurchase = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The card is checked again as a whole before any network call, and the dialog is
			// shown before the token request starts.
			if (card.validateCard()) {
				showProgressDialog();
				GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action",
						"credit_purchase", card.getType(), credits);

				// get token
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// Card fields are posted straight to Stripe's token endpoint as form fields. Only
				// the token they produce is sent to the Gardetra server.
				params.put("card[number]", card.getNumber());
				params.put("card[exp_month]", card.getExpMonth() + "");
				params.put("card[exp_year]", card.getExpYear() + "");
				params.put("card[cvc]", card.getCVC());
				params.put("card[name]", card.getName());
				params.put("card[address_zip]", card.getAddressZip());

				// The key goes in as the basic-auth user name with an empty password; debug builds
				// use the local key.
				if (gardetraApp.isDebug()) {
					client.setBasicAuth(GardetraApplication.getStripeLocalAPIKey(), "");
				} else {
					client.setBasicAuth(GardetraApplication.getStripeAPIKey(), "");
				}

				String url = "https://api.stripe.com/v1/tokens";
				// The response goes to stripeTokenHandler, which continues the payment or
				// verification flow.
				client.post(PayForCreditsActivity.this, url, params,
						stripeTokenHandler);
			} else {
				GardetraUtils.trackEvent(PayForCreditsActivity.this, "ui_action",
						"credit_purchase", "invalid_card", credits);
				GardetraUtils.showErrorMessage(PayForCreditsActivity.this,
						"Invalid card");
			}
		}
	};

	void showProgressDialog() {
		mProgressDialog = ProgressDialog.show(this, "", "Processing...");
	}

	/**
	 * Any exception thrown by dismiss is swallowed, so a callback that arrives late cannot crash
	 * the activity here.
	 */
	void hideProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only afterTextChanged acts, so the card type is detected again after every edit to the
	 * number.
	 */
	TextWatcher cardNumberWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateCardType(s.toString());
		}
	};

	void updateCardType(String number) {
		String cardName = CreditCard.getCreditCardType(number);
		int cardImage;
		int cvcImage = R.drawable.cvc;
		// Matching is exact on the type name; any other name, such as an empty or partial
		// number's, shows the placeholder.
		switch (cardName) {
            case ("Visa"):
                cardImage = R.drawable.cc_visa;
                break;
            case ("Master Card"):
                cardImage = R.drawable.cc_mastercard;
                break;
            case ("American Express"):
                cardImage = R.drawable.cc_amex;
                // American Express is the only type that also changes the CVC image.
                cvcImage = R.drawable.cvc_amex;
                break;
            case ("Discover"):
                cardImage = R.drawable.cc_discover;
                break;
            case ("Diners Club"):
                cardImage = R.drawable.cc_diners;
                break;
            default:
                cardImage = R.drawable.cc_placeholder;
                break;
		}

        // Any Throwable from loading the drawables is caught; only OutOfMemoryError is recorded,
        // and other errors leave the previous images in place.
        try {
            imgCardType.setImageResource(cardImage);
            imgCardCVC.setImageResource(cvcImage);
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                GardetraStatsManager.getInstance().addStatLowMemory();
                GardetraUtils.trackEvent(PayForCreditsActivity.this, "error", "out_of_memory", TAG + ".updateCardType", gardetraApp.getMaxMemory());
            }
        }
	}

}
