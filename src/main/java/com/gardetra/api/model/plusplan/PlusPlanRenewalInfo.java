/*
 * Holds renewal details parsed by Gson: the renewal date, the charge in cents, the next renewal
 * date and a final charge date, with every date kept as a raw string. Getters expose them
 * unchanged and toString lists them for logging.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;

public class PlusPlanRenewalInfo {

    @SerializedName("date")
    private String mDate;

    /**
     * Whole cents as a primitive int, so a missing key reads as 0.
     */
    @SerializedName("charge_cents")
    private int mChargeCents;

    @SerializedName("next_renewal_date")
    private String mNextRenewalDate;

    @SerializedName("final_charge_date")
    private String mFinalChargeDate;

    @Override
    public String toString() {
        return new StringBuilder().append("Renewal date: ").append(mDate)
                .append(", charge cents: ").append(mChargeCents)
                .append(", next renewal date: ").append(mNextRenewalDate)
                .append(", final charge date: ").append(mFinalChargeDate).toString();
    }

    public int getChargeCents() {
        return mChargeCents;
    }

    public String getNextRenewalDate() {
        return mNextRenewalDate;
    }

    public String getFinalChargeDate() {
        return mFinalChargeDate;
    }

    public String getDate() {
        return mDate;
    }

}
