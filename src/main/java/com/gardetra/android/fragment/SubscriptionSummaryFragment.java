/*
 * Shows one plus-plan subscription: its plan header, benefits, the upcoming credit deposit, the
 * next renewal charge and saved card, any scheduled plan change, and rows to cancel or change
 * membership. The subscription comes in as JSON in the fragment arguments and is parsed in
 * onCreate. onCreateView binds every view and then initAll fills them. initAll runs again with a
 * freshly fetched Subscription when the REST handler succeeds after the fragment was stopped and
 * resumed. Active and on-hold subscriptions take separate branches, and every click hands off to
 * the host, which must be a SubscriptionActivity.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.stripe.CreditCard;

public class SubscriptionSummaryFragment extends Fragment {
    public static final String TAG = SubscriptionSummaryFragment.class.getSimpleName();

    /**
     * Cached from mSubscription and replaced together with it in initAll; a null mScheduledPlan
     * means no pending change, which hides the scheduled section and makes renewal and credit
     * amounts use the current plan's cost.
     */
    private PlusPlanDetails mCurrentPlan;
    private PlusPlanDetails mScheduledPlan;

    private Subscription mSubscription;

    private View mRootView;
    private TextView mBenefitHeaderTv;
    private TextView mDepositHeaderTv;
    private TextView mRenewalTv;
    private TextView mRetryHeaderTv;
    private TextView mMoreTv;
    private RelativeLayout mCancelMembershipView;
    private RelativeLayout mChangeMembershipView;

    private TextView mPlanNameTv;
    private TextView mStartDateTv;

    private TextView mInfoImage;
    private TextView mTBDCreditDateTv;
    private TextView mGardetraPlusCreditsTv;
    private TextView mToBeDepositedOnUnknownTv;

    private TextView mToBeDepositedOnTv;
    private TextView mCreditTv;
    private TextView mCreditAmountTv;
    private TextView mBonusTv;
    private TextView mBonusAmountTv;
    private TextView mDepositTodayTv;
    private TextView mDepsositTodayAmountTv;

    private TextView mRenewalCostTv;
    private TextView mCardDescTv;
    private TextView mCardExpireTv;
    private TextView mTotalBonusEarnedTv;

    private TextView mScheduledPlanHeaderTv;
    private TextView mScheduledPlanCostTv;
    private TextView mScheduledPlanEffectiveDateTv;
    private TextView mCancelUpgradeDowngradeTv;

    private TextView mRetryFinalDateTv;
    private TextView mRetryInfoIcon;
    private TextView mRetryCardInfoTv;
    private TextView mRetryCardExpireTv;


    private TextView mHeaderOnHoldTv;
    private ImageView mPlanImage;
    private ImageView mCardImage;
    private ImageView mInfoChevron;
    private ImageView mRetryCardImage;
    private LinearLayout mUnknownRateDepositSummaryContainer;
    private LinearLayout mKnownRateDepositSummaryContainer;
    private LinearLayout mScheduledPlanContainer;

    private RelativeLayout mCancelScheduledPlanView;

    private RelativeLayout mCardContainer;
    private RelativeLayout mRetryCardContainer;
    /**
     * Read at the start of each initAll; it picks between the active layout and the on-hold
     * layout, and it also drives the header plan name and the deposit wording in
     * setKnownRateTexts.
     */
    private boolean mIsSubscriptionActive;
    /**
     * False after onCreate so the first onResume does not refetch; onStop sets it, so coming back
     * to this fragment later reloads the subscription from the server.
     */
    private boolean doRefresh;


    /**
     * Result of comparing the scheduled plan's cost in cents with the current plan's cost; it
     * selects the wording of the scheduled header, the cancel row and the confirmation message.
     */
    public enum PlanChangeType {
        UPGRADE,
        DOWNGRADE,
        NO_CHANGE
    }

    /**
     * Yes button of the cancel-scheduled-plan dialog; the cancellation itself is done by the host
     * activity, and the cast throws ClassCastException if the fragment sits in any other activity.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            activity.cancelScheduledPlan();
        }
    };

    /**
     * The args must hold the subscription JSON under "KEY_SUBSCRIPTION_INTENT", since onCreate
     * reads it with no fallback.
     */
    public static SubscriptionSummaryFragment newInstance(Bundle args) {
        SubscriptionSummaryFragment fragment = new SubscriptionSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null and the string must parse to a non-null Subscription,
        // because the next two lines dereference it right away.
        mSubscription = (Subscription) GardetraUtils.getObjectFromJson(
                getArguments().getString("KEY_SUBSCRIPTION_INTENT"), Subscription.class);
        mCurrentPlan = mSubscription.getCurrentPlan();
        mScheduledPlan = mSubscription.getScheduledPlan();
        doRefresh = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_subscription_summary, container, false);

        mBenefitHeaderTv = (TextView) mRootView.findViewById(R.id.summary_benefit_header);
        mBenefitHeaderTv.setText(getString(R.string.plan_benefits));
        mDepositHeaderTv = (TextView) mRootView.findViewById(R.id.summary_deposit_header);
        mRenewalTv = (TextView) mRootView.findViewById(R.id.summary_renewal_header);
        mRetryHeaderTv = (TextView) mRootView.findViewById(R.id.retry_header);
        mMoreTv = (TextView) mRootView.findViewById(R.id.summary_more_header);
        mMoreTv.setText(getString(R.string.more));

        mCancelMembershipView = (RelativeLayout) mRootView.findViewById(R.id.summary_cancel_membership);
        // Both membership rows reuse a layout whose label has the id left_text, so each lookup is
        // scoped to its own row to reach the right label.
        TextView cancelTv = (TextView) mCancelMembershipView.findViewById(R.id.left_text);
        cancelTv.setText(getString(R.string.cancel_membership));
        mChangeMembershipView = (RelativeLayout) mRootView.findViewById(R.id.summary_change_membership);
        TextView changeTv = (TextView) mChangeMembershipView.findViewById(R.id.left_text);
        changeTv.setText(getString(R.string.change_membership));

        mPlanNameTv = (TextView) mRootView.findViewById(R.id.summary_plan_name);
        mStartDateTv = (TextView) mRootView.findViewById(R.id.summary_start_date);

        // A TextView used as an icon: the text is an icon-font glyph, and it only draws as an icon
        // once initAll sets the icon typeface.
        mInfoImage = (TextView) mRootView.findViewById(R.id.summary_info);
        mInfoImage.setText(getString(R.string.fa_icon_info_circle));

        mTBDCreditDateTv = (TextView) mRootView.findViewById(R.id.summary_credit_tbd);
        mGardetraPlusCreditsTv = (TextView) mRootView.findViewById(R.id.summary_gardetra_plus_credit);
        mToBeDepositedOnUnknownTv = (TextView) mRootView.findViewById(R.id.summary_to_be_deposit_unknown);

        mToBeDepositedOnTv = (TextView) mRootView.findViewById(R.id.summary_to_be_deposit);
        mCreditTv = (TextView) mRootView.findViewById(R.id.new_plan_credit);
        mCreditAmountTv = (TextView) mRootView.findViewById(R.id.new_plan_credit_amount);
        mBonusTv = (TextView) mRootView.findViewById(R.id.new_plan_bonus);
        mBonusAmountTv = (TextView) mRootView.findViewById(R.id.new_plan_bonus_amount);
        mDepositTodayTv = (TextView) mRootView.findViewById(R.id.deposit_today);
        mDepsositTodayAmountTv = (TextView) mRootView.findViewById(R.id.deposit_today_amount);

        mRenewalCostTv = (TextView) mRootView.findViewById(R.id.summary_renewal_charge);
        mCardDescTv = (TextView) mRootView.findViewById(R.id.summary_card_info);
        mCardExpireTv = (TextView) mRootView.findViewById(R.id.summary_card_expire);
        mTotalBonusEarnedTv = (TextView) mRootView.findViewById(R.id.summary_total_bonus);

        mScheduledPlanHeaderTv = (TextView) mRootView.findViewById(R.id.summary_scheduled_plan_heading);
        mScheduledPlanCostTv = (TextView) mRootView.findViewById(R.id.scheduled_plan_cost);
        mScheduledPlanEffectiveDateTv = (TextView) mRootView.findViewById(R.id.scheduled_plan_effective_date);
        mCancelUpgradeDowngradeTv = (TextView) mRootView.findViewById(R.id.cancel_upgrade_downgrade);

        mRetryFinalDateTv = (TextView) mRootView.findViewById(R.id.retry_summary_final_date);
        mRetryInfoIcon = (TextView) mRootView.findViewById(R.id.retry_info_icon);
        mRetryInfoIcon.setText(getString(R.string.fa_icon_info_circle));
        mRetryCardInfoTv = (TextView) mRootView.findViewById(R.id.retry_summary_card_info);
        mRetryCardExpireTv = (TextView) mRootView.findViewById(R.id.retry_summary_card_expire);

        mHeaderOnHoldTv = (TextView) mRootView.findViewById(R.id.on_hold);

        mPlanImage = (ImageView) mRootView.findViewById(R.id.summary_plus_image);
        mCardImage = (ImageView) mRootView.findViewById(R.id.summary_card_image);
        mInfoChevron = (ImageView) mRootView.findViewById(R.id.summary_chevron);

        mRetryCardImage = (ImageView) mRootView.findViewById(R.id.retry_summary_card_image);

        mKnownRateDepositSummaryContainer = (LinearLayout) mRootView.findViewById(R.id.summary_known_rate_container);
        mUnknownRateDepositSummaryContainer = (LinearLayout) mRootView.findViewById(R.id.summary_unknown_rate_container);

        mScheduledPlanContainer = (LinearLayout) mRootView.findViewById(R.id.scheduled_plan_container);
        mCancelScheduledPlanView = (RelativeLayout) mRootView.findViewById(R.id.cancel_upgrade_view);


        mCardContainer = (RelativeLayout) mRootView.findViewById(R.id.summary_card_container);
        mRetryCardContainer = (RelativeLayout) mRootView.findViewById(R.id.retry_summary_card_container);

        // Must run after every findViewById above, since initAll writes into those fields; null
        // keeps the subscription parsed in onCreate.
        initAll(null);
        setupListeners();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches only when onStop has run since the last resume, so the first display uses the
        // argument data without a network call.
        if (doRefresh) {
            getSubscription();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        doRefresh = true;

    }

    /**
     * A null argument redraws from the current mSubscription; a non-null one replaces the
     * subscription and both cached plans. handleSuccess assigns mSubscription before calling this,
     * so the active flag read first already matches the fetched data.
     */
    public void initAll(Subscription subscription) {
        //Subscription can be updated
        mIsSubscriptionActive = mSubscription.isActive();

        if (subscription != null) {
            mSubscription = subscription;
            mCurrentPlan = mSubscription.getCurrentPlan();
            mScheduledPlan = mSubscription.getScheduledPlan();
        }

        // The scheduled section is filled only when a change is pending, because
        // initScheduledPlanContainer dereferences mScheduledPlan.
        if (mScheduledPlan == null) {
            mScheduledPlanHeaderTv.setVisibility(View.GONE);
            mScheduledPlanContainer.setVisibility(View.GONE);
        } else {
            mScheduledPlanHeaderTv.setVisibility(View.VISIBLE);
            mScheduledPlanContainer.setVisibility(View.VISIBLE);
            initScheduledPlanContainer();

        }

        // Both info icons are glyph text, so the icon typeface is needed for them to render as
        // icons rather than as plain characters.
        mInfoImage.setTypeface(GardetraUtils.getFontAwesomeTypeface());
        mRetryInfoIcon.setTypeface(GardetraUtils.getFontAwesomeTypeface());

        // These helpers read mIsSubscriptionActive and the cached plans, so they must follow the
        // assignments above.
        setHeaderTexts();

        setInBoxBenefitsDescription();

        setPlanImage();

        displayUpcomingCreditDeposit();

        // Active: show the renewal header and the saved card, and hide the retry card and the
        // on-hold label.
        if (mIsSubscriptionActive) {
            mDepositHeaderTv.setText(getString(R.string.upcoming_deposit));
            mRenewalTv.setText(getString(R.string.next_renewal));

            mRetryCardContainer.setVisibility(View.GONE);
            mRetryHeaderTv.setVisibility(View.GONE);
            mHeaderOnHoldTv.setVisibility(View.GONE);

            mCardContainer.setVisibility(View.VISIBLE);
            mRenewalTv.setVisibility(View.VISIBLE);
            mInfoImage.setVisibility(View.VISIBLE);
            mInfoChevron.setVisibility(View.VISIBLE);
            // Copies the renewal header's colors to the deposit header, which removes the orange
            // set by the on-hold branch if a refresh finds the subscription active again.
            mDepositHeaderTv.setTextColor(mRenewalTv.getTextColors());

            setNextRenewalChargeInfo();
        } else {
            mCardContainer.setVisibility(View.GONE);
            mRenewalTv.setVisibility(View.GONE);

            mRetryCardContainer.setVisibility(View.VISIBLE);
            mRetryHeaderTv.setVisibility(View.VISIBLE);
            mHeaderOnHoldTv.setVisibility(View.VISIBLE);

            mDepositHeaderTv.setText(getString(R.string.credit_deposit_on_hold));
            mDepositHeaderTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));

            mRetryHeaderTv.setText(getString(R.string.payment_method));
            mRetryHeaderTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));

            mInfoImage.setVisibility(View.GONE);
            mInfoChevron.setVisibility(View.GONE);

            setRetryCardInfo();
        }

    }

    /**
     * The activity is captured once, when the view is created; each listener reads mSubscription
     * only on click, so it acts on the latest data after a refresh.
     */
    private void setupListeners() {

        final SubscriptionActivity activity = (SubscriptionActivity) getActivity();

        mInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the deposit help link carried in the subscription's credit deposit, turned
                // into an Intent by the deep-link helper.
                Intent intent = DeepLinkUtils.buildIntentFromDeepLink(getActivity(), mSubscription.getCreditDeposit().getDepositHelpUrl());
                activity.startActivity(intent);
            }
        });

        mCardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startChangePaymentFlow(mSubscription);
            }
        });

        mCancelMembershipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showCancelFragment();
            }
        });

        mChangeMembershipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMembershipChangePage();
            }
        });

        mRetryCardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry mode is switched on before the payment flow starts, so the activity runs
                // the flow as a retry of the failed charge.
                activity.setRetryMode(true);
                activity.startChangePaymentFlow(mSubscription);
            }
        });
    }

    /**
     * Fills the on-hold card: the final charge date by which payment must be updated, then the
     * saved card's type, last four digits, expiry and logo. The expiry keeps the last two
     * characters of the year and pads a one-digit month, so month "3" shows as "03"; a year string
     * shorter than two characters makes substring throw.
     */
    private void setRetryCardInfo() {
        String finalDateString = getString(R.string.update_payment_by) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getFinalChargeDate(), true);
        mRetryFinalDateTv.setText(finalDateString);


        // The saved card must be non-null; its type string also selects the logo through
        // getCardResourceId.
        CreditCard card = mSubscription.getSavedCard();
        String cardInfo = card.getCardType() + " " + getString(R.string.credit_card_last_four_dots) + card.getLastFour();

        mRetryCardInfoTv.setText(cardInfo);

        String year = card.getExpYear();
        String shortYear = year.substring(year.length() - 2, year.length());
        String month = card.getExpMonth();
        if (month.length() == 1)
            month = "0" + month;
        String cardExpire = getString(R.string.expires) + " " + month + "/" + shortYear;

        mRetryCardExpireTv.setText(cardExpire);

        int imageID = getCardResourceId(card.getCardType());
        mRetryCardImage.setImageResource(imageID);
    }

    /**
     * Called only when mScheduledPlan is non-null. It sets the header and cancel-row wording from
     * the change type, the scheduled plan's name and monthly cost, the effective date, and the
     * scheduled plan's benefit list.
     */
    private void initScheduledPlanContainer() {
        String title = getString(R.string.cancel);

        PlanChangeType type = getPlanChangeType();
        switch (type) {
            case UPGRADE:
                mScheduledPlanHeaderTv.setText(getString(R.string.scheduled_upgrade));
                title += " " + getString(R.string.upgrade);
                break;
            case DOWNGRADE:
                mScheduledPlanHeaderTv.setText(getString(R.string.scheduled_downgrade));
                title += " " + getString(R.string.downgrade);
                break;
            case NO_CHANGE:
                mScheduledPlanHeaderTv.setText(getString(R.string.scheduled_plan_change));
                title += " " + getString(R.string.change);
                break;
        }

        mCancelUpgradeDowngradeTv.setText(title);

        // Built as the upper-cased plan name, a dash, the scheduled monthly cost string, a slash
        // and the localized month word.
        String scheduledText = mScheduledPlan.getPlanName().toUpperCase() + " - " + getScheduledPlanMonthlyCost() + "/" + getString(R.string.month);
        mScheduledPlanCostTv.setText(scheduledText);

        // An active subscription shows the renewal date as the effective date; an on-hold one only
        // says the change takes effect after a renewal succeeds.
        String effectiveDate = mSubscription.isActive() ? getString(R.string.effective_upon) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true) :
                getString(R.string.effective_upon_successful_renewal);
        mScheduledPlanEffectiveDateTv.setText(effectiveDate);

        // setOnClickListener replaces any earlier listener, so repeated initAll calls do not stack
        // dialogs.
        mCancelScheduledPlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationDialog();
            }
        });

        initScheduledPlanBenefitsView();
    }

    /**
     * Reuses the activity's benefit renderer, the same one the current plan uses, on the scheduled
     * container's own layout with a middle-of-list background.
     */
    private void initScheduledPlanBenefitsView() {
        LinearLayout benefitsLayout = (LinearLayout) mScheduledPlanContainer.findViewById(R.id.scheduled_plan_in_box_details_layout);

        benefitsLayout.setBackgroundResource(R.drawable.bg_list_middle);
        SubscriptionActivity activity = (SubscriptionActivity) getActivity();
        activity.initPlanBenefitView(mScheduledPlan, benefitsLayout);
    }


    /**
     * Builds a question from the cancel text plus the change kind. Yes runs positiveListener; No
     * has a null listener, so it only closes the dialog.
     */
    private void showConfirmationDialog() {
        String message = getString(R.string.cancel_scheduled_plan) + " ";

        PlanChangeType type = getPlanChangeType();
        switch (type) {
            case UPGRADE:
                message += " " + getString(R.string.upgrade);
                break;
            case DOWNGRADE:
                message += " " + getString(R.string.downgrade);
                break;
            case NO_CHANGE:
                message += " " + getString(R.string.change);
                break;
            default:
                break;
        }

        message += "?";
        GardetraUtils.showYesNoMessage(getActivity(), getString(R.string.confirm), message, getString(R.string.yes), positiveListener, getString(R.string.no), null);
    }

    /**
     * Reads both plans from mSubscription, not the cached fields, and needs a non-null scheduled
     * plan. For example, current 999 cents and scheduled 1999 gives UPGRADE, the reverse gives
     * DOWNGRADE, and equal costs give NO_CHANGE.
     */
    private PlanChangeType getPlanChangeType() {
        PlusPlanDetails currentPlan = mSubscription.getCurrentPlan();
        PlusPlanDetails scheduledPlan = mSubscription.getScheduledPlan();

        if (scheduledPlan.getCostCents() > currentPlan.getCostCents()) {
            return PlanChangeType.UPGRADE;
        } else if (scheduledPlan.getCostCents() < currentPlan.getCostCents()) {
            PlanChangeType planChangeType = PlanChangeType.UPGRADE;
            return PlanChangeType.DOWNGRADE;
        }

        return PlanChangeType.NO_CHANGE;
    }

    private void setNextRenewalChargeInfo() {
        mRenewalCostTv = (TextView) mRootView.findViewById(R.id.summary_renewal_charge);
        mCardDescTv = (TextView) mRootView.findViewById(R.id.summary_card_info);
        mCardExpireTv = (TextView) mRootView.findViewById(R.id.summary_card_expire);

        // When a change is scheduled, the renewal charge shows the scheduled plan's cost, which
        // matches the scheduled section's "effective upon" renewal date.
        String amount = mScheduledPlan == null ? getMonthlyCost() : getScheduledPlanMonthlyCost();
        String renewalDate = amount + " " + getString(R.string.will_be_charged) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true);
        mRenewalCostTv.setText(renewalDate);

        CreditCard card = mSubscription.getSavedCard();
        String cardInfo = card.getCardType() + " " + getString(R.string.credit_card_last_four_dots) + card.getLastFour();
        mCardDescTv.setText(cardInfo);

        String year = card.getExpYear();
        String shortYear = year.substring(year.length() - 2, year.length());
        String month = card.getExpMonth();
        if (month.length() == 1)
            month = "0" + month;
        String cardExpire = getString(R.string.expires) + " " + month + "/" + shortYear;

        mCardExpireTv.setText(cardExpire);

        int imageID = getCardResourceId(card.getCardType());
        mCardImage.setImageResource(imageID);
    }

    /**
     * Maps the card type string to a logo. American Express and Optima share one image, and
     * "Credit Card" and any unlisted type get the placeholder. cardType must be non-null, since a
     * switch on a null String throws NullPointerException.
     */
    private int getCardResourceId(String cardType) {
        int resource;
        switch (cardType) {
            case "American Express":
                resource = R.drawable.cc_amex;
                break;
            case "Optima":
                resource = R.drawable.cc_amex;
                break;
            case "Visa":
                resource = R.drawable.cc_visa;
                break;
            case "Master Card":
                resource = R.drawable.cc_mastercard;
                break;
            case "Discover":
                resource = R.drawable.cc_discover;
                break;
            case "Diners Club":
                resource = R.drawable.cc_diners;
                break;
            case "Credit Card":
                resource = R.drawable.cc_placeholder;
                break;
            default:
                resource = R.drawable.cc_placeholder;
                break;
        }

        return resource;
    }

    /**
     * The known-rate summary needs both base and bonus credits; if either is null, the
     * unknown-rate summary with its rate-lock date is shown instead.
     */
    private void displayUpcomingCreditDeposit() {
        Money credits = mSubscription.getCreditDeposit().getBaseCredits();
        Money inkBonusCredits = mSubscription.getCreditDeposit().getBonusCredits();

        if (credits == null || inkBonusCredits == null) {
            mKnownRateDepositSummaryContainer.setVisibility(View.GONE);
            mUnknownRateDepositSummaryContainer.setVisibility(View.VISIBLE);
            setUnknownRateTexts();
        } else {
            mUnknownRateDepositSummaryContainer.setVisibility(View.GONE);
            mKnownRateDepositSummaryContainer.setVisibility(View.VISIBLE);
            setKnownRateTexts(credits, inkBonusCredits);
        }
    }

    private void setUnknownRateTexts() {
        // Shows when the credit amount will be fixed (the rate-lock date) and when it will be
        // deposited (the renewal date), with wording chosen by the app's ink setting.
        mTBDCreditDateTv.setText(getString(R.string.credit_determined_on) + " " + GardetraUtils.formatDate(mSubscription.getCreditDeposit().getRateLockDate(), true));

        if (GardetraApplication.getInstance().isInkEnabled()) {
            mGardetraPlusCreditsTv.setText(getString(R.string.gardetra_plus_ink) + " ");
        } else {
            mGardetraPlusCreditsTv.setText(getString(R.string.gardetra_plus_credit) + " ");
        }

        mToBeDepositedOnUnknownTv.setText(getString(R.string.to_be_deposited_on) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true));
    }

    //If upgrading or downgrading, use the plan that the user is upgrading/downgrading to
    private void setKnownRateTexts(Money credits, Money inkBonusCredits) {
        // The label uses the scheduled cost when a change is pending, but the amounts shown come
        // from the credit deposit itself.
        String amount = mScheduledPlan == null ? getMonthlyCost() : getScheduledPlanMonthlyCost();
        String creditText = amount + " " + getString(R.string.in_credits_cap) + ":";
        mCreditTv.setText(creditText);
        mCreditAmountTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(credits) + "");

        // The bonus label is only rewritten when the plan has a bonus percentage; otherwise the
        // view keeps whatever text it already had.
        String bonusPercentage = getScheduledPlanSubscriptionBonus();
        if (bonusPercentage != null) {
            mBonusTv.setText("+" + bonusPercentage + " " + getString(R.string.bonus_cap_first) + ":");
        }
        mBonusAmountTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(inkBonusCredits));

        // The ink setting chooses between ink and credit wording; on hold, the total line is also
        // colored orange.
        if (GardetraApplication.getInstance().isInkEnabled()) {
            if (mIsSubscriptionActive) {
                mDepositTodayTv.setText(getString(R.string.gardetra_plus_ink));
            } else {
                mDepositTodayTv.setText(getString(R.string.total_ink));
                mDepositTodayTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
                mDepsositTodayAmountTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
            }
        } else {
            if (mIsSubscriptionActive) {
                mDepositTodayTv.setText(getString(R.string.gardetra_plus_credit));
            } else {
                mDepositTodayTv.setText(getString(R.string.total_credits));
                mDepositTodayTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
                mDepsositTodayAmountTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
            }
        }

        // The total is the two fractional amounts added together in the base credits' currency;
        // base 1000 plus bonus 100 shows as one amount of 1100 fractional units.
        mDepsositTodayAmountTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(
                new Money(credits.getFractional().add(inkBonusCredits.getFractional()), credits.getCurrency())));

        // Active subscriptions show the deposit date; on-hold ones show, in orange, the date the
        // renewal failed, which is the same renewal date.
        if (mIsSubscriptionActive) {
            String dateText = getString(R.string.to_be_deposited_on) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true);
            mToBeDepositedOnTv.setText(dateText);

        } else {
            mToBeDepositedOnTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
            String dateText = getString(R.string.renewal_failed_on) + " " + GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true);
            mToBeDepositedOnTv.setText(dateText);
        }

    }

    private void setHeaderTexts() {
        // On hold, the plan name is left blank after "Gardetra Plus - ".
        mPlanNameTv.setText(getString(R.string.gardetra_plus) + " - " +
                (mIsSubscriptionActive ? mCurrentPlan.getPlanName().toUpperCase() : ""));

        mStartDateTv.setText(GardetraUtils.formatDate(mSubscription.getStartDate(), false));

        // Only the first entry of the earned-bonus array is shown, as its fractional amount in
        // human-readable form; an empty array throws ArrayIndexOutOfBoundsException.
        Money[] moneys = mSubscription.getBonusCreditsEarned();
        long amount = moneys[0].getFractionalInt();
        mTotalBonusEarnedTv.setText("" + GardetraUtils.intToHumanReadable(amount));
    }

    /**
     * Draws the current plan's benefits into the main benefits layout using the activity's shared
     * renderer.
     */
    private void setInBoxBenefitsDescription() {
        LinearLayout inBoxLayout = (LinearLayout) mRootView.findViewById(R.id.in_box_details_layout);

        SubscriptionActivity activity = (SubscriptionActivity) getActivity();
        activity.initPlanBenefitView(mCurrentPlan, inBoxLayout);
    }

    /**
     * The currency prefix followed by the current plan's cost converted from cents with no
     * decimals; getScheduledPlanMonthlyCost does the same for the scheduled plan.
     */
    protected String getMonthlyCost() {
        return GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mCurrentPlan.getCostCents());
    }

    protected String getScheduledPlanMonthlyCost() {
        return GardetraUtils.getCurrency() + GardetraUtils.convertCentsToDollarsNoDecimal(mScheduledPlan.getCostCents());
    }

    /**
     * Uses the scheduled plan if one exists, else the current one. The stored fraction is scaled
     * by 100, so 0.05 becomes 5 before formatting, and the result ends with a percent sign and a
     * trailing space.
     */
    protected String getScheduledPlanSubscriptionBonus() {
        PlusPlanDetails plan = mScheduledPlan == null ? mCurrentPlan : mScheduledPlan;
        // A plan without a bonus percentage has no bonus text.
        if (plan.getSubscriptionBonusPercentage() == null) {
            return null;
        }

        String percentage = GardetraUtils.convertFloatToStringNoTrailingZero(plan.getSubscriptionBonusPercentage() * 100.0f) + "% ";
        return percentage;
    }

    /**
     * Requests a square image of the current plan, sized by an integer resource, through the
     * resizable-image URL builder; the check-mark drawable is shown while it loads.
     */
    protected void setPlanImage() {
        int dimen = (int) getResources().getInteger(R.integer.new_purchase_plan_image_size);

        String src = mCurrentPlan.getImageUrl();
        String uri = GardetraUtils.buildResizableImageUrl(getActivity(), src, dimen, dimen, "s", null);
        int loadingResourceId = R.drawable.gardetra_plus_check_mark;

        int dimens = getResources().getInteger(R.integer.new_purchase_plan_image_size);

        GardetraApplication.getImageLoader().DisplayImage(uri, mPlanImage, loadingResourceId, null, dimens, dimens);
    }

    /**
     * Shows a progress dialog, then starts the asynchronous fetch; the handler dismisses the
     * dialog later, and this method only dismisses it if the call throws right away.
     */
    private void getSubscription() {
        SubscriptionActivity activity = (SubscriptionActivity) getActivity();
        activity.showProgressDialog(null);
        try {
            GardetraRestClient.getSubscription(mSubscriptionHandler);

        } catch (Exception e) {
            activity.dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Callbacks may arrive after the fragment is detached, so the success and finish paths check
     * getActivity for null before using it. A non-null result is redrawn through initAll; a null
     * result hands control to the activity's getAllPlansDetails.
     */
    GardetraRestClient.SubscriptionHandler mSubscriptionHandler = new GardetraRestClient.SubscriptionHandler() {
        @Override
        public void handleSuccess(Subscription subscription) {
            SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.dismissProgressDialog();

            mSubscription = subscription;
            if (mSubscription != null) {
                initAll(subscription);
            } else {
                activity.getAllPlansDetails();
            }
        }

        @Override
        public void handleFinish() {
            SubscriptionActivity activity = (SubscriptionActivity) getActivity();
            if (activity != null) {
                activity.dismissProgressDialog();
            }
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            // Both failure paths show the server's title and message in a dialog and leave the
            // current display unchanged.
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
        }
    };

}
