/*
 * One rate option read by Gson from a response, with each field taken from the JSON key named in
 * its annotation and exposed through getters; only the reference can be changed after parsing.
 */
package com.gardetra.api.model.shippinglabel;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

/**
 * Individual shipping label rate
 */
public class ShippingLabelRate {
    @SerializedName("postage_cost")
    private Money mPostageCost;

    @SerializedName("insurance_cost")
    private Money mInsuranceCost;

    /**
     * A primitive, so a rate without "trackable" reads as false.
     */
    @SerializedName("trackable")
    private boolean mTrackable;

    @SerializedName("service_type")
    private String mServiceType;

    @SerializedName("days")
    private Integer mEstDeliveryDays;

    @SerializedName("reference")
    private ShippingLabelReference mReference;

    @SerializedName("applied_cash")
    private Money mAppliedCash;

    /**
     * Replaces whatever reference was parsed from the response.
     */
    public void setReference(ShippingLabelReference mReference) {
        this.mReference = mReference;
    }

    /**
     * Null when the response had no "days" value.
     */
    public Integer getEstDeliveryDays() {
        return mEstDeliveryDays;
    }

    public Money getInsuranceCost() {
        return mInsuranceCost;
    }

    public Money getPostageCost() {
        return mPostageCost;
    }

    public ShippingLabelReference getReference() {
        return mReference;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public boolean isTrackable() {
        return mTrackable;
    }

    public Money getAppliedCash() {
        return mAppliedCash;
    }
}
