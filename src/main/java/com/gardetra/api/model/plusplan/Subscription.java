/*
 * Represents a user's plan subscription as Gson maps it: the current plan and any scheduled plan,
 * the saved card, bonus earnings, the monthly deposit, renewal info, start date, status and a
 * cancellation reference. The nested objects are the other plan model classes, filled in the same
 * parse. isActive and isPastDue reduce the raw status string to two checks against the constants.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.stripe.CreditCard;

public class Subscription {

    public static final String TAG = Subscription.class.getSimpleName();

    /**
     * Status values compared against the parsed status; any other value, or null, makes both
     * isActive and isPastDue return false.
     */
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_PAST_DUE = "past_due";

    @SerializedName("current_plan")
    private PlusPlanDetails mCurrentPlan;

    @SerializedName("scheduled_plan")
    private PlusPlanDetails mScheduledPlan;

    @SerializedName("card")
    private CreditCard mCard;

    /**
     * An array of Money; getBonusCreditsEarned hands out this same array, so changes made by a
     * caller show up here.
     */
    @SerializedName("bonus_earnings")
    private Money[] mBonusEarnings;

    @SerializedName("monthly_deposit")
    private PlusPlanCreditDeposit mMonthlyDeposit;

    @SerializedName("renewal")
    private PlusPlanRenewalInfo mRenewalInfo;

    @SerializedName("start_date")
    private String mStartDate;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("cancellation_reference")
    private String mCancellationRef;

    @Override
    public String toString() {

        return new StringBuilder().append("start date: ").append(mStartDate)
                .append(", bonus earnings: ").append(mBonusEarnings.toString()).append(", can change: ")
                .append("\ncurrent plan: ").append(mCurrentPlan)
                .append("\nscheduled plan: ").append(mScheduledPlan)
                .append("\nmonthly deposit: ").append(mMonthlyDeposit)
                .append("\nrenewl info: ").append(mRenewalInfo)
                .append("\ncard: ").append(mCard)
                .append("\nstatus: ").append(mStatus).toString();
    }

    public PlusPlanDetails getCurrentPlan() {
        return mCurrentPlan;
    }

    public PlusPlanDetails getScheduledPlan() {
        return mScheduledPlan;
    }

    public CreditCard getSavedCard() {
        return mCard;
    }

    public Money[] getBonusCreditsEarned() {
        return mBonusEarnings;
    }

    public PlusPlanCreditDeposit getCreditDeposit() {
        return mMonthlyDeposit;
    }

    public PlusPlanRenewalInfo getRenewalInfo() {
        return mRenewalInfo;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Calls equals on the constant, so a null status yields false instead of throwing.
     */
    public boolean isActive() {
        return STATUS_ACTIVE.equals(mStatus);
    }

    public boolean isPastDue() {
        return STATUS_PAST_DUE.equals(mStatus);
    }

    public String getCancellationRef() {
        return mCancellationRef;
    }
}
