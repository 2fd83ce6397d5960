/*
 * Describes a credit deposit as parsed by Gson: its date, base and bonus Money amounts and a rate
 * lock date. The help link is not part of the parsed data; it comes from the application's string
 * constants each time it is asked for.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.api.model.Money;

public class PlusPlanCreditDeposit {

    @SerializedName("deposit_date")
    private String mDepositDate;

    @SerializedName("base")
    private Money mBase;

    @SerializedName("bonus")
    private Money mBonus;

    @SerializedName("rate_lock_date")
    private String mRateLockDate;

    public Money getBaseCredits() {
        return mBase;
    }

    public Money getBonusCredits() {
        return mBonus;
    }

    public String getDepositDate() {
        return mDepositDate;
    }

    /**
     * Looks up the constant under "plus.deposit_help_url" on every call through the application
     * singleton, so the application instance must exist before this runs.
     */
    public String getDepositHelpUrl() {
        return GardetraApplication.getInstance().getGardetraStringConstant("plus.deposit_help_url");
    }

    public String getRateLockDate() {
        return mRateLockDate;
    }

    @Override
    public String toString() {
        // Repeats the help url lookup that getDepositHelpUrl makes, so logging this object also
        // depends on the application instance.
        return new StringBuilder().append("dep date: ").append(mDepositDate)
                .append(", rate lock date: ").append(mRateLockDate)
                .append(", base: ").append(mBase)
                .append(", bonus: ").append(mBonus)
                .append(", help url: ").append(GardetraApplication.getInstance().getGardetraStringConstant("plus.deposit_help_url"))
                .toString();
    }

}
