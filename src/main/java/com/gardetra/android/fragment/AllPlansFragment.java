/*
 * Shows every Plus plan as a tappable box, plus up to three FAQ slots, from JSON passed in the
 * fragment arguments. onCreate parses the plan details and the optional current subscription,
 * works out subscribe eligibility, and reads the best-value and popular plan ids. onCreateView
 * inflates the layout and binds its views. onActivityCreated then fills the plan boxes and the
 * FAQs. A tap on a plan goes to the host SubscriptionActivity when eligible; otherwise it shows a
 * message with the eligibility date.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.plusplan.AllPlusPlansDetails;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.PlusPlanFAQ;
import com.gardetra.api.model.plusplan.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the fragment for all Plus plans and their FAQs
 * 
 */
public class AllPlansFragment extends Fragment {

	public static final String TAG = AllPlansFragment.class.getSimpleName();

	protected LinearLayout mAllPlansListingPerksContainer;

	protected LinearLayout mPlanChangeTopContainer;

	protected LinearLayout mTopImageAndDescriptionContainer;

	protected LinearLayout mAllPlansDetailContainer;

	protected View mRootView;

	protected LinearLayout mFaqsContainer;

	/**
	 * Holds each inflated plan box in the same order as the plan list; it is appended to only in
	 * setPlanData.
	 */
	protected ArrayList<View> mPlanViewsList;

	protected TextView mFaqsHeaderTv;

	protected TextView mPlanChangeDescTv;

	protected TextView mPlanChangeHeaderTv;

	/**
	 * Compared with each plan's id in setPlanData to decide which box gets the "best value" label.
	 */
	protected int mBestValuePlanId;

	protected int mPopularPlanId;

	/**
	 * Computed once in onCreate; the click listener checks it on every tap.
	 */
	protected boolean mIsEligibleToSubscribe;

	protected AllPlusPlansDetails mAllPlansDetails;

	/**
	 * Null when the details carry no eligibility date, in which case onCreate treats the user as
	 * eligible.
	 */
	protected String mEligibilityDate;

	protected Subscription mSubscription;

	/**
	 * Set true only when the subscription JSON parses to a non-null object.
	 */
	protected boolean mHasMemberShip;

	/**
	 * True when the current user profile has a non-null mainAvailable; it switches several strings
	 * to their ink wording.
	 */
	protected boolean isInk;

