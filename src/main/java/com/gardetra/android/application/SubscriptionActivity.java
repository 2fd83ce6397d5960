/*
 * Runs the Plus subscription screens: it asks the REST client for the user's subscription and
 * shows a summary fragment, or, when there is none, asks for all plans and shows the plan list.
 * Anonymous handler fields receive each asynchronous result and start the next step; a plan change
 * or a cancelled plan change fetches the subscription again, and a purchase opens the checkout
 * fragment. Payment goes through PaymentUtil: cards load first, then addresses, then PayActivity
 * starts with request code 403, 404 or 405, and its result either reloads the subscription or
 * closes the activity. Every fragment goes into plus_plan_container through
 * getFragmentTransaction, and the boolean mode fields carry state between the user's taps and the
 * later callbacks.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.fragment.AllPlansChangeFragment;
import com.gardetra.android.fragment.AllPlansFragment;
import com.gardetra.android.fragment.CancelSubscriptionFragment;
import com.gardetra.android.fragment.PlanChangeFragment;
import com.gardetra.android.fragment.PlanCheckoutFragment;
import com.gardetra.android.fragment.SubscriptionSummaryFragment;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.plusplan.AllPlusPlansDetails;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

/**
 * Set as the PaymentUtil listener in onResume, so the card and address callbacks below arrive on
 * this activity.
 */
public class SubscriptionActivity extends GardetraBaseActivity implements PaymentUtil.PaymentUtilListener {

    public final static String TAG = SubscriptionActivity.class.getSimpleName();

    public final static String KEY_ACTIVITY_RESULT_INTENT = "KEY_ACTIVITY_RESULT_INTENT";
    /**
     * Bundle keys under which models are handed to the fragments as JSON strings made by
     * GardetraUtils.getJsonFromObject, or as plain values.
     */
    public final static String KEY_ALL_PLANS_INTENT = "KEY_ALL_PLANS_INTENT";
    public final static String KEY_SUBSCRIPTION_INTENT = "KEY_SUBSCRIPTION_INTENT";
    public final static String KEY_PLAN_ID_INTENT = "KEY_PLAN_ID_INTENT";
    public final static String KEY_RENEWAL_DATE_INTENT = "KEY_RENEWAL_DATE_INTENT";
    public final static String KEY_PLAN_DETAILS_INTENT = "KEY_PLAN_DETAILS_INTENT";
    public final static String KEY_PLAN_CHANGE_TYPE_INTENT = "KEY_PLAN_CHANGE_TYPE_INTENT";
    public final static String KEY_IS_NEW_PURCHASE_INTENT = "KEY_IS_NEW_PURCHASE_INTENT";
    public final static String KEY_PLAN_PURCHASE_RESULT_INTENT = "KEY_PLAN_PURCHASE_RESULT_INTENT";
    /**
     * Values for KEY_PLAN_CHANGE_TYPE_INTENT; showPlanChangeFragment picks one by comparing plan
     * costs in cents.
     */
    public final static String PLAN_CHANGE_UPGRADE = "PLAN_CHANGE_UPGRADE";
    public final static String PLAN_CHANGE_DOWNGRADE = "PLAN_CHANGE_DOWNGRADE";
    public final static String PLAN_NO_CHANGE = "PLAN_NO_CHANGE";

