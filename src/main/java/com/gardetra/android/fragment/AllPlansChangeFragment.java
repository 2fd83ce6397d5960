/*
 * Turns the inherited plan list into a plan-change screen by hiding the FAQs and the default
 * header and showing a header that explains when a change takes effect. Each plan row is labelled
 * as the current plan, the scheduled plan, or left without a label. Tapping a row forwards it to
 * SubscriptionActivity.showPlanChangeFragment unless that row is the current or scheduled plan.
 * All of this runs after super.onActivityCreated, because it relies on the inherited mSubscription
 * and mPlanViewsList being filled by then.
 */
package com.gardetra.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.plusplan.PlusPlanDetails;

public class AllPlansChangeFragment extends AllPlansFragment {
    public static final String TAG = AllPlansChangeFragment.class.getSimpleName();
    /**
     * -1 means no plan; mScheduledPlanId keeps it when no plan is scheduled, so that check matches
     * no row.
     */
    private int mCurrentPlanId  = -1;
    private int mScheduledPlanId  = -1;

    public AllPlansChangeFragment() {

    }

    @Override
    protected void setFaqData() {
        mFaqsContainer.setVisibility(View.GONE);
        mFaqsHeaderTv.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);
        // Called after super so the FAQ views end up hidden whatever the parent set up.
        setFaqData();
        initTopHeaderContainer();
        initViewsAndLabels();

        // These fields feed the click listener; initViewsAndLabels computes its own local copies
        // of the same ids.
        mCurrentPlanId = mSubscription.getCurrentPlan().getId();
        PlusPlanDetails scheduledPlan = mSubscription.getScheduledPlan();
        if (scheduledPlan != null) {
            mScheduledPlanId = scheduledPlan.getId();
        }
    }

    private void initViewsAndLabels() {
        int scheduledPlanId = -1;
        if (mSubscription.getScheduledPlan() != null) {
            scheduledPlanId = mSubscription.getScheduledPlan().getId();
        }
        int currentPlanId = mSubscription.getCurrentPlan().getId();

        for (View planView : mPlanViewsList) {
            PlusPlanDetails plan = (PlusPlanDetails) planView.getTag();
            planView.setOnClickListener(null);
            // Replaces any listener the parent attached, so taps go to the change handler instead.
            planView.setOnClickListener(mChangePlanClickListener);

            int planId = plan.getId();
            // The current-plan check comes first, so a plan that is both current and scheduled is
            // labelled as current.
            if (planId == currentPlanId) {
                setPlanLabel(planView, getString(R.string.current_plan),
                        getResources().getColor(R.color.light_green));
                // The chevron is hidden because tapping this row does nothing.
                planView.findViewById(R.id.chevron).setVisibility(View.INVISIBLE);
            } else if (planId == scheduledPlanId) {
                setPlanLabel(planView, getString(R.string.scheduled_plan),
                        getResources().getColor(R.color.light_green));
                planView.findViewById(R.id.chevron).setVisibility(View.INVISIBLE);
            } else {
                planView.findViewById(R.id.plan_label).setVisibility(View.GONE);
            }
        }
    }

    private void initTopHeaderContainer() {
        mTopImageAndDescriptionContainer.setVisibility(View.GONE);
        mPlanChangeTopContainer.setVisibility(View.VISIBLE);
        mPlanChangeHeaderTv.setText(getString(R.string.change_membership_all_caps));

        String receivedString;
        // An active subscription shows the renewal date and the current plan in bold; otherwise
        // the on-hold text is shown in orange.
        if (mSubscription.isActive()) {
            String firstSentenceString = String.format(getString(R.string.change_membership_description),
                    GardetraUtils.formatDate(mSubscription.getRenewalInfo().getDate(), true));
            String secondSentenceString = getString(R.string.change_membership_until_then)
                    + " <b>" + mSubscription.getCurrentPlan().getPlanName()
                    + "</b> " + getString(R.string.membership);
            receivedString = firstSentenceString + " " + secondSentenceString;
        } else {
            String firstSentenceString = getString(R.string.change_on_hold_plan)
                    + " <b>" + getString(R.string.on_hold) + "</b>.";
            String secondSentenceString = getString(R.string.membership_change_will_take_effect);
            receivedString = firstSentenceString + " " + secondSentenceString;
            mPlanChangeDescTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
        }
        // Html.fromHtml renders the <b> tags built into the sentences above.
        mPlanChangeDescTv.setText(Html.fromHtml(receivedString));
    }

    public static AllPlansChangeFragment newInstance(Bundle args) {
        AllPlansChangeFragment fragment = new AllPlansChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View.OnClickListener mChangePlanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlusPlanDetails planDetails = (PlusPlanDetails) v.getTag();
            int planId = planDetails.getId();
            // Taps on the current or scheduled plan are ignored; any other plan opens the change
            // flow using the tapped view.
            if (planId == mScheduledPlanId || planId == mCurrentPlanId) {
                // Current or scheduled plan: nothing to change
            } else {
                ((SubscriptionActivity) getActivity()).showPlanChangeFragment(v);
            }
        }
    };
}
