/*
 * Lets the user pick a shipping rate for a parcel and a payment mode, then hands the completed
 * parcel to the hosting ShippingLabelActivity. The parcel arrives as JSON in the fragment
 * arguments and is read in onCreate. Each onResume requests rates from the REST client. The
 * success handler stores the cash balance, decides cash-balance mode and rebuilds the rate rows
 * through initViews. Tapping an available rate copies its reference, costs, tracking flag and
 * payment mode into the parcel. Rates without tracking need a yes in a dialog before the activity
 * continues. setPaymentMode changes mCurrentPaymentMode, which the next handleSuccess takes into
 * account.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.ShippingLabelActivity;
import com.gardetra.android.fragment.PayFragment.PaymentMethod;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.GardetraRestClient.ShippingLabelRatesRequestHandler;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.shippinglabel.ParcelInfo;
import com.gardetra.api.model.shippinglabel.ShippingLabelRate;
import com.gardetra.api.model.shippinglabel.ShippingLabelRatesResult;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class RateSelectionFragment extends Fragment {

	public static final String TAG = RateSelectionFragment.class.getSimpleName();
	
	/**
	 * Argument key under which newInstance stores the parcel as JSON and onCreate reads it back.
	 */
	public static final String KEY_PARCEL_INFO_INTENT = "KEY_PARCEL_INFO_INTENT";
	
	private ParcelInfo mParcelInfo;
	private List<ShippingLabelRate> mRatesList;
	private TextView mSelectRateTv;
	private LinearLayout mRatesContainter;
	private TextView mPaymentMethodHeaderTv;
	private RelativeLayout mPaymentMethodContainer;
	private TextView mPaymentMethodTypeTv;
	/**
	 * Cash balance in cents from the last rates answer; null until the first answer arrives, and
	 * also when the answer carries none.
	 */
	private Integer mCashBalance;
	private LayoutInflater mInflater;
	/**
	 * Null before the first successful load unless setPaymentMode ran first; initViews then sets
	 * it from the parcel's cash-balance flag.
	 */
	private PaymentMethod mCurrentPaymentMode;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fragment built by newInstance carries this argument, so getArguments is expected
		// to be non-null here.
		mParcelInfo = (ParcelInfo) GardetraUtils.getObjectFromJson(getArguments().getString(KEY_PARCEL_INFO_INTENT), ParcelInfo.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_rate_selection, container, false);
		mSelectRateTv = (TextView) root.findViewById(R.id.select_rate_header);
		mRatesContainter = (LinearLayout) root.findViewById(R.id.rates_container);
		mPaymentMethodHeaderTv = (TextView) root.findViewById(R.id.payment_method_header);
		mPaymentMethodContainer = (RelativeLayout) root.findViewById(R.id.payment_method_desc);
		// The payment row opens the payment type picker only when the profile reports a cash
		// amount; otherwise the row and its header are hidden.
		if (GardetraUserManager.getInstance().getCurrentUserProfile().cashAvailable != null){
			mPaymentMethodContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					((ShippingLabelActivity) getActivity()).showPaymentTypeSelectionFragment(mCurrentPaymentMode);
				}
			});
		}
		else {
		    mPaymentMethodContainer.setVisibility(View.GONE);
		    mPaymentMethodHeaderTv.setVisibility(View.GONE);
		}
		mPaymentMethodHeaderTv.setText(getString(R.string.payment_method_cap));
		// left_text inside the payment row is the view initPaymentMethodView writes to; it stays
		// empty until the first rates answer.
		mPaymentMethodTypeTv = (TextView) root.findViewById(R.id.payment_method_desc).findViewById(R.id.left_text);
		mPaymentMethodTypeTv.setText("");
		return root;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading in onResume keeps a credit card mode chosen with setPaymentMode.
		// Otherwise handleSuccess and initViews set it again from the server's cash balance.
		loadRates();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews inflates every rate row with this inflater, and onActivityCreated runs before
		// onResume starts the first load.
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void loadRates(){
		// Both the parcel's map and the parcel itself go into the query, and the auction id
		// selects the auction the rates are for.
		RequestParams requestParams = ParcelInfo.toRequestParams(mParcelInfo.toMap(), mParcelInfo);
		GardetraRestClient.getShippingLabelRates(mRateRequestHandler, mParcelInfo.getAuctionId(), requestParams);
	}
	
	/**
	 * Callbacks for the rate request; start and finish touch the progress dialog only while the
	 * activity is alive and not finishing.
	 */
	ShippingLabelRatesRequestHandler mRateRequestHandler = new ShippingLabelRatesRequestHandler(){

		@Override
		public void handleStart() {
			ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
			if(activity != null && !activity.isFinishing()){
				activity.showProgressDialog(null);
			}
		}

		@Override
		public void handleFinish() {
			ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
			if(activity != null && !activity.isFinishing()){
				activity.dismissProgressDialog();
			}
		}

		@Override
		public void handleSuccess(ShippingLabelRatesResult result) {
			ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
			if(activity != null && !activity.isFinishing()){
				activity.dismissProgressDialog();
				// The cash balance is in cents and may be null. Cash mode is on only when the
				// parcel's available balance comes out above zero and credit card was not picked.
				mCashBalance = result.getCashBalanceCents();
				mParcelInfo.setCashBalance(mCashBalance);
				// Example: with an available balance of 500 and no mode chosen yet (null), cash
				// mode is on; with the same balance after credit card was picked, it stays off.
				mParcelInfo.setCashBalanceMode(mParcelInfo.getAvailableCashBalance() > 0 && mCurrentPaymentMode != PaymentMethod.PAYMENT_METHOD_CREDIT_CARD);
				mRatesList = result.getRatesList();
				initViews();
			}	
		}

		@Override
		public void handleValidationFailure(ValidationError e) {
			GardetraUtils.showTitledMessage(getActivity(), e.getTitle(), e.getMessage());
		}

		@Override
		public void handleFailure(RequestError e) {
			GardetraUtils.showTitledMessage(getActivity(), e.getTitle(), e.getMessage());
		}
	};
	
	/**
	 * Builds HTML for the payment row: a bold cash-balance label followed by the balance in grey
	 * when the mode is cash and the balance is positive, otherwise a bold credit-or-debit label.
	 */
	public void initPaymentMethodView(PaymentMethod paymentMethod) {
		String balanceAvailableHtml = "";
		boolean canUseCashBalance = paymentMethod.equals(PaymentMethod.PAYMENT_METHOD_CASH_BALANCE) 
				&& mCashBalance != null 
				&& mCashBalance > 0;
	    if(canUseCashBalance) {
	        String creditSellingLabel = "<b>" + getString(R.string.credit_selling_balance) + "</b>";
	        String amountAvailablePreview = "(" + GardetraUtils.getCurrency() + 
	        GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mCashBalance != null ? mCashBalance : 0) + ")";
	        amountAvailablePreview = "<font color=#" + 
	        Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.lightgray) & 0x00ffffff)+ 
	        ">" + amountAvailablePreview + "</font>";
	    	balanceAvailableHtml = creditSellingLabel + " " + amountAvailablePreview;
	    }
	    else {
	    	balanceAvailableHtml = "<b>" + getString(R.string.credit_or_debit) + "</b>";
	    }
	    mPaymentMethodTypeTv.setText(Html.fromHtml(balanceAvailableHtml));
	}
				
		
	private void initViews(){
		// A "flat_regional" shape asks the user for a packaging type; every other shape asks for a
		// service type.
		int headerStringId = "flat_regional".equals(mParcelInfo.getShape()) ? R.string.select_packaging_type : R.string.select_service_type;
		mSelectRateTv.setText(getString(headerStringId));
		// With a null or empty list nothing below runs, so rows from an earlier load stay on
		// screen.
		if(mRatesList != null && mRatesList.size() > 0) {
			
			
			mCurrentPaymentMode = mParcelInfo.isCashBalanceMode()? PaymentMethod.PAYMENT_METHOD_CASH_BALANCE : PaymentMethod.PAYMENT_METHOD_CREDIT_CARD;
			if (GardetraUserManager.getInstance().getCurrentUserProfile().cashAvailable != null)
			    initPaymentMethodView(mCurrentPaymentMode);
			Resources resources = getResources();
			int rateViewHeight = resources.getDimensionPixelSize(R.dimen.shipping_rate_list_view_item_height);
			TextView rateNameCostTv = null;
			TextView rateInsuranceTv = null;
			TextView rateTrackingTv = null;
			TextView rateNameDescTv = null;
			View rateView = null;
			int numRates = mRatesList.size();
			// Each reload from onResume rebuilds the whole list, so old rows are removed first.
			mRatesContainter.removeAllViews();
			for(int i = 0; i < numRates; i++) {
				ShippingLabelRate rate = mRatesList.get(i);
				// A rate without a reference is shown as not available, uses the n_a layout and
				// gets no click listener.
				boolean hasRate = rate.getReference() != null;
				int shippingRateResourceId = hasRate ? R.layout.shipping_label_rate : R.layout.shipping_label_rate_n_a;
				rateView = mInflater.inflate(shippingRateResourceId, null);
				// Backgrounds follow list position; with three rates the rows get top, middle and
				// bottom, and a single rate gets only the top background.
				if(i == 0){
					rateView.setBackgroundResource(R.drawable.bg_list_top);
				}
				else if(i == numRates - 1) {
					rateView.setBackgroundResource(R.drawable.bg_list_bottom);
				}
				else {
					rateView.setBackgroundResource(R.drawable.bg_list_middle);
				}
				// The click listener reads the rate back from this tag.
				rateView.setTag(rate);
				rateView.setOnClickListener(hasRate ? mOnRateClickedListener : null);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				rateViewHeight);
				rateView.setPadding(
						getResources().getDimensionPixelSize(R.dimen.list_cell_padding_more),
						getResources().getDimensionPixelSize(R.dimen.list_cell_padding_more),
						getResources().getDimensionPixelSize(R.dimen.list_cell_padding_more),
						getResources().getDimensionPixelSize(R.dimen.list_cell_padding_more));
				mRatesContainter.addView(rateView, lp);
				// show rate info only if reference exists
				if(rate.getReference() != null) {
					Integer deliveryDays = rate.getEstDeliveryDays();
					String serviceTypeName = rate.getServiceType();
					// A null or zero day count is left out; 1 appends the singular day string and
					// 2 or more the plural, such as " (3 days)".
					if( (deliveryDays != null) && (deliveryDays != 0)) {
						serviceTypeName = rate.getServiceType() + " (" + deliveryDays + " " + getString((deliveryDays > 1)? R.string.days : R.string.day) + ")";
					}
					String rateNameCostText = serviceTypeName + ": " + GardetraUtils.moneyToNumberWithCurrencyString(rate.getPostageCost());
					rateNameCostTv = (TextView) rateView.findViewById(R.id.rate_name_cost);
					rateNameCostTv.setTypeface(null, Typeface.BOLD);
					rateNameCostTv.setText(rateNameCostText);
					rateInsuranceTv = (TextView) rateView.findViewById(R.id.rate_insurance);
					Money insuranceCost = rate.getInsuranceCost();
					String insuranceCostText = null;
					// The insurance line appears only for a non-null cost above zero; otherwise
					// the view is removed from the layout.
					if(insuranceCost != null && insuranceCost.getFractionalInt() > 0){
						insuranceCostText = getString(R.string.insurance) + ": " + GardetraUtils.moneyToNumberWithCurrencyString(insuranceCost);
						rateInsuranceTv.setText(insuranceCostText);
					}
					else {
						rateInsuranceTv.setVisibility(View.GONE);
					}
		
					rateTrackingTv = (TextView) rateView.findViewById(R.id.rate_tracking);
					String trackingInfoText = "";
					// Trackable rates get the orange colour; others keep the layout's default
					// colour.
					if(rate.isTrackable()) {
						trackingInfoText = getString(R.string.include_free_tracking);
						rateTrackingTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_orange));
					}
					else {
						trackingInfoText = getString(R.string.tracking_not_avail);
					}
					rateTrackingTv.setText(trackingInfoText);
				}
				else {
					rateNameDescTv = (TextView) rateView.findViewById(R.id.rate_name_desc);
					rateNameDescTv.setText(rate.getServiceType() + ": " + getString(R.string.not_avail));
				}
			}
		}
		
	}
	
	/**
	 * Copies the tapped rate into the parcel, with cash-balance mode taken from the current
	 * payment mode and the balance from the last answer.
	 */
	OnClickListener mOnRateClickedListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			ShippingLabelRate rate = (ShippingLabelRate) v.getTag();
			mParcelInfo.setReference(rate.getReference());
			mParcelInfo.setInsuredCostCents(rate.getInsuranceCost());
			mParcelInfo.setPostageCostCents(rate.getPostageCost());
			mParcelInfo.setIsTrackable(rate.isTrackable());
			mParcelInfo.setCashBalanceMode(mCurrentPaymentMode == PaymentMethod.PAYMENT_METHOD_CASH_BALANCE);
			mParcelInfo.setCashBalance(mCashBalance);
			mParcelInfo.setAppliedCash(rate.getAppliedCash());
			// Rates without tracking need confirmation; only the yes button continues, and no just
			// closes the dialog.
			if(!rate.isTrackable()) {
				String title = getString(R.string.buy_label_wo_tracking);
				String message = getString(R.string.are_you_sure_label_wo_tracking);
				String yesText = getString(R.string.yes);
				String noText = getString(R.string.no);
				GardetraUtils.showYesNoMessage(getActivity(), 
						title, 
						message, 
						yesText, 
						mDialogPosBtnListener, 
						noText, 
						null);
			}
			else {
				// flow continue to VestaActivity
				((ShippingLabelActivity)getActivity()).showVestaActivity(mParcelInfo);
			}
		}
	};
	
	/**
	 * The yes button sends the parcel, already filled in by the rate click, on to the next
	 * activity.
	 */
	DialogInterface.OnClickListener mDialogPosBtnListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((ShippingLabelActivity)getActivity()).showVestaActivity(mParcelInfo);
		}
	};
	
	/**
	 * Sets both the parcel flag and the current mode; the next handleSuccess still turns cash mode
	 * off when the available balance is not above zero.
	 */
	public void setPaymentMode(PaymentMethod paymentMode) {
		mParcelInfo.setCashBalanceMode(paymentMode == PaymentMethod.PAYMENT_METHOD_CASH_BALANCE);
		mCurrentPaymentMode = paymentMode;
	}
	/**
	 * The parcel is serialised to JSON so onCreate can rebuild it from the arguments.
	 */
	public static RateSelectionFragment newInstance(ParcelInfo info) {
		RateSelectionFragment f = new RateSelectionFragment();
		Bundle args = new Bundle();
		args.putString(RateSelectionFragment.KEY_PARCEL_INFO_INTENT, GardetraUtils.getJsonFromObject(info));
		f.setArguments(args);
		return f;
	}
}