	/**
	 * One listener is shared by all plan boxes; the tapped view carries its PlusPlanDetails as its
	 * tag. The cast requires the host activity to be a SubscriptionActivity.
	 */
	private View.OnClickListener mOnPlanClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mIsEligibleToSubscribe) {
				((SubscriptionActivity) getActivity()).getNewPurchasePlanData(v);
			} else {
				// Only reached when mIsEligibleToSubscribe is false, which onCreate sets only
				// after finding a non-null eligibility date, so the message always has a date to
				// format.
				showUnableToChangePlanMessage();
			}
		}
	};

	private TextView mMonthlyBonusTv;

	private TextView mChoosePlanHeaderTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments come from newInstance and must hold the plans JSON under
		// KEY_ALL_PLANS_INTENT; the subscription key may be missing.
		Bundle mArguments = getArguments();
		mAllPlansDetails = (AllPlusPlansDetails) GardetraUtils.getObjectFromJson(mArguments.getString("KEY_ALL_PLANS_INTENT"), AllPlusPlansDetails.class);
		mSubscription = (Subscription) GardetraUtils.getObjectFromJson(mArguments.getString("KEY_SUBSCRIPTION_INTENT"), Subscription.class);
		if (mSubscription != null) {
			mHasMemberShip = true;
		}
		// The plans JSON must produce a non-null object with plan labels, since it is dereferenced
		// here and below without checks.
		mEligibilityDate = mAllPlansDetails.getEligibilityDate();
		if (mEligibilityDate == null) {
			mIsEligibleToSubscribe = true;
		} else {
			mIsEligibleToSubscribe = GardetraUtils.isDateEligible(mEligibilityDate);
		}
		mPlanViewsList = new ArrayList<View>();
		mBestValuePlanId = mAllPlansDetails.getPlanLabels().getBestValueId();
		mPopularPlanId = mAllPlansDetails.getPlanLabels().getPopularId();
		isInk = GardetraUserManager.getInstance().getCurrentUserProfile().mainAvailable == null ? false : true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mRootView = inflater.inflate(R.layout.fragment_all_plans, container, false);

		mMonthlyBonusTv = (TextView) mRootView.findViewById(R.id.all_plans_monthly_bonus);
		// For non-ink users the bonus text set in the layout is left unchanged.
		if (isInk) {
			mMonthlyBonusTv.setText(getString(R.string.all_plans_monthly_bonus_ink));
		}
		mChoosePlanHeaderTv = (TextView) mRootView.findViewById(R.id.choose_plan_header);
		mChoosePlanHeaderTv.setText(getString(R.string.choose_plan));
		mFaqsHeaderTv = (TextView) mRootView.findViewById(R.id.faqs_header);
		mFaqsHeaderTv.setText(getString(R.string.faqs));
		mPlanChangeHeaderTv = (TextView) mRootView.findViewById(R.id.plan_change_header);
		mPlanChangeDescTv = (TextView) mRootView.findViewById(R.id.plan_change_text);
		mFaqsContainer = (LinearLayout) mRootView.findViewById(R.id.faqs_container);
		mTopImageAndDescriptionContainer = (LinearLayout) mRootView.findViewById(R.id.all_plans_top_image_and_description);
		mPlanChangeTopContainer = (LinearLayout) mRootView.findViewById(R.id.plan_change_top_container);
		mAllPlansDetailContainer = (LinearLayout) mRootView.findViewById(R.id.all_plans_full_detail_container);
		mAllPlansListingPerksContainer = (LinearLayout) mRootView.findViewById(R.id.all_plans_listing_perks_container);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both fill methods need the views bound in onCreateView and the activity for the
		// inflater, so they run here rather than in onCreate.
		super.onActivityCreated(savedInstanceState);
		setPlanData();
		setFaqData();
		mPlanChangeTopContainer.setVisibility(View.GONE);
	}

	/**
	 * Fills the fixed FAQ slots faq_one to faq_three in list order; nothing happens when the list
	 * is null or empty.
	 */
	protected void setFaqData() {
		// Set the questions and answers
		List<PlusPlanFAQ> mFaqList = null;
		if (mAllPlansDetails != null) {
			mFaqList = mAllPlansDetails.getFAQList();
		}
		if (mFaqList != null && mFaqList.size() > 0) {
			// Beyond the third FAQ, the last FAQ view is reused
			View faqParentChild = null;
			for (int i = 0; i < mFaqList.size(); i++) {
				PlusPlanFAQ currentFaq = mFaqList.get(i);

				// Indexes 3 and above match no case, so faqParentChild still points at faq_three;
				// with four FAQs, faq_three ends up showing the fourth.
				switch (i) {
				case 0:
					faqParentChild = mRootView.findViewById(R.id.faq_one);
					// Only the first FAQ slot gets the extra padding, on all four sides.
					int padding = getResources().getDimensionPixelSize(R.dimen.tripple_text_padding);
					faqParentChild.setPadding(padding, padding, padding, padding);
					break;
				case 1:
					faqParentChild = mRootView.findViewById(R.id.faq_two);
					break;
				case 2:
					faqParentChild = mRootView.findViewById(R.id.faq_three);
					break;
				}
				// Each slot holds its own question and answer children with the same ids, so the
				// lookup is scoped to the slot view.
				TextView questionText = (TextView) faqParentChild.findViewById(R.id.question);
				questionText.setText(currentFaq.getQuestion());

				TextView answerText = (TextView) faqParentChild.findViewById(R.id.answer);
				answerText.setText(currentFaq.getAnswer());
			}
		}

	}

	/**
	 * Makes the plan_label text visible. If one plan is both best value and most popular, the
	 * second call overwrites the first, so "most popular" is shown.
	 */
	protected void setPlanLabel(View v, String label, int color) {
		TextView planLabelTv = (TextView) v.findViewById(R.id.plan_label);
		planLabelTv.setVisibility(View.VISIBLE);
		planLabelTv.setText(label);
		planLabelTv.setTextColor(color);
	}

	protected void showUnableToChangePlanMessage() {
		String formattedEligibleDate = GardetraUtils.formatDate(mEligibilityDate, true);
		GardetraUtils.showTitledMessage(getActivity(), getString(R.string.unable_to_join), getString(R.string.unable_to_join_reason) + " " + formattedEligibleDate + ".");
	}

	/**
	 * For each plan it inflates a box, tags it, wires the click listener and adds it with a bottom
	 * margin. It fills in the cost, monthly bonus, purchase and offer text, and tracks the highest
	 * monthly bonus for the "up to N% bonus" headline written after the loop.
	 */
	protected void setPlanData() {

		List<PlusPlanDetails> mPlanList = null;
		if (mAllPlansDetails != null) {
			mPlanList = mAllPlansDetails.getPlansList();
		}
		if (mPlanList != null && mPlanList.size() > 0) {
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Float.MIN_VALUE is the smallest positive float, not the most negative, so any
			// positive bonus replaces it. If no plan has a bonus, the headline shows this starting
			// value times 100.
			Float highestBonusPercentage = Float.MIN_VALUE;
			for (int i = 0; i < mPlanList.size(); i++) {
				PlusPlanDetails currentPlan = mPlanList.get(i);
				String imageUrl = mPlanList.get(i).getImageUrl();
				// Add one plan description box in the bottom.
				View currentPlanView = mInflater.inflate(R.layout.plan_description_bottom_in_box, null);
				// The tag is how the shared click listener learns which plan was tapped.
				currentPlanView.setTag(currentPlan);
				currentPlanView.setOnClickListener(mOnPlanClickedListener);
				// Add the current plan view
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				mLayoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tripple_margin));
				mAllPlansDetailContainer.addView(currentPlanView, mLayoutParams);
				mPlanViewsList.add(currentPlanView);

				// Set Plan Label
				if (currentPlan.getId() == mBestValuePlanId) {
					setPlanLabel(currentPlanView, getString(R.string.best_value), getResources().getColor(R.color.light_orange));
				}
				// Checked independently of the best-value test, so both labels may be applied to
				// one box.
				if (currentPlan.getId() == mPopularPlanId) {
					setPlanLabel(currentPlanView, getString(R.string.most_popular), getResources().getColor(R.color.bright_blue));
				}

				// set the name and price description for the plan
				String costText = GardetraUtils.getCurrency()
						+ GardetraUtils.convertCentsToDollarsNoDecimal(currentPlan.getCostCents());
				String planCostAndPrice = "";

				// set plan image
				setPlanImage(imageUrl, currentPlanView);
				// set cost to the  price of the plan
				planCostAndPrice = currentPlan.getPlanName().toUpperCase() + " - " + costText + "/" + getString(R.string.month);
				// The cost line is the upper-cased plan name, a dash, the currency plus the
				// converted cents, and "/" with the month string.
				TextView planCostTv = (TextView) currentPlanView.findViewById(R.id.plan_cost);
				planCostTv.setText(planCostAndPrice);

				String benefitsText = "";
				// set the monthly reward description --> Total_Cost + (X gardetra
				// Credits for Yk Monthly)
				Float subscriptionBonusRewardPercentage = currentPlan.getSubscriptionBonusPercentage();
				// A missing bonus counts as zero for display and never takes part in the
				// highest-bonus tracking.
				if (subscriptionBonusRewardPercentage == null) {
					subscriptionBonusRewardPercentage = 0f;
				} else {
					if (subscriptionBonusRewardPercentage > highestBonusPercentage) {
						highestBonusPercentage = subscriptionBonusRewardPercentage;
					}
				}
				// The bonus is stored as a fraction and shown as a percentage; for example, 0.05
				// becomes about 5 before trailing zeros are trimmed.
				String numOfCreditsText = "" + GardetraUtils.convertFloatToStringNoTrailingZero(subscriptionBonusRewardPercentage * 100);
				TextView monthlyBenefitTvCost = (TextView) currentPlanView.findViewById(R.id.monthly_benefit);
				// The deposit wording depends on whether a subscription exists, choosing the
				// plan-change variant for current members.
				if (subscriptionBonusRewardPercentage > 0) {
					String todayDepositText = getString(mSubscription == null ? R.string.plan_bonus_deposit_today : R.string.plan_bonus_deposit_today_plan_change);
					String monthlyBenefitText;
					if (isInk) {
						benefitsText = costText + " " + String.format(getString(R.string.plan_ink), numOfCreditsText) + todayDepositText;
						// Two-line text such as cost, " + 5%", a newline, then the ink suffix.
						monthlyBenefitText = costText + " + " + numOfCreditsText + "%\n" + getString(R.string.in_xnk);
					} else {
						benefitsText = costText + " " + String.format(getString(R.string.plan_credits), numOfCreditsText) + todayDepositText;
						monthlyBenefitText = costText + " + " + numOfCreditsText + "%\n" + getString(R.string.monthly);
					}
					monthlyBenefitTvCost.setText(monthlyBenefitText);
				} else {
					// With no bonus, formatPlanBenefitView receives a null percentage and only the
					// period suffix.
					String todayDepositText = getString(mSubscription == null ? R.string.plan_bonus_deposit_today_no_bonus
							: R.string.plan_bonus_deposit_today_plan_change_no_bonus);
					benefitsText = costText + " " + todayDepositText;
					if (isInk) {
						GardetraUtils.formatPlanBenefitView(monthlyBenefitTvCost, null, getString(R.string.in_xnk));
					} else {
						GardetraUtils.formatPlanBenefitView(monthlyBenefitTvCost, null, getString(R.string.monthly));
					}
				}
				TextView totalBenefitTv = (TextView) currentPlanView.findViewById(R.id.total_cost_bonus);
				// Set for every plan, whether or not it has a bonus.
				totalBenefitTv.setText(benefitsText);
				
				// Get how much percentage bonus for every site buy
				Float bonusAchievedOnGardetraBuyPercentage = currentPlan.getPurchaseBonusPercentage();
				TextView creditBenefitTv = (TextView) currentPlanView.findViewById(R.id.credit_buy_benefit);
				if (isInk) {
					GardetraUtils.formatPlanBenefitView(creditBenefitTv, bonusAchievedOnGardetraBuyPercentage, getString(R.string.on_reload));
				} else {
					GardetraUtils.formatPlanBenefitView(creditBenefitTv, bonusAchievedOnGardetraBuyPercentage, getString(R.string.on_credit_buy));
				}
				// bonus offers buy percentage
				Float bonusAchievedOnOffersBuyPercentage = currentPlan.getOfferBonusPercentage();
				// Unlike the credit-buy line, the offers label is the same for ink and non-ink
				// users.
				TextView offersTv = (TextView) currentPlanView.findViewById(R.id.offer_benefit);
				GardetraUtils.formatPlanBenefitView(offersTv, bonusAchievedOnOffersBuyPercentage, getString(R.string.on_offers));
			}

			((TextView) mRootView.findViewById(R.id.all_plans_monthly_credit)).setText(isInk ? getString(R.string.monthly_ink_up_to)
					+ " " + GardetraUtils.convertFloatToStringNoTrailingZero(highestBonusPercentage * 100) + "% "
					+ getString(R.string.lower_case_bonus) + "!"
					: getString(R.string.monthly_credit_up_to) + " "
							+ GardetraUtils.convertFloatToStringNoTrailingZero(highestBonusPercentage * 100) + "% "
							+ getString(R.string.lower_case_bonus) + "!");
		}
	}

	protected void setPlanImage(String originalImageFullPath, View mPlanImageWrapper) {
		int planImageLayoutHeight = getResources().getInteger(R.integer.plan_cost_image_layout_height);
		// Width reads the same height resource, so the requested image is square.
		int planImageLayoutWidth = getResources().getInteger(R.integer.plan_cost_image_layout_height);
		String planImageUrl = GardetraUtils.buildResizableImageUrl(getActivity(), originalImageFullPath, planImageLayoutWidth,
				planImageLayoutHeight, "s", null);
		// The same integer is used as both display width and height for the loader.
		int planImageWidth = getResources().getInteger(R.integer.plan_cost_image_layout_height);
		ImageView planTierIv = (ImageView) mPlanImageWrapper.findViewById(R.id.plan_image);
		// The check-mark drawable is passed to the loader together with the resized URL and the
		// target image view.
		GardetraApplication.getImageLoader().DisplayImage(planImageUrl, planTierIv, R.drawable.gardetra_plus_check_mark, null,
				planImageWidth, planImageWidth);
	}

	/**
	 * The bundle should hold the plans JSON, and optionally the subscription JSON, under the keys
	 * that onCreate reads.
	 */
	public static AllPlansFragment newInstance(Bundle args) {
		AllPlansFragment allPlansFragment = new AllPlansFragment();
		// Arguments set here are what getArguments returns in onCreate, including after the
		// framework recreates the fragment.
		allPlansFragment.setArguments(args);
		return allPlansFragment;
	}
}
