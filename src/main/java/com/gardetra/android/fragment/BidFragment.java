/*
 * Runs one bid on an auction: the user types an amount, confirms it, and the fragment submits it
 * and reacts to the server's answer. Typed text is reformatted as the user types, then parsed into
 * mBidAmount, which the confirm step sends. mState switches between a bidding view (input, hint,
 * bid button) and a confirming view (confirm button, shipping fees). Button clicks and focus
 * changes on the input drive the switch. Request callbacks come back through mBidHandler. Success,
 * progress and several failure kinds are handed to the hosting AuctionItemActivity, and the rest
 * are shown as dialogs and logged by handleBidFailure.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.AuctionItemActivity;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.ErrorDescriptions;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.Money;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Needs the auction id and a parcelable minimum bid in its arguments, and must be hosted by an
 * AuctionItemActivity, because the code casts getActivity() to it.
 */
public class BidFragment extends Fragment {
	/**
	 * Parameters
	 */
	public static final String KEY_AUCTION_ID_INTENT = "KEY_AUCTION_ID_INTENT";
	public static final String KEY_AUCTION_MIN_BID_INTENT = "KEY_AUCTION_MIN_BID_INTENT";
	
	/**
	 * Class Attributes
	 */
	public static final String TAG = BidFragment.class.getSimpleName();
	/**
	 * STATE_BIDDING shows the amount input and bid button; STATE_CONFIRMING hides them and shows
	 * the confirm button and shipping fees.
	 */
	public static enum BidFragmentState { STATE_BIDDING, STATE_CONFIRMING }
	
	/**
	 * Member Attributes
	 */
	private int mAuctionId;
	/**
	 * Set once a bid is rejected for exceeding the user's limit; from then on each return to
	 * STATE_BIDDING fades the limit text back in.
	 */
	private boolean mShowMaxBidAllowed;
	/**
	 * The bid button stays disabled until mBidAmount reaches this value's fractional amount. Its
	 * currency labels the input and the confirm button.
	 */
	private Money mMinimumBidAmount;
	/**
	 * The parsed value of the input, refreshed after every text change, and the amount sent on
	 * confirm.
	 */
	private BigInteger mBidAmount = BigInteger.ZERO;
	private BidFragmentState mState;
	
	/**
	 * UI Elements
	 */
	private View mRootView;
	private Button mBidBtn;
	private Button mConfirmBtn;
	private EditText mBidAmountEdit;
	private ScrollView mShippingFeesContainter;
	private LinearLayout mBidBtnContainer;
	private LinearLayout mConfirmBtnContainer;
	private TextView mBidAmountHintTv;
	private TextView mBidCurrencyTv;
	private TextView mBidLimitTv;
	private TextView mTimerTv;
	
