/*
 * Describes one plan as Gson maps it: id, name, cost, images and three bonus rates. getRate picks
 * one of the three rates by a type key, isPlanFresh compares that rate with the latest one the
 * plus manager reports for the same key, and getBonusAmount multiplies an amount by the chosen
 * rate. Rates are boxed Floats, so an absent key stays null rather than 0.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.api.model.Money;

public class PlusPlanDetails {

    @SerializedName("id")
    private int mId;

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("cost")
    private Money mCost;

    @SerializedName("name")
    private String mPlanName;

    /**
     * Nullable; read through getRate with the "SUBSCRIPTION_PLUS_RATE" key, as the purchase and
     * offer rates are with their own keys.
     */
    @SerializedName("monthly_deposit_bonus")
    private Float mSubscriptionBonusPercentage;

    @SerializedName("reload_bonus")
    private Float mPurchaseBonusPercentage;

    @SerializedName("reload_bonus_image_url")
    private String mPurchaseBonusImageUrl;

    @SerializedName("offer_bonus")
    private Float mOfferBonusPercentage;

    @SerializedName("offer_bonus_image_url")
    private String mBonusImageUrl;

    /**
     * True when this plan's rate and the manager's latest rate for the same type are both null, or
     * both present and equal as floats. For example 0.1 against 0.1 gives true, 0.1 against 0.15
     * gives false, and null against 0.1 gives false.
     */
    public boolean isPlanFresh(String rateType) {
        Float rate = getRate(rateType);
        Float latestRate = GardetraPlusManager.getInstance().getLatestPlusRate(rateType);
        // Comparing floatValue() compares the numbers; == on the boxed Floats themselves would
        // compare references.
        return (latestRate == null && rate == null) || (latestRate != null && rate != null && latestRate.floatValue() == rate.floatValue());
    }

    public Float getRate(String rateType) {
        switch (rateType) {
            case "SUBSCRIPTION_PLUS_RATE":
                return mSubscriptionBonusPercentage;

            case "PURCHASE_PLUS_RATE":
                return mPurchaseBonusPercentage;

            case "OFFER_PLUS_RATE":
                return mOfferBonusPercentage;

            // Any other key, including one of the three spelled differently, gives null.
            default:
                return null;
        }
    }

    /**
     * Multiplies the amount by the rate for rateType and rounds to the nearest int; for example
     * 333 at 0.15 is 49.95, giving 50. The rate is unboxed here, so the type must map to a
     * non-null rate.
     */
    public int getBonusAmount(int reloadPurchaseAmount, String rateType) {
        return Math.round(reloadPurchaseAmount * getRate(rateType));
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Image url: ").append(mImageUrl)
                .append(" Id: ").append(mId)
                .append(", Cost Cents: ").append(mCost.getFractionalInt())
                .append(", Name: ").append(mPlanName)
                .append(", Subscription rate: ").append(mSubscriptionBonusPercentage)
                .append(", Purchase rate: ").append(mPurchaseBonusPercentage)
                .append(", Offer rate: ").append(mOfferBonusPercentage)
                .append(" Bonus Image Url: ").append(mBonusImageUrl).toString();
    }

    public int getId() {
        return mId;
    }

    public int getCostCents() {
        return mCost.getFractionalInt();
    }

    public String getPlanName() {
        return mPlanName;
    }

    public Float getSubscriptionBonusPercentage() {
        return mSubscriptionBonusPercentage;
    }

    public Float getPurchaseBonusPercentage() {
        return mPurchaseBonusPercentage;
    }

    public Float getOfferBonusPercentage() {
        return mOfferBonusPercentage;
    }

    public String getBonusImageUrl() {
        return mBonusImageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getPurchaseBonusImageUrl() {
        return mPurchaseBonusImageUrl;
    }

}