    /**
     * Kept so later refreshes call initAll on the existing summary instead of adding a second one;
     * handleMemberShipCancellation sets it back to null.
     */
    private SubscriptionSummaryFragment mSubcriptionFragment;
    /**
     * Plan taken from the tapped row in getNewPurchasePlanData; it is sent to the checkout
     * fragment and to PayActivity.
     */
    private PlusPlanDetails mPurchasePlanDetails;
    private AllPlusPlansDetails mAllPlansDetails;
    private PaymentUtil mPaymentUtil;
    private CardsInfo mCardsInfo;
    private Subscription mSubscription;
    /**
     * Set by mPlanPurchaseHandler on success; read by showNewPurchaseFragment,
     * showPlanChangeFragment and the new-purchase PayActivity intent.
     */
    private PlanPurchaseResult mNewPlanPurchaseResult;
    /**
     * When true, initScreen refreshes the existing summary in place and clears the back stack
     * instead of adding a fragment; changePlan and mCancelPlanChangeHandler set it before the
     * subscription is fetched again.
     */
    private boolean mDoFreshSubscriptionPage;
    /**
     * True while a plan-change list request is in flight; it blocks repeat requests and tells
     * mAllPlansHandler to push the change list rather than call initScreen.
     */
    private boolean mIsInPlanChangeMode;
    /**
     * Set by startChangePaymentFlow; makes onLoadingAddressesComplete build the
     * payment-type-change intent, and is reset once PayActivity is started.
     */
    private boolean mIsInChangePaymentTypeMode;
    /**
     * Set when adding the plan list fails because state is already saved; onResume then shows the
     * list again and clears the flag.
     */
    private boolean mShowAllPlansOnResume;
    /**
     * Set through setRetryMode and read when addresses finish loading; true picks request code 405
     * instead of 404.
     */
    private boolean mIsRetry;

    /**
     * Result of changePlan; success fetches the subscription again, and since changePlan set
     * mDoFreshSubscriptionPage, the summary is refreshed in place.
     */
    GardetraRestClient.PlanChangeHandler mPlanChangeHandler = new GardetraRestClient.PlanChangeHandler() {

        @Override
        public void handleSuccess(PlusPlanDetails result) {
            dismissProgressDialog();
            // getSubscription shows its own progress dialog, so the current one is dismissed
            // first.
            getSubscription();
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }
    };

    /**
     * Result of purchasePlan; the result must be stored before showNewPurchaseFragment, whose
     * bundle reads mNewPlanPurchaseResult.
     */
    GardetraRestClient.PlanPurchaseHandler mPlanPurchaseHandler = new GardetraRestClient.PlanPurchaseHandler() {

        @Override
        public void handleSuccess(PlanPurchaseResult result) {
            mNewPlanPurchaseResult = result;
            dismissProgressDialog();
            showNewPurchaseFragment();
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }
    };

    /**
     * Result of cancelPlanChange; success pops every pushed page so the summary is on top, then
     * fetches the updated subscription for an in-place refresh.
     */
    GardetraRestClient.CancelPlanChangeHandler mCancelPlanChangeHandler = new GardetraRestClient.CancelPlanChangeHandler() {

        @Override
        public void handleSuccess(int statusCode, String response) {
            dismissProgressDialog();
            mDoFreshSubscriptionPage = true;
            clearBackStack();
            getSubscription();
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }
    };

    /**
     * Result of getSubscription; a non-null subscription goes to initScreen, a null one means the
     * user has no plan and leads to the plan list.
     */
    GardetraRestClient.SubscriptionHandler mSubscriptionHandler = new GardetraRestClient.SubscriptionHandler() {

        @Override
        public void handleSuccess(Subscription subscription) {
            mSubscription = subscription;

            if (mSubscription != null) {
                dismissProgressDialog();
                initScreen();

            } else {
                Log.v(TAG, "Get subscription from server, subscription object is null");
                // The dialog is not dismissed on this branch; the plans request that follows ends
                // in initScreen, which shows AllPlansFragment because mSubscription is null.
                getAllPlansDetails();
            }
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }
    };

