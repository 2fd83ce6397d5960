/*
 * Carries a rate request's rate options and the account cash balance in cents.
 */
package com.gardetra.api.model.shippinglabel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ShippingLabelRatesResult {
    /**
     * Starts empty, so the getter returns a list until setRatesList stores the caller's own list
     * in its place.
     */
    List<ShippingLabelRate> mRatesList = new ArrayList<ShippingLabelRate>();

    @SerializedName("cash_balance_cents")
    Integer mCashBalanceCents;

    public void setRatesList(List<ShippingLabelRate> ratesList) {
        this.mRatesList = ratesList;
    }

    public List<ShippingLabelRate> getRatesList() {
        return mRatesList;
    }

    public Integer getCashBalanceCents() {
        return mCashBalanceCents;
    }
}
