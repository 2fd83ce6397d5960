/*
 * Carries the result of buying a plan as Gson reads it: base and bonus credit amounts as Money,
 * today's date and the first renewal date as raw strings, a day of month and the exchange rates.
 * Nothing is computed here; getters return the parsed values and toString lists them for logs.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.ExchangeRates;
import com.gardetra.api.model.Money;

public class PlanPurchaseResult {

    @SerializedName("base")
    private Money mBase;

    @SerializedName("bonus")
    private Money mBonus;

    @SerializedName("today")
    private String mTodayDate;

    /**
     * A primitive int, so it reads as 0 when the key is absent from the response.
     */
    @SerializedName("day_of_month")
    private int mDayOfMonth;

    @SerializedName("first_renewal_date")
    private String mFirstRenewalDate;

    @SerializedName("exchange_rate")
    private ExchangeRates mExchangeRates;

    public Money getBaseCredits() {
        return mBase;
    }

    public Money getBonusCredits() {
        return mBonus;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public ExchangeRates getExchangeRates() {
        return mExchangeRates;
    }

    public String getFirstRenewalDate() {
        return mFirstRenewalDate;
    }

    public String getTodayDate() {
        return mTodayDate;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("base: ").append(mBase)
                .append(", bonus: ").append(mBonus)
                .append(", today: ").append(mTodayDate)
                .append(", day of month: ").append(mDayOfMonth)
                .append(", first renewal: ").append(mFirstRenewalDate)
                .append(", exchange rates: ").append(mExchangeRates).toString();
    }

}
