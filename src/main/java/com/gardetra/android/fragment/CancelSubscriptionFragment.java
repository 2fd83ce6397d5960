/*
 * Shows the benefits of the user's current plus plan and lets the user cancel that membership
 * after a yes/no confirmation. onCreate rebuilds the Subscription from a JSON argument and takes
 * its current plan. onCreateView loads the plan image and fills in or hides each benefit row.
 * Pressing cancel opens the dialog, and its positive button shows a progress dialog and calls the
 * cancel endpoint with the subscription's cancellation reference. The response handler reports
 * results to the hosting SubscriptionActivity, or shows the server's error title and message.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;

/**
 * Must be hosted by a SubscriptionActivity, because both the listener and the handler cast
 * getActivity() to it.
 */
public class CancelSubscriptionFragment extends Fragment {
	/**
	 * Class Attributes
	 */
	public static final String TAG = CancelSubscriptionFragment.class.getSimpleName();
	
	/**
	 * Member Attributes
	 */
	private PlusPlanDetails mPlanDetails;
	private Subscription mSubscription;
	
	/**
	 * UI Components
	 */
	private View mRootView;
	private Button mCancelBtn;
	private ImageView mPlanImage;
	private TextView mBonusTv;
	private TextView mPurchaseTv;
	private TextView mOfferTv;
	
	/**
	 * Listeners and Handlers
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		// Runs only on "yes"; "no" has a null listener and leaves the screen unchanged.
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt) {
			((SubscriptionActivity) getActivity()).showProgressDialog(getString(R.string.canceling_membership));
			GardetraRestClient.cancelPlusMembership(mCancelMembershipHandler,mSubscription.getCancellationRef());
		}
	};
	/**
	 * A validation failure also pops the back stack before showing the message, while a plain
	 * failure only shows the message. handleFinish closes the progress dialog opened by the
	 * positive listener.
	 */
	GardetraRestClient.CancelMembershipHandler mCancelMembershipHandler = new GardetraRestClient.CancelMembershipHandler() {
		@Override
		public void handleValidationFailure(ValidationError error) {
			((SubscriptionActivity) getActivity()).popBackStack();
			GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
		}
		
		@Override
		public void handleFinish() {
			((SubscriptionActivity) getActivity()).dismissProgressDialog();
			
		}
		
		@Override
		public void handleFailure(RequestError error) {
			GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
		}
		
		@Override
		public void handleSuccess(int statusCode, String responseString) {
			((SubscriptionActivity) getActivity()).handleMemberShipCancellation();
		}
	};
	
	/**
	 * LifeCycle Functions
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bData = getArguments();
		// The argument is a JSON string under "KEY_SUBSCRIPTION_INTENT"; every later step reads
		// the current plan taken from it here.
		mSubscription = (Subscription) GardetraUtils.getObjectFromJson(bData.getString("KEY_SUBSCRIPTION_INTENT"), Subscription.class);
		mPlanDetails = mSubscription.getCurrentPlan();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The click listener opens the confirmation dialog, so no request is sent without a "yes".
		mRootView = inflater.inflate(R.layout.fragment_cancel_membership, container, false); 
		mCancelBtn = (Button) mRootView.findViewById(R.id.cancel_membership_button);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmationDialog();
			}
		});
		mPlanImage = (ImageView) mRootView.findViewById(R.id.cancel_plan_image);
		mBonusTv = (TextView) mRootView.findViewById(R.id.new_plan_bonus_check);
		mPurchaseTv = (TextView) mRootView.findViewById(R.id.new_plan_purchase_check);
		mOfferTv = (TextView) mRootView.findViewById(R.id.new_plan_offer_check);
		
		setPlanImage();
		setCheckMarkBenefitsDescription();
		return mRootView;
		}
	
	/**
	 * Helper Functions
	 */
	private void showConfirmationDialog(){
		// Yes and no buttons use string resources; only yes carries a listener.
		GardetraUtils.showYesNoMessage(getActivity(), getString(R.string.confirm),getString(R.string.canceling_sure), getString(R.string.yes), positiveListener, getString(R.string.no), null);
	}
	
