/*
 * Gathers what a purchase flow needs for one auction item: the checkout figures, optional GinData,
 * delivery flags and the auction id. Shipping options, image URL and description are set
 * afterwards through setters. It is a plain in-memory holder with no JSON or Parcel support.
 */
package com.gardetra.api.model.auctionpurchase;

import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.GinData;

public class ItemPurchaseInfo {

    private CheckoutData mCheckoutData;
    private GinData mGinData;
    private boolean mIsDigitalDelivery;
    private boolean mIsLocalPickup;
    private int mAuctionId;
    private AuctionShippingCost[] mShippingInfo;
    private String mImageUrl;
    private String mDescription;

    /**
     * Takes the checkout data from ginData, so ginData must not be null. It then keeps ginData
     * itself so that isGinPurchase reports true.
     */
    public ItemPurchaseInfo(GinData ginData, boolean isDigitalDelivery, boolean isLocalPickup, int auctionId) {
        this(ginData.checkoutData, isDigitalDelivery, isLocalPickup, auctionId);
        mGinData = ginData;
    }

    public ItemPurchaseInfo(CheckoutData checkoutData, boolean isDigitalDelivery, boolean isLocalPickup, int auctionId) {
        mCheckoutData = checkoutData;
        mIsDigitalDelivery = isDigitalDelivery;
        mIsLocalPickup = isLocalPickup;
        mAuctionId = auctionId;
    }

    /**
     * Reads the amount-due Money from the checkout data and returns its getFractionalInt value.
     * Both the checkout data and its amount due must be present.
     */
    public int getVestaAmountDue() {
        return mCheckoutData.getAmountDueAmount().getFractionalInt();
    }

    /**
     * True when at least one shipping option has a cost other than the string "free". For example,
     * costs {"free", "4.99"} give true and {"free"} gives false. Null or empty shipping info also
     * gives false. A null cost string counts as paid, because "free".equals(null) is false.
     */
    public boolean isPaidShipping() {
        if (mShippingInfo == null || mShippingInfo.length == 0) {
            return false;
        } else {
            for (AuctionShippingCost shippingCost : mShippingInfo) {
                if (!"free".equals(shippingCost.shippingCost)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGinPurchase() {
        return mGinData != null;
    }

    public void setGinData(GinData ginData) {
        mGinData = ginData;
    }

    public GinData getGinData() {
        return mGinData;
    }

    public AuctionShippingCost[] getShippingInfo() {
        return mShippingInfo;
    }

    public void setShippingInfo(AuctionShippingCost[] shipping) {
        mShippingInfo = shipping;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isDigitalDelivery() {
        return mIsDigitalDelivery;
    }

    public boolean isLocalPickup() {
        return mIsLocalPickup;
    }

    public int getAuctionId() {
        return mAuctionId;
    }

    public CheckoutData getCheckoutData() {
        return mCheckoutData;
    }

}
