/*
 * Renders the checkout screen for a plus plan and routes the checkout button to
 * SubscriptionActivity. Plan details and the purchase result arrive as JSON strings in the
 * arguments and are parsed in onCreate. onCreateView then inflates the layout, finds each view and
 * attaches listeners. onActivityCreated fills in the image, header, benefit lines and benefit box,
 * and for a new purchase it also fills the renewal and deposit breakdown. Whether the current user
 * profile has mainAvailable set switches the text between ink and credit wording. Subclasses reach
 * the views through protected fields and override setupListeners and the fill-in steps.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;

public class PlanCheckoutFragment extends Fragment {
	public static final String TAG = PlanCheckoutFragment.class.getSimpleName();
	
	/**
	 * Set in onCreateView; setCheckMarkBenefitsDescription and subclasses look up further views
	 * through it.
	 */
	protected View mRootView;
	
	protected TextView mPlanNameTv;
	protected TextView mPlanCostTv;
	protected TextView mBonusTv;
	protected TextView mPurchaseTv;
	protected TextView mOfferTv;
	protected TextView mUpDowngradeTv;
	
	/**
	 * The mNewPlan fields belong to the new-purchase container and are only filled by
	 * setRenewalDateDescription.
	 */
	protected TextView mNewPlanRenewalDescTv;
	protected TextView mNewPlanDepostiDescTv;
	protected TextView mNewPlanCreditTv;
	protected TextView mNewPlanCreditAmountTv;
	protected TextView mNewPlanBonusTv;
	protected TextView mNewPlanBonusAmountTv;
	protected TextView mNewPlanDepositTodayTv;
	protected TextView mNewPlanDepsositTodayAmountTv;
	
	protected ImageView mPlanImage;
	
	protected Button mCheckoutBtn;
	
	protected LinearLayout mPlanChangeDescContainer;
	
	protected LinearLayout mNewPlanInfoContainer;
	
	/**
	 * Every fill-in method dereferences this, so plan details must be in the arguments.
	 */
	protected PlusPlanDetails mPlanDetails;
	/**
	 * Only read on the new-purchase path, by setRenewalDateDescription.
	 */
	protected PlanPurchaseResult mPlanPurchaseResult;
	/**
	 * True when the current profile's mainAvailable is non-null; it selects the ink text variants
	 * throughout.
	 */
	protected boolean mIsInk;
	
	/**
	 * A missing key reads as false, so the screen defaults to the plan-change layout.
	 */
	protected boolean mIsNewPurchase;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		// Both objects travel as JSON strings and are rebuilt here, so callers must put them in
		// the arguments before the fragment is created.
		mPlanPurchaseResult = (PlanPurchaseResult) GardetraUtils.getObjectFromJson(args.getString("KEY_PLAN_PURCHASE_RESULT_INTENT", ""), PlanPurchaseResult.class);
		mPlanDetails = (PlusPlanDetails) GardetraUtils.getObjectFromJson(args.getString("KEY_PLAN_DETAILS_INTENT", ""), PlusPlanDetails.class);
		mIsNewPurchase = args.getBoolean("KEY_IS_NEW_PURCHASE_INTENT");
		
		// Requires a current user profile to exist when the fragment is created.
		mIsInk = GardetraUserManager.getInstance().getCurrentUserProfile().mainAvailable != null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_plan_checkout, container, false);
		
		mPlanNameTv = (TextView)mRootView.findViewById(R.id.purchase_plan_name);
		mPlanCostTv = (TextView)mRootView.findViewById(R.id.purchase_plan_cost);
		mBonusTv = (TextView)mRootView.findViewById(R.id.new_plan_bonus_check);
		mPurchaseTv = (TextView)mRootView.findViewById(R.id.new_plan_purchase_check);
		mOfferTv = (TextView)mRootView.findViewById(R.id.new_plan_offer_check);
		
		mPlanChangeDescContainer = (LinearLayout) mRootView.findViewById(R.id.membership_change_description_container);
		mUpDowngradeTv = (TextView) mRootView.findViewById(R.id.upgrade_downgrade_membership);
		
		// FOR NEW SIGNUP ONLY
		mNewPlanInfoContainer = (LinearLayout) mRootView.findViewById(R.id.new_plan_purchase_containter);
		
		// A new purchase hides the change title and description; a change hides the signup
		// breakdown. onActivityCreated sets the container's visibility again.
		if (mIsNewPurchase) {
			mUpDowngradeTv.setVisibility(View.GONE);
			mPlanChangeDescContainer.setVisibility(View.GONE);
		} else {
			mNewPlanInfoContainer.setVisibility(View.GONE);
		}
		
		mNewPlanRenewalDescTv = (TextView)mRootView.findViewById(R.id.new_plan_renewal_description);
		mNewPlanDepostiDescTv = (TextView)mRootView.findViewById(R.id.new_plan_deposit_description);
		mNewPlanCreditTv = (TextView)mRootView.findViewById(R.id.new_plan_credit);
		mNewPlanCreditAmountTv = (TextView)mRootView.findViewById(R.id.new_plan_credit_amount);
		mNewPlanBonusTv = (TextView)mRootView.findViewById(R.id.new_plan_bonus);
		mNewPlanBonusAmountTv = (TextView)mRootView.findViewById(R.id.new_plan_bonus_amount);
		mNewPlanDepositTodayTv = (TextView)mRootView.findViewById(R.id.deposit_today);
		mNewPlanDepsositTodayAmountTv = (TextView)mRootView.findViewById(R.id.deposit_today_amount);
		
		mCheckoutBtn = (Button)mRootView.findViewById(R.id.checkout_button);
		
		mPlanImage = (ImageView)mRootView.findViewById(R.id.purchase_plan_image);
		
		// Runs only after mCheckoutBtn is found; at this point only the fields from onCreate are
		// populated, which matters for overrides.
		setupListeners();

		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setPlanImage();
		setHeaderTexts();
		setCheckMarkBenefitsDescription();
		
		setInBoxBenefitsDescription();
		
		// setRenewalDateDescription reads mPlanPurchaseResult, so it only runs when this is a new
		// purchase.
		if (mIsNewPurchase) {
			setRenewalDateDescription();
			mNewPlanInfoContainer.setVisibility(View.VISIBLE);
		} else {
			mNewPlanInfoContainer.setVisibility(View.GONE);
		}
	}
	
	protected void setupListeners() {
		mCheckoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubscriptionActivity activity = (SubscriptionActivity)getActivity();
				activity.checkoutWithVesta();
			}
		});
	}
	
	/**
	 * Builds the renewal line by putting the day number joined with the suffix from
	 * getDayOfMonthSuffix into new_plan_renewal_notice, then appending the first renewal date. The
	 * formatted date, with a full stop added, replaces the raw date string.
	 */
	protected void setRenewalDateDescription() {
		String renewalDescription = "";
		int dateOfMonth = mPlanPurchaseResult.getDayOfMonth();
		String suffix = GardetraUtils.getDayOfMonthSuffix(dateOfMonth);
		renewalDescription = String.format(getResources().getString(R.string.new_plan_renewal_notice), dateOfMonth + suffix) + " ";
		
		String dateStr = mPlanPurchaseResult.getFirstRenewalDate();
		String date = GardetraUtils.formatDate(mPlanPurchaseResult.getFirstRenewalDate(), true) + ".";
		if (date != null) {
			dateStr = date;
		}
		
		renewalDescription += dateStr;
		
		mNewPlanRenewalDescTv.setText(renewalDescription);
		
		if (mIsInk) {
			mNewPlanDepostiDescTv.setText(getResources().getString(R.string.monthly_ink_deposit_summary));
		} else {
			mNewPlanDepostiDescTv.setText(getResources().getString(R.string.monthly_deposit_summary));
		}
		
		// The credit label is the monthly cost followed by the ink or credits word and a colon.
		String monthlyCost = getMonthlyCost();
		String monthlyCostTv;
		
		if (mIsInk) {
			monthlyCostTv = monthlyCost + " " + getResources().getString(R.string.in_xnk) + ":";
		} else {
			monthlyCostTv = monthlyCost + " " + getResources().getString(R.string.in_credits_cap) + ":";
		}
		
		mNewPlanCreditTv.setText(monthlyCostTv);
		mNewPlanCreditAmountTv.setText("" + GardetraUtils.moneyToNumberWithCurrencyString(mPlanPurchaseResult.getBaseCredits()));
		// Percentages are stored as fractions and multiplied by 100, so 0.25 becomes 25 before
		// formatting. With no subscription bonus the label keeps its layout text, but the amount
		// is still set.
		if (mPlanDetails.getSubscriptionBonusPercentage() != null) {
			mNewPlanBonusTv.setText("+" + GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getSubscriptionBonusPercentage()*100) + "%  " 
											+ getString(R.string.bonus_cap_first) + ":");
		}
		mNewPlanBonusAmountTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(mPlanPurchaseResult.getBonusCredits()));
		mNewPlanDepositTodayTv.setText(getResources().getString(R.string.deposited_today));
		// Deposited today is the base credits plus the bonus credits
		Money today = new Money(mPlanPurchaseResult.getBaseCredits().getFractional().add(mPlanPurchaseResult.getBonusCredits().getFractional()), mPlanPurchaseResult.getBaseCredits().getCurrency());
		mNewPlanDepsositTodayAmountTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(today));
		
	}
	
	/**
	 * Currency symbol followed by the plan cost from convertCentsToDollarsNoDecimal; used for the
	 * credit label.
	 */
	protected String getMonthlyCost() {
		return GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents());
	}
	
	/**
	 * Each of the three benefit lines is shown only when its percentage is non-null; otherwise its
	 * container is hidden. Only the subscription and purchase lines have ink variants.
	 */
	protected void setCheckMarkBenefitsDescription() {
		if(mPlanDetails.getSubscriptionBonusPercentage() != null){
			String subscriptionBonusStr;
			if (mIsInk) {
				subscriptionBonusStr = GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents()) + " + " +
										GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getSubscriptionBonusPercentage()*100) 
										+ "% " + getString(R.string.plan_ink_no_bonus);
			} else {
				subscriptionBonusStr = GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents()) + " " 
										+ getString(R.string.in_credits) + " + "
										+ GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getSubscriptionBonusPercentage()*100) + 
										"% " + getString(R.string.bonus_every_month);
			}
			
			mBonusTv.setText(subscriptionBonusStr);
		}
		else{
			// Looked up through mRootView, so this must run after onCreateView.
			mRootView.findViewById(R.id.plan_subscription_container).setVisibility(View.GONE);
		}
		
		if(mPlanDetails.getPurchaseBonusPercentage() != null){
			String purchaseBonusStr;
			if (mIsInk) {
				purchaseBonusStr = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getPurchaseBonusPercentage()*100) + "% " + getString(R.string.bonus_ink_all_purchases);
			} else {
				purchaseBonusStr = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getPurchaseBonusPercentage()*100) + "% " + getString(R.string.bonus_credits_all_purchases);
			}
			
			mPurchaseTv.setText(purchaseBonusStr);
		}
		else{
			mRootView.findViewById(R.id.plan_purchase_container).setVisibility(View.GONE);
		}
		
		if(mPlanDetails.getOfferBonusPercentage() != null) {
			String offerBonusStr = GardetraUtils.convertFloatToStringNoTrailingZero(mPlanDetails.getOfferBonusPercentage()*100) + "% " + getString(R.string.bonus_credits_all_offers);
			mOfferTv.setText(offerBonusStr);
		}
		else{
			// The offer line uses credit wording even for ink users.
			mRootView.findViewById(R.id.plan_offer_container).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The activity fills the in-box benefit layout from the plan details; the cast assumes a
	 * SubscriptionActivity host.
	 */
	protected void setInBoxBenefitsDescription() {
		LinearLayout container = (LinearLayout) mRootView.findViewById(R.id.in_box_details_layout);
		
		((SubscriptionActivity)getActivity()).initPlanBenefitView(mPlanDetails, container);
	}
	
	protected void setHeaderTexts() {
		// The plan name is upper-cased, so a null name would throw here.
		String purchasePlanNameStr = getResources().getString(R.string.gardetra_plus) + " - " + mPlanDetails.getPlanName().toUpperCase();
		mPlanNameTv.setText(purchasePlanNameStr);
		String planCostString = GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents()) + "/" + getResources().getString(R.string.month);
		mPlanCostTv.setText(planCostString);
	}
	
	/**
	 * Width and height both come from the same integer resource, so the requested image is square.
	 */
	protected void setPlanImage(){
		final int width = getResources().getInteger(R.integer.new_purchase_plan_image_size);
		final int height = getResources().getInteger(R.integer.new_purchase_plan_image_size);		
		final String scale = "s";
		final String resizeParams = null;
		
		// The url gotten from the plan details object
		String urlName = mPlanDetails.getImageUrl();
				
		// Url built up to give the image as the wanted width and height
		final String urlToLoad = GardetraUtils.buildResizableImageUrl(getActivity(), urlName, width, height, scale, resizeParams);
		// A null resize URL is recorded as a non-fatal exception, and the plan's original image
		// URL is loaded instead.
		if (urlToLoad == null) {
			Exception e = new NullPointerException(TAG + ": url To Load is null");
			FirebaseCrashlytics.getInstance().recordException(e);
		} else {
			urlName = urlToLoad;
		}
		
		int imageSize = getResources().getInteger(R.integer.new_purchase_plan_image_size);
		// The check-mark drawable is passed alongside the URL, with the same square size used for
		// the request.
		GardetraApplication.getImageLoader().DisplayImage(urlName, mPlanImage, R.drawable.gardetra_plus_check_mark, null, imageSize, imageSize);
	}
	
	/**
	 * Attaches the caller's extras as arguments; onCreate expects the JSON strings and flags in
	 * them.
	 */
	public static PlanCheckoutFragment newInstance(Bundle extras) {
		PlanCheckoutFragment fragment = new PlanCheckoutFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
}