    /**
     * Result of getAllPlansDetails, requested either to show the plain plan list (no subscription,
     * or after cancellation) or the change list from showMembershipChangePage.
     */
    GardetraRestClient.AllPlusPlansHandler mAllPlansHandler = new GardetraRestClient.AllPlusPlansHandler() {

        @Override
        public void handleSuccess(AllPlusPlansDetails plansDetails) {
            mAllPlansDetails = plansDetails;
            dismissProgressDialog();

            // On success, the change-mode flag is cleared only after the change list is shown. Until then,
            // showMembershipChangePage ignores repeat taps, so the list is fetched and pushed at
            // most once per request.
            if (mIsInPlanChangeMode) {
                showAllPlansChangeFragment();
                mIsInPlanChangeMode = false;

            } else {
                initScreen();
            }
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleValidationFailure(ValidationError error) {
            // Clearing the flag on failure lets the user tap again and retry the change list.
            mIsInPlanChangeMode = false;
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }

        @Override
        public void handleFailure(RequestError error) {
            mIsInPlanChangeMode = false;
            GardetraUtils.showTitledMessage(SubscriptionActivity.this, error.getTitle(), error.getMessage());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The subscription request starts before the view is attached to the drawer; its result
        // reaches the screen through mSubscriptionHandler.
        super.onCreate(savedInstanceState);

        View child = inflateSafely(TAG, R.layout.activity_plus_plan, null);

        if (child == null) {
            // If inflation fails the activity ends here, before any request is sent or PaymentUtil
            // is created.
            finish();
            return;
        }

        getSubscription();

        drawer.addView(child, 0);

        // PaymentUtil is created after the request is sent; it gets its listener only in onResume.
        mPaymentUtil = new PaymentUtil();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume.
        mPaymentUtil.setListener(this);

        if (mShowAllPlansOnResume) {
            // Finishes a showAllPlans call whose commit failed while state was saved.
            showAllPlans();
            mShowAllPlansOnResume = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops one pushed fragment, and only with an empty
        // back stack falls through to the default, which closes the activity.
        if (!closeDrawer()) {
            if (!getFragmentManager().popBackStackImmediate()) {
                super.onBackPressed();

            }
        }
    }

    public void popBackStack() {
        try {
            getFragmentManager().popBackStack();

        } catch (IllegalStateException e) {
            // Calling popBackStack after onSaveInstanceState throw IllegalStateException
            // so
            // we catch this exception which is thrown since we cannot call popBackStack here
        }
    }

    public void handleMemberShipCancellation() {
        // The subscription is cleared in the manager and here, so initScreen, reached through
        // mAllPlansHandler, falls through to the plan list.
        GardetraPlusManager.getInstance().setSubscription(null);
        mSubscription = null;
        clearBackStack();

        if (mSubcriptionFragment != null) {
            try {
                getFragmentManager().beginTransaction().remove(mSubcriptionFragment).commit();

            } catch (IllegalStateException e) {
                // Calling remove after onSaveInstanceState throw IllegalStateException
            }

            // Nulled even if the removal threw, so showSubscriptionFragment later builds a new
            // summary instead of calling initAll on a removed one.
            mSubcriptionFragment = null;
        }

        getAllPlansDetails();
    }

    public void showCancelFragment() {
        // If there is a CancelSubscriptionFragment exists in back stack, don't create a new
        // CancelSubscriptionFragment.
        CancelSubscriptionFragment cancelSubscriptionFragment =
                (CancelSubscriptionFragment) getFragmentManager().findFragmentByTag(CancelSubscriptionFragment.TAG);

        if (cancelSubscriptionFragment == null) {
            Bundle data = new Bundle();
            // The fragment gets its own copy as a JSON string, so later changes to mSubscription
            // do not reach it.
            data.putString(KEY_SUBSCRIPTION_INTENT, GardetraUtils.getJsonFromObject(mSubscription));

            CancelSubscriptionFragment fragment = CancelSubscriptionFragment.newInstance(data);

            FragmentTransaction ft = getFragmentTransaction();

            try {
                // Pushed on the back stack so that Back returns to the summary.
                ft.add(R.id.plus_plan_container, fragment, CancelSubscriptionFragment.TAG).addToBackStack(null).commit();

            } catch (IllegalStateException ex) {
                // Calling add after onSaveInstanceState throw IllegalStateException
                // so
                // we catch this exception which is thrown since we cannot call add here
            }
        }
    }

    private void clearBackStack() {
        FragmentManager fm = getFragmentManager();

        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate form
            // finishes before the next fragment call, so callers see an empty stack.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } catch (IllegalStateException e) {
            // Calling popBackStackImmediate after onSaveInstanceState throw IllegalStateException
            // so
            // we catch this exception which is thrown since we cannot call popBackStackImmediate
            // here
        }
    }

    /**
     * Starts the new-purchase payment chain: loadCards, then onLoadingCardsComplete, then
     * loadAddresses, then onLoadingAddressesComplete, which opens PayActivity with code 403.
     */
    public void checkoutWithVesta() {
        mPaymentUtil.loadCards(null);
        showProgressDialog(getResources().getString(R.string.generic_loading));
    }

    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) {
        // Cards are cached because the intent built after the addresses load needs both.
        mCardsInfo = cardsInfo;

        mPaymentUtil.loadAddresses(null);
    }

    @Override
    public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {
        // Reached from startChangePaymentFlow's loadPlusCards; it takes the same address step as
        // the purchase flow.
        mCardsInfo = cardsInfo;

        mPaymentUtil.loadAddresses(null);
    }

    @Override
    public void onLoadingFinish() {
        dismissProgressDialog();
    }

    /**
     * These listener callbacks have empty bodies; this activity acts only on cards, addresses,
     * finish and failure.
     */
    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {
    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) {
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {
    }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) {
    }

    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) {
    }

    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
        // One callback serves both flows, and the mode flag picks the intent: 403 for a new
        // purchase, 404 for a payment-type change, 405 for a retried change.
        dismissProgressDialog();