	/**
	 * Each of the three rows is filled when its percentage is present, or has its container hidden
	 * when it is null. Percentages are fractions scaled by 100, so 0.25 shows as "25%". The
	 * subscription and purchase rows pick XNK or credit wording from the deposit's base credits,
	 * and the offer row always uses credit wording.
	 */
	protected void setCheckMarkBenefitsDescription(){
		// set subscription bonus description
		if (mPlanDetails.getSubscriptionBonusPercentage() != null) {
			String subscriptionBonusDescription;
			if (mSubscription.getCreditDeposit().getBaseCredits().isXNK()){
				// Joins the currency symbol, the plan cost converted from cents with no decimals,
				// the XNK label and the monthly bonus percentage.
				subscriptionBonusDescription = GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents()) + " " + getString(R.string.in_xnk)
						+ " + " + GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getSubscriptionBonusPercentage() * 100) + "% " + getString(R.string.bonus_every_month);
				
			}else{
				subscriptionBonusDescription = GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents()) + " " + getString(R.string.in_credits)
						+ " + " + GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getSubscriptionBonusPercentage()  * 100) + "% " + getString(R.string.bonus_every_month);	
			}
			mBonusTv.setText(subscriptionBonusDescription);
		} else {
			mRootView.findViewById(R.id.plan_subscription_container).setVisibility(View.GONE);
		}

		// set purchase bonus description
		if (mPlanDetails.getPurchaseBonusPercentage() != null) {
			String purchaseBonusDescription;
			if (mSubscription.getCreditDeposit().getBaseCredits().isXNK()){
				purchaseBonusDescription = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getPurchaseBonusPercentage() * 100) + "% " + getString(R.string.bonus_ink_all_purchases);
			}else{
				purchaseBonusDescription = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getPurchaseBonusPercentage() * 100) + "% " + getString(R.string.bonus_credits_all_purchases);
			}
			mPurchaseTv.setText(purchaseBonusDescription);
		} else {
			mRootView.findViewById(R.id.plan_purchase_container).setVisibility(View.GONE);
		}
		
		// set offer incentive description
		if (mPlanDetails.getOfferBonusPercentage() != null) {
			String offerIncentiveDescription = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getOfferBonusPercentage() * 100) + "% " + getString(R.string.bonus_credits_all_offers);
			mOfferTv.setText(offerIncentiveDescription);
		} else {
			mRootView.findViewById(R.id.plan_offer_container).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requests a square image sized by one integer resource, passing "s" and no extra option to
	 * the URL builder. The check-mark drawable is the placeholder while it loads.
	 */
	protected void setPlanImage() {
		int imageWidth = getResources().getInteger(R.integer.new_purchase_plan_image_size);
		int imageHeight = getResources().getInteger(R.integer.new_purchase_plan_image_size);
		String imageUrl = mPlanDetails.getImageUrl();
		imageUrl = GardetraUtils.buildResizableImageUrl(getActivity(), imageUrl, imageWidth, imageHeight, "s", null);
		int dimension = getResources().getInteger(R.integer.new_purchase_plan_image_size);
		GardetraApplication.getImageLoader().DisplayImage(imageUrl, mPlanImage, R.drawable.gardetra_plus_check_mark, null, dimension, dimension);
	}
		
	/**
	 * Factory New Instance Method
	 */
	
	public static CancelSubscriptionFragment newInstance(Bundle bundle) {
        // The bundle must hold the subscription JSON under "KEY_SUBSCRIPTION_INTENT", or onCreate
        // cannot build the subscription.
        CancelSubscriptionFragment f = new CancelSubscriptionFragment();
        f.setArguments(bundle);
        return f;
    }
}