	/**
	 * Listeners and Handlers
	 */
	GardetraRestClient.BidHandler mBidHandler = new GardetraRestClient.BidHandler() {
		// Each callback swallows any exception, such as a failed cast of the activity, so a late
		// response cannot crash the fragment.
		@Override
		public void handleSuccess(BidData bidData) {
			try {
				((AuctionItemActivity) getActivity()).handleSuccessfulBid(bidData);
			} catch(Exception e) { }
		}
		@Override
		public void handleStart() {
			try {
				((AuctionItemActivity) getActivity()).showProgressDialog(null);	
			} catch(Exception e) { }
		}
		@Override
		public void handleFinish() {
			try {
				((AuctionItemActivity) getActivity()).dismissProgressDialog();	
			} catch(Exception e) { }
		}
		@Override
		public void handleFailure(RequestError error) {
			try {
				handleBidFailure(error);
			} catch(Exception e) {}
		}
		@Override
		public void handleValidationFailure(ValidationError validationError) {
			try {
				handleBidFailure(validationError);	
			} catch(Exception e) { }
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance starts in bidding mode, whatever state was saved.
		mState = BidFragmentState.STATE_BIDDING;
		Bundle bundle = getArguments();
        mAuctionId = bundle.getInt(KEY_AUCTION_ID_INTENT);
        mMinimumBidAmount = bundle.getParcelable(KEY_AUCTION_MIN_BID_INTENT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_bid, container, false); 
		
		// setup UI elements
		mTimerTv = (TextView) mRootView.findViewById(R.id.time_left_text);
		mBidLimitTv = (TextView) mRootView.findViewById(R.id.bid_limit_text);
		mBidAmountHintTv = (TextView) mRootView.findViewById(R.id.bid_amount_hint_text);
		mBidAmountEdit = (EditText) mRootView.findViewById(R.id.bid_amount_edit);
		mBidCurrencyTv = (TextView) mRootView.findViewById(R.id.bid_amount_currency);
		// Credits show the credits label, any other money shows its currency code; both branches
		// restrict input to the number keyboard.
		if(mMinimumBidAmount != null && mMinimumBidAmount.isCredits()) {
			mBidCurrencyTv.setText(R.string.credits);
			mBidAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else{
			mBidCurrencyTv.setText(mMinimumBidAmount.getCurrency());
			mBidAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		mBidBtn = (Button) mRootView.findViewById(R.id.bid_button);
		mConfirmBtn = (Button) mRootView.findViewById(R.id.confirm_button);
		mBidBtnContainer = (LinearLayout) mRootView.findViewById(R.id.bid_button_container);
		mConfirmBtnContainer = (LinearLayout) mRootView.findViewById(R.id.confirm_button_container);
		mShippingFeesContainter = (ScrollView) mRootView.findViewById(R.id.shipping_container);
		
		// Listeners go in before initViews, and setupListeners also requests focus on the input.
		setupListeners();
		initViews();
		return mRootView;
	}
	
	/** 
	 * Helper Functions 
	 */
	private void enableBidBtn() {
		// Compares raw integers: with a minimum fractional amount of 500, a bid of 499 gives
		// enabled false and alpha 0.3, and 500 enables it at full opacity.
		boolean enabled = mBidAmount.compareTo(mMinimumBidAmount.getFractional()) >= 0;
		mBidBtn.setEnabled(enabled);
		mBidBtn.setAlpha(enabled ? 1.0F : 0.3F);		
	}
	/**
	 * Strips grouping commas by parsing with the US number format: "1,250" parses to 1250 and
	 * becomes "1250". If parsing fails, the raw text is kept. Empty text yields zero. Credits are
	 * read as a whole integer, and any other money goes through the XNK string converter.
	 */
	private BigInteger getBidAmount() {
		// parse bid text box contents
		String bidAmountStr = mBidAmountEdit.getText().toString();
		try {
			bidAmountStr = NumberFormat.getNumberInstance(Locale.US).parse(bidAmountStr).toString();
		} catch (ParseException e) {
		}
		if(mMinimumBidAmount.isCredits()) { // bidding credits
			return bidAmountStr.isEmpty() ? BigInteger.ZERO : new BigInteger(bidAmountStr);	
		}
		else { // bidding xnk
			return bidAmountStr.isEmpty() ? BigInteger.ZERO : GardetraUtils.bigIntegerFromXNKString(bidAmountStr);
		}
	}
	/**
	 * The bid button moves to confirming, and the confirm button tracks the event and sends
	 * mBidAmount. Focus on the input means bidding and losing focus means confirming.
	 */
	private void setupListeners() {
		// bid button listener
		mBidBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mState = BidFragmentState.STATE_CONFIRMING;
				handleScreenState();
			}
		});
		
		// confirm bid button listener
    	mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GardetraUtils.trackEvent(getActivity(),"ui_action", "bid", "bid_sent", 0L);
				GardetraRestClient.placeBid(mBidHandler, mAuctionId, mBidAmount);
			}
		}); 
    	
		// focus on bid amount Edit
		mBidAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				mState = hasFocus ? BidFragmentState.STATE_BIDDING : BidFragmentState.STATE_CONFIRMING;
				handleScreenState();
			}
		});
		mBidAmountEdit.requestFocus();
		
		// listen to changes to the bid amount Edit
		mBidAmountEdit.addTextChangedListener(new TextWatcher() {
			// beforeTextChanged stores how many characters the edit inserts and onTextChanged how
			// many it removes; afterTextChanged reads both to tell single-character typing from
			// deletion.
			int localAfter;
			int localBefore;
			public void afterTextChanged(Editable s) {
				// skip the formatting while the user is typing a decimal part
	    		if(!mBidAmountEdit.getText().toString().endsWith(".") && !mBidAmountEdit.getText().toString().endsWith(".0")) {
		    	    // Only a one-character insert or one-character delete reformats; pastes and
		    	    // multi-character replacements keep their text as entered.
		    	    if(localAfter == 1 && localBefore == 0) {
		    	    	// user added a character
		    	    	formatBidAmountEdit(false);
		    	    }
		    	    else if(localAfter == 0 && localBefore == 1) {
		    	    	// user deleted a character
		    	    	formatBidAmountEdit(true);
		    	    }
	    		}
	    	    
	    	    // set the actual bid amount
	    	    mBidAmount = getBidAmount();
	    	    // Runs after every change, including the one fired by the setText inside
	    	    // formatBidAmountEdit, so the button state follows the final text.
	    	    enableBidBtn();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				localAfter = after;
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				localBefore = before;
			}
		});
	}
	/**
	 * Shown when the user dismisses the over-limit dialog: the server's limit message takes the
	 * place of the shipping fees.
	 */
	private void handleBidExceedLimit(String maxBid) {
		mShippingFeesContainter.setVisibility(View.GONE);
		mBidLimitTv.setVisibility(View.VISIBLE);
		mBidLimitTv.setText(maxBid);
	}
	/**
	 * Handles only 422 validation errors and 404. Other codes do nothing, and nothing is logged
	 * for them. A failed attempt is logged only when a reason string is set.
	 */
	private void handleBidFailure(RequestError error) throws Exception {
		String failedBiddingReason = null;
    	switch(error.getErrorCode()) {
			// Tier one takes priority over tier three. Tier two is used only when there is no tier
			// three. If the error is not a ValidationError the cast fails and the case exits with
			// no dialog and no log.
			case 422: // Validation Failure
				
				// get the relevant validation error object properties
				ValidationError validationError;
				ErrorDescriptions errorDescriptions;
				try {
					validationError = (ValidationError) error;
					errorDescriptions = validationError.getErrorDescriptions();
				} catch(Exception e) { break; }
				final String title = error.getTitle();
				final String message = error.getMessage();
				final Map<String, List<String>> errorMessagesMap = errorDescriptions.getErrorMessagesMap();
				
				// handle the tier one error
				String tierOneError = errorDescriptions.getTierOneError();
				 // The activity handles tier-one errors itself, so no dialog is shown here.
				 if(tierOneError != null) {
					String bccError = tierOneError;
		    		((AuctionItemActivity) getActivity()).handleFailedBid(error);
		    		failedBiddingReason = bccError;
		    		break;
				 }
				
				 // without a tier three error -> just show the message
				 String tierThreeError = errorDescriptions.getTierThreeError();
				 if(tierThreeError == null) {
					// The tier-two value may be null, in which case the message still shows but
					// nothing is logged.
					failedBiddingReason = errorDescriptions.getTierTwoError();
					GardetraUtils.showTitledMessage(getActivity(), title, message);
					break;
				 }
				
				 // handle tier three errors
				 if(errorMessagesMap.containsKey("card_required")) {
					GardetraUtils.showTitledMessage(getActivity(), title, message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((AuctionItemActivity) getActivity()).addCardToFile();
						}
					});
					failedBiddingReason = "card_required";
				 }
				 else if(errorDescriptions.isBidExceedLimitError()) {
					// Takes the first message listed under "maximum_bid"; it is captured now and
					// shown only when the dialog button is pressed.
					final String bidLimitMessage = errorDescriptions.getErrorMessagesMap().get("maximum_bid").get(0); 
					GardetraUtils.showTitledMessage(getActivity(), title, message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							handleBidExceedLimit(bidLimitMessage);
						}
					});
					mShowMaxBidAllowed = true;
					failedBiddingReason = "bid_exceeds_limit";
				 }
				 else if(errorDescriptions.isCreditRequiredError()) {
					((AuctionItemActivity) getActivity()).handleFailedBid(error);
					failedBiddingReason = "credit_purchase_required";
				 }
				 else if(errorDescriptions.isAdditionalBalanceRequiredError()) {
					((AuctionItemActivity) getActivity()).handleFailedBid(error);
					failedBiddingReason = "additional_balance_required";
				 }
				 else {
					// no special case -> just show the error
					GardetraUtils.showTitledMessage(getActivity(), title, message);
					failedBiddingReason = tierThreeError;
				 }
				break;
			// Fixed strings are shown here, and no reason is logged.
			case 404: // Auction Not Found
				GardetraUtils.showTitledMessage(getActivity(), getString(R.string.auction_not_found), getString(R.string.unable_to_process));
				break;
		}
    	if(failedBiddingReason != null) {
    		GardetraRestClient.logFailedBiddingAttempt(mAuctionId, failedBiddingReason);
    	}
	}
	/**
	 * Reformats the input and keeps the cursor in place. If an insert makes the text grow, e.g.
	 * "1000" at cursor 4 becoming a 5-character string, the cursor moves one step to 5. The
	 * position is then clamped to the new length so setSelection stays in range.
	 */
	private void formatBidAmountEdit(boolean deleteChar) {
		int oldLength = mBidAmountEdit.getText().toString().length();
		String bidAmountString = GardetraUtils.formatToCommaThousand(mBidAmountEdit.getText().toString());
		int bidAmountStringLength = bidAmountString.length();
		int cursorPosition = mBidAmountEdit.getSelectionEnd();
		// setText fires the TextWatcher again, with counts for the whole replaced text.
		mBidAmountEdit.setText(bidAmountString);
		int newLength = mBidAmountEdit.getText().toString().length();
		if(!deleteChar && bidAmountStringLength - oldLength >= 1) {
			cursorPosition++;
		}
		if(cursorPosition > newLength) {
			cursorPosition = newLength;
		}
		mBidAmountEdit.setSelection(cursorPosition);
	}
	/**
	 * UI Element Updates
	 */
	private void initViews() {
		// Hooks a once-a-second timer into the activity's countdown handler. It also fills the
		// minimum-bid hint and the shipping list. The activity's item must already be loaded.
		final AuctionItemActivity activity = (AuctionItemActivity) getActivity();

		// update the count down with the main page's count down handler
		activity.countDownDialogTask = new Runnable() {
		      public void run() { 
		           long now = SystemClock.uptimeMillis();
		           if(activity.item != null && activity.adapter != null) {
		        	   mTimerTv.setText(GardetraUtils.getCountDownString(activity.item));		        	 
		           }
		           // The task reschedules itself one second after its start while time remains.
		           // Once the auction has ended or has no end time it stops posting.
		           if(activity.item != null && activity.item.endTime != null && GardetraUtils.getTimeLeftInSeconds(activity.item) > 0){
		        	   activity.countDownHandler.postAtTime(this, now + 1000);		        	   
		           }		           
		        }
		};
		// The first tick runs half a second after the view is built.
		activity.countDownHandler.postDelayed(activity.countDownDialogTask, 500);
		
		// setup the bid amount hint view
		if (activity.item.biddingMinBid.isCredits()) {
			mBidAmountHintTv.setText(String.format(getString(R.string.bit_hint),GardetraUtils.intToCommasSeparatedCurrencyString(activity.item.biddingMinBid.getFractionalInt())));
		} else {
			mBidAmountHintTv.setText(String.format(getString(R.string.bit_hint),GardetraUtils.moneyToNumberWithCurrencyString(activity.item.biddingMinBid)));
		}
		
		// setup shipping fees view
		setupShippingFeesView();
	}
	/**
	 * Bidding fades the confirm controls out and the input controls in, then refocuses the input
	 * and shows the keyboard. Confirming writes the bid amount into the confirm button label,
	 * hides the bidding views at once, fades in confirm and shipping, and hides the keyboard.
	 */
	private void handleScreenState() {
		if(mState.equals(BidFragmentState.STATE_BIDDING)) {
			GardetraUtils.fadeViewOut(mConfirmBtnContainer, true);
			GardetraUtils.fadeViewOut(mShippingFeesContainter, true);
			
			GardetraUtils.fadeViewIn(mBidBtnContainer);
			GardetraUtils.fadeViewIn(mBidAmountHintTv);
			if(mShowMaxBidAllowed) {
				GardetraUtils.fadeViewIn(mBidLimitTv);
			}
			
			mBidAmountEdit.requestFocus();
			((GardetraBaseActivity) getActivity()).showKeyboard();
			// Re-evaluated here because returning to bidding may follow a change in amount.
			enableBidBtn();
			
		}
		else{ // STATE_CONFIRMING
			// adjust the confirm button text to display the bid amount
			mConfirmBtn.setText(getString(R.string.confirm) + " " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(mBidAmount, mMinimumBidAmount.getCurrency())));
			
			mBidAmountHintTv.setVisibility(View.GONE);
			mBidBtnContainer.setVisibility(View.GONE);
			mBidLimitTv.setVisibility(View.GONE);
			
			GardetraUtils.fadeViewIn(mConfirmBtnContainer);
			GardetraUtils.fadeViewIn(mShippingFeesContainter);
			
			((GardetraBaseActivity) getActivity()).hideKeyboard();
			mBidAmountEdit.clearFocus();
		}
	}
	/**
	 * Adds one centered TextView per shipping option, rendered from HTML, to the shipping layout.
	 * A null array adds nothing.
	 */
	private void setupShippingFeesView() {
		AuctionItemActivity activity = (AuctionItemActivity) getActivity();
		AuctionShippingCost[] shippings = activity.item.shippings;
		if(shippings == null) { return; }
		
		for(int i=0; i<shippings.length; i++) {
			TextView tv = new TextView(getActivity());
			tv.setText(Html.fromHtml(GardetraUtils.formatShippingOption(shippings[i])));
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(params);
			((LinearLayout) mRootView.findViewById(R.id.shipping_fees_layout)).addView(tv);
		}
	}
	
	/**
	 * Factory New Instance Method
	 */
	public static BidFragment newInstance(Bundle bundle) {
		// The bundle must carry the auction id and the minimum-bid parcelable under the KEY_
		// constants, since onCreate reads both.
		BidFragment f = new BidFragment();
		f.setArguments(bundle);
		return f;
	}
}