        Intent intent = new Intent(this, PayActivity.class);

        if (mIsInChangePaymentTypeMode) {
            intent.putExtra("KEY_IS_FOR_PAYMENT_TYPE_CHANGE_INTENT", true);

            // Add the saved card to the list as an entry
            mCardsInfo.addCardToFront(mSubscription.getSavedCard());

            // Add the subscription
            intent.putExtra("KEY_SUBSCRIPTION", GardetraUtils.getJsonFromObject(mSubscription));

            intent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(mCardsInfo));
            intent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(addressesInfo));
            intent.putExtra("KEY_IS_RETRY_INTENT", mIsRetry);

            if (mIsRetry == true) {
                startActivityForResult(intent, 405);

            } else {
                startActivityForResult(intent, 404);
            }

            // Both flags are reset right after launch, so the next checkoutWithVesta takes the
            // purchase branch.
            mIsInChangePaymentTypeMode = false;
            mIsRetry = false;

        } else {
            // Relies on getNewPurchasePlanData and mPlanPurchaseHandler having filled
            // mPurchasePlanDetails and mNewPlanPurchaseResult.
            intent.putExtra("KEY_IS_FOR_PLUS_PLAN_INTENT", true);
            intent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(mCardsInfo));
            intent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(addressesInfo));
            intent.putExtra("KEY_PURCHASE_DETAIL_INTENT", GardetraUtils.getJsonFromObject(mNewPlanPurchaseResult));
            intent.putExtra("KEY_PLAN_DETAIL_INTENT", GardetraUtils.getJsonFromObject(mPurchasePlanDetails));

            startActivityForResult(intent, 403);
        }
    }

    public void startChangePaymentFlow(Subscription subscription) {
        // The subscription must be stored before the cards load, since onLoadingAddressesComplete
        // reads its saved card.
        mSubscription = subscription;
        mIsInChangePaymentTypeMode = true;
        mPaymentUtil.loadPlusCards(null);
        showProgressDialog(getResources().getString(R.string.generic_loading));
    }

    public void setRetryMode(boolean isRetry) {
        // Must be called before the addresses callback runs for the setting to take effect.
        mIsRetry = isRetry;
    }

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK acts; any other result leaves the current page as it is.
        switch (requestCode) {
            case 403:
                if (resultCode == Activity.RESULT_OK) {
                    // After a paid purchase the checkout pages are popped and the subscription
                    // fetched again, so the summary replaces them.
                    clearBackStack();
                    getSubscription();
                }

                break;

            case 404:
            case 405:
                if (resultCode == Activity.RESULT_OK) {
                    // Close SubscriptionActivity
                    finish();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onLoadingFailure(RequestError error) {
        dismissProgressDialog();
        GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
    }

    private void showAllPlans() {
        // Initialize the data
        Bundle data = new Bundle();
        // Shows the plan list as a base page, not pushed on the back stack; the subscription is
        // added only when one exists.
        data.putString(KEY_ALL_PLANS_INTENT, GardetraUtils.getJsonFromObject(mAllPlansDetails));

        if (mSubscription != null) {
            data.putString(KEY_SUBSCRIPTION_INTENT, GardetraUtils.getJsonFromObject(mSubscription));
        }

        // Initialize the fragment
        AllPlansFragment allPlansFragment = AllPlansFragment.newInstance(data);

        FragmentTransaction ft = getFragmentTransaction();

        try {
            ft.add(R.id.plus_plan_container, allPlansFragment, AllPlansFragment.TAG).commit();

        } catch (IllegalStateException e) {
            // Calling add after onSaveInstanceState throw IllegalStateException
            // so
            // we catch this exception and show the plans again in onResume
            mShowAllPlansOnResume = true;
        }
    }

    public void showPlanChangeFragment(View v) {
        // Looking up the tag stops repeat taps from stacking a second change page.
        PlanChangeFragment changeFragment =
                (PlanChangeFragment) getFragmentManager().findFragmentByTag(PlanChangeFragment.TAG);

        if (changeFragment == null) {
            // The tapped view's tag must hold a PlusPlanDetails, and mSubscription must have a
            // current plan and renewal info.
            int costNew = ((PlusPlanDetails) v.getTag()).getCostCents();
            int costCurrent = mSubscription.getCurrentPlan().getCostCents();

            // Determine the type of change
            String planChangeType = PLAN_NO_CHANGE;

            // Costs are compared in cents: current 999 and new 1999 gives upgrade, new 499 gives
            // downgrade, and equal costs keep PLAN_NO_CHANGE.
            if (costNew > costCurrent) {
                planChangeType = PLAN_CHANGE_UPGRADE;

            } else if (costNew < costCurrent) {
                planChangeType = PLAN_CHANGE_DOWNGRADE;
            }

            Bundle data = new Bundle();

            data.putString(KEY_PLAN_CHANGE_TYPE_INTENT, planChangeType);
            data.putBoolean(KEY_IS_NEW_PURCHASE_INTENT, false);
            data.putInt(KEY_PLAN_ID_INTENT, ((PlusPlanDetails) v.getTag()).getId());
            data.putString(KEY_RENEWAL_DATE_INTENT, mSubscription.getRenewalInfo().getDate());
            data.putString(KEY_PLAN_DETAILS_INTENT, GardetraUtils.getJsonFromObject(v.getTag()));
            data.putString(KEY_PLAN_PURCHASE_RESULT_INTENT, GardetraUtils.getJsonFromObject(mNewPlanPurchaseResult));

            PlanChangeFragment planChangeFragment = PlanChangeFragment.newInstance(data);

            FragmentTransaction ft = getFragmentTransaction();

            try {
                ft.add(R.id.plus_plan_container, planChangeFragment, PlanChangeFragment.TAG).addToBackStack(null).commit();

            } catch (IllegalStateException e) {
                // Calling add after onSaveInstanceState throw IllegalStateException
                // so
                // we catch this exception which is thrown since we cannot call add here
            }
        }
    }

    public void showMembershipChangePage() {
        // A second tap while the list is still loading does nothing; mAllPlansHandler clears the
        // flag when the request ends.
        if (mIsInPlanChangeMode == false) {
            mIsInPlanChangeMode = true;
            showProgressDialog(getString(R.string.generic_loading));
            getAllPlansDetails();
        }
    }

    private void showAllPlansChangeFragment() {
        Bundle data = new Bundle();

        data.putString(KEY_ALL_PLANS_INTENT, GardetraUtils.getJsonFromObject(mAllPlansDetails));

        if (mSubscription != null) {
            data.putString(KEY_SUBSCRIPTION_INTENT, GardetraUtils.getJsonFromObject(mSubscription));
        }

        // Called from mAllPlansHandler once the plans arrive; commitAllowingStateLoss does not
        // throw after state is saved, though the page may then be lost if the activity is rebuilt.
        AllPlansChangeFragment allPlansChangeFragment = AllPlansChangeFragment.newInstance(data);

        FragmentTransaction ft = getFragmentTransaction();

        try {
            ft.add(R.id.plus_plan_container, allPlansChangeFragment, AllPlansChangeFragment.TAG).addToBackStack(null)
                    .commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            // Calling add after onSaveInstanceState throw IllegalStateException
            // so
            // we catch this exception which is thrown since we cannot call add here
        }
    }

    private FragmentTransaction getFragmentTransaction() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The first pair animates the fragment coming in and the one going out; the second pair
        // runs when the back stack pops.
        ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left, R.animator.fade_in,
                R.animator.fade_out);

        return ft;
    }

    private void initScreen() {
        // Initialize the components
        if (mSubscription != null) {
            try {
                // The fresh flag is cleared only on this branch; if no summary fragment exists
                // yet, it stays set until a later call finds one.
                if (mDoFreshSubscriptionPage == true && mSubcriptionFragment != null) {
                    mSubcriptionFragment.initAll(mSubscription);
                    clearBackStack();
                    mDoFreshSubscriptionPage = false;

                } else {
                    showSubscriptionFragment();
                }

            } catch (IllegalStateException e) {
                // Calling add after onSaveInstanceState throw IllegalStateException
                // so
                // we catch this exception which is thrown since we cannot call add here
            }

        } else if (mAllPlansDetails != null) {
            showAllPlans();
        }
    }

    public void showSubscriptionFragment() {
        // Reuses the existing summary when there is one, so only the first call adds a fragment,
        // and that one is not on the back stack.
        if (mSubcriptionFragment != null) {
            mSubcriptionFragment.initAll(mSubscription);

        } else {
            // Initialize the data
            Bundle data = new Bundle();
            data.putString(KEY_SUBSCRIPTION_INTENT, GardetraUtils.getJsonFromObject(mSubscription));

            // Initialize the fragment
            mSubcriptionFragment = SubscriptionSummaryFragment.newInstance(data);

            FragmentTransaction ft = getFragmentTransaction();

            try {
                // Display the fragment to the UI
                ft.add(R.id.plus_plan_container, mSubcriptionFragment, SubscriptionSummaryFragment.TAG).commit();

            } catch (IllegalStateException e) {
                // Calling add after onSaveInstanceState throw IllegalStateException
                // so
                // we catch this exception which is thrown since we cannot call add here
            }
        }

    }

    public void showNewPurchaseFragment() {
        Bundle data = new Bundle();

        // The checkout fragment is told this is a new purchase and gets both the chosen plan and
        // the purchase result.
        data.putBoolean(KEY_IS_NEW_PURCHASE_INTENT, true);
        data.putString(KEY_PLAN_DETAILS_INTENT, GardetraUtils.getJsonFromObject(mPurchasePlanDetails));
        data.putString(KEY_PLAN_PURCHASE_RESULT_INTENT, GardetraUtils.getJsonFromObject(mNewPlanPurchaseResult));

        PlanCheckoutFragment planCheckoutFragment = PlanCheckoutFragment.newInstance(data);

        FragmentTransaction ft = getFragmentTransaction();

        try {
            // Called from mPlanPurchaseHandler's async success, so commitAllowingStateLoss is
            // used; Back returns to the plan list.
            ft.add(R.id.plus_plan_container, planCheckoutFragment, PlanCheckoutFragment.TAG).addToBackStack(null)
                    .commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            // Calling add after onSaveInstanceState throw IllegalStateException
            // so
            // we catch this exception which is thrown since we cannot call add here
        }
    }

    /**
     * This point allows us to retrieve the data that corresponds to the row that the user tapped on
     *
     * @param v
     *            The tapped view
     */
    public void getNewPurchasePlanData(View v) {
        // The tapped row's tag must be a PlusPlanDetails; if building or sending the request
        // throws, the dialog is dismissed and the tap is dropped.
        showProgressDialog(null);

        mPurchasePlanDetails = (PlusPlanDetails) v.getTag();

        try {
            GardetraRestClient.purchasePlan(mPlanPurchaseHandler, mPurchasePlanDetails.getId());

        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    public void changePlan(int newPlanId) {
        // Set before the request so that the handler's follow-up getSubscription refreshes the
        // summary in place.
        mDoFreshSubscriptionPage = true;
        GardetraRestClient.changePlan(mPlanChangeHandler, newPlanId);
    }

    public void getAllPlansDetails() {
        // Shows no dialog of its own; showMembershipChangePage shows one, while the subscription
        // and cancellation paths do not add one here.
        try {
            GardetraRestClient.getAllPlansDetails(mAllPlansHandler);

        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    private void getSubscription() {
        // The dialog stays up until a handler callback dismisses it, or at once if the request
        // throws.
        showProgressDialog(null);

        try {
            GardetraRestClient.getSubscription(mSubscriptionHandler);

        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    public void cancelScheduledPlan() {
        // Success is handled by mCancelPlanChangeHandler, which clears the back stack and reloads
        // the subscription.
        GardetraRestClient.cancelPlanChange(mCancelPlanChangeHandler);
    }

    public void initPlanBenefitView(PlusPlanDetails planDetail, LinearLayout parent) {

        // Cost text is the currency symbol followed by the plan cost converted from cents.
        String planCostText = GardetraUtils.getCurrency()
                + GardetraUtils.convertCentsToDollarsNoDecimal(planDetail.getCostCents());

        TextView tvMonthlyBenefit = (TextView) parent.findViewById(R.id.monthly_benefit);
        Float monthlyBonus = planDetail.getSubscriptionBonusPercentage();

        // A non-null mainAvailable on the profile switches the labels between the in_xnk/on_reload
        // pair and the monthly/on_credit_buy pair.
        if (GardetraUserManager.getInstance().getCurrentUserProfile().mainAvailable != null) {
            if (monthlyBonus != null) {
                // The bonus is a fraction multiplied by 100, so 0.05 becomes 5.0 before
                // formatting, and the line reads cost, " + ", that number, "% " and the label on a
                // new line.
                tvMonthlyBenefit.setText(planCostText
                        + " + "
                        + GardetraUtils.convertFloatToStringNoTrailingZero(planDetail.getSubscriptionBonusPercentage() * 100)
                        + "% \n" + getString(R.string.in_xnk));

            } else {
                // With no monthly bonus, the text comes from formatPlanBenefitView with a null
                // bonus.
                GardetraUtils.formatPlanBenefitView(tvMonthlyBenefit, monthlyBonus, getString(R.string.in_xnk));
            }

        } else {
            if (monthlyBonus != null) {
                tvMonthlyBenefit.setText(planCostText
                        + " + "
                        + GardetraUtils.convertFloatToStringNoTrailingZero(planDetail.getSubscriptionBonusPercentage() * 100)
                        + "% \n" + getString(R.string.monthly));

            } else {
                GardetraUtils.formatPlanBenefitView(tvMonthlyBenefit, monthlyBonus, getString(R.string.monthly));
            }
        }

        Float creditBonus = planDetail.getPurchaseBonusPercentage();
        TextView tvCreditBuyBenefit = (TextView) parent.findViewById(R.id.credit_buy_benefit);
        if (GardetraUserManager.getInstance().getCurrentUserProfile().mainAvailable != null) {
            GardetraUtils.formatPlanBenefitView(tvCreditBuyBenefit, creditBonus, getString(R.string.on_reload));

        } else {
            GardetraUtils.formatPlanBenefitView(tvCreditBuyBenefit, creditBonus, getString(R.string.on_credit_buy));
        }

        Float offerBonus = planDetail.getOfferBonusPercentage();
        TextView tvOfferBenefit = (TextView) parent.findViewById(R.id.offer_benefit);
        // The offer line uses the same label whatever the profile holds.
        GardetraUtils.formatPlanBenefitView(tvOfferBenefit, offerBonus, getString(R.string.on_offers));
    }

    public void showPlusPlanErrorMessage(int errorCode, String error) {
        String title = getString(R.string.unable_to_process);

        if (error != null) {
            // A non-null error is passed through parseErrorMessage; if that returns null, the
            // generic message below is used.
            error = GardetraUtils.parseErrorMessage(error);
        }

        String message = error == null ? getResources().getString(R.string.unable_to_process_request) : error;

        // The title is always the fixed unable-to-process string; errorCode does not change the
        // dialog.
        GardetraUtils.showOneButtonDialog(SubscriptionActivity.this, message, title, false);
    }
}
