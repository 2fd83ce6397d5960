/*
 * Holds a referral code with the Money amounts for the referee and the referrer, read by Gson,
 * plus a map from service name to share content. The map has no serialized name and is supplied
 * through setSharingContentsMap; its keys are compared against the LTShareContent service name
 * constants.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

import java.util.Map;

public class ReferralInfo {

    @SerializedName("code")
    private String mCode;

    @SerializedName("referee_amount")
    private Money mRefereeAmount;

    @SerializedName("referrer_amount")
    private Money mRefererAmount;

    private Map<String, LTShareContent> mSharingContentsMap;

    public String getCode() {
        return mCode;
    }

    public Money getRefereeAmount() {
        return mRefereeAmount;
    }

    public Money getRefererAmount() {
        return mRefererAmount;
    }

    public Map<String, LTShareContent> getSharingContentsMap() {
        return mSharingContentsMap;
    }

    public void setSharingContentsMap(Map<String, LTShareContent> map) {
        mSharingContentsMap = map;
    }

    /**
     * Looks up the facebook and email entries in the sharing map, so the map must be set before
     * this is called; a key with no entry prints "null".
     */
    @Override
    public String toString() {
        return new StringBuilder().append("code: ").append(mCode).append(", referrer amount: ")
                .append(mRefererAmount).append(", refereee amount: ").append(mRefereeAmount)
                .append(" - ").append(mSharingContentsMap.get(LTShareContent.FB_SERVICE_NAME))
                .append(" - ").append(mSharingContentsMap.get(LTShareContent.EMAIL_SERVICE_NAME))
                .toString();
    }

}
