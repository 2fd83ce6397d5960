package com.gardetra.api.model.shippinglabel;

import com.gardetra.api.model.Money;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the information about a requested parcel shipping rate
 */
public class ParcelInfo {
    public static final String PARCEL_TYPE_LETTER = "letter";
    public static final String PARCEL_TYPE_PACKAGE = "package";
    public static final String PARCEL_TYPE_ENVELOPE = "envelope";
    public static final String PARCEL_TYPE_DEFAULT = "default";
    public static final String PARCEL_TYPE_FLAT_RATE = "flat_regional";

    /**
     * Sentinel for mFromAddressId meaning no stored from-address; the request then carries the
     * full mFromAddress instead of an ID.
     */
    public static final int INVALID_FROM_ADDRESS_ID = -1;

    /**
     * The postage cost for this parcel. When the rates are calculated, this is set
     * to the corresponding rate.
     */
    private Money mPostageCost;

    /**
     * The insurance cost for this parcel. When the rates are calculated, this is set
     * to the corresponding rate.
     */
    private Money mInsuredCost;

    /**
     * The reference object to allow creation of the label after the fact
     */
    private ShippingLabelReference mReference;

    /**
     * The ID of the auction associated with this parcel rate
     */
    private int mAuctionId;
    /**
     * Indicates the shipping should track.
     */
    private boolean mIsTrackable;

    /**
     * The amount to insure the shipping
     */
    private Integer mInsuredAmount;

    /**
     * The ID of the address to ship the parcel to
     */
    private int mToAddressId;

    /**
     * The ID of the address to ship the parcel from
     */
    private int mFromAddressId;
    private ShippingAddress mFromAddress;

    /**
     * The weight of the parcel
     */
    private float mShippingWeight;

    /**
     * The width of the parcel
     */
    private float mWidth;

    /**
     * The height of the parcel
     */
    private float mHeight;

    /**
     * The length of the parcel
     */
    private float mLength;

    /**
     * Whether the parcel may not be bent
     */
    private boolean mNotBendable;

    /**
     * If this parcel is media mail or not
     */
    private boolean mIsMediaMail;

    /**
     * shape of the parcel
     */
    private String mShape;

    /**
     * Indicates if we are using cash balance or not
     */
    private boolean mUseCashBalance = true;

    /**
     * The cash balance available, when available
     */
    private Integer mAvailableCashBalance;

    /**
     * The amount of cash used for the shipping label.
     */
    private Money mAppliedCash;

    /**
     * Returns false if there is no known cash balance or it does not cover the postage
     * plus insurance cost.
     */
    public boolean hasEnoughCashForLabel() {
        // With no known balance the answer is always false, so cash mode cannot be offered before
        // a balance is set.
        if (mAvailableCashBalance == null) {
            return false;
        } else {
            // Compares in fractional units: a balance of 1000 covers postage 850 plus insurance
            // 150 exactly, but not 851 plus 150. Throws if mPostageCost has not been set.
            return (mAvailableCashBalance >= (mPostageCost.getFractionalInt() + (mInsuredCost != null ?
                    mInsuredCost.getFractionalInt() : 0)));
        }
    }

    /**
     * Constructor
     *
     * @param insuredAmount   The amount of money to insure the package
     * @param toAddressId     The address ID to ship to
     * @param fromAddressId   The address ID to ship from
     * @param shippingWeight  The weight of the shipping package
     * @param length          The length of the package
     * @param width           The width of the package
     * @param height          The height of the package
     * @param notBendable     Whether the package may not be bent
     * @param isMediaMail     If this shipping label is Media Mail
     * @param shape           Shape of the parcel
     * @param auctionId       The auction ID
     * @param shippingAddress The shipping address object (if there is no predefined fromAddressId)
     */
    public ParcelInfo(Integer insuredAmount, int toAddressId, int fromAddressId, float shippingWeight,
                      float length, float width, float height, boolean notBendable, boolean isMediaMail, String shape, int auctionId,
                      ShippingAddress shippingAddress) {
        mInsuredAmount = insuredAmount;
        mToAddressId = toAddressId;
        mFromAddressId = fromAddressId;
        mShippingWeight = shippingWeight;
        mLength = length;
        mWidth = width;
        mHeight = height;
        mNotBendable = notBendable;
        mIsMediaMail = isMediaMail;
        mShape = shape;
        mAuctionId = auctionId;
        mFromAddress = shippingAddress;
    }

    /**
     * Constructor
     *
     * @param insuredAmount   The amount of money to insure the package
     * @param toAddressId     The address ID to ship to
     * @param fromAddressId   The address ID to ship from
     * @param shippingWeight  The weight of the shipping package
     * @param notBendable     Whether the package may not be bent
     * @param isMediaMail     If this shipping label is Media Mail
     * @param shape           Shape of the parcel
     * @param auctionId       The auction ID
     * @param shippingAddress The shipping address object (if there is no predefined fromAddressId)
     */
    public ParcelInfo(Integer insuredAmount, int toAddressId, int fromAddressId, float shippingWeight,
                      boolean notBendable, boolean isMediaMail, String shape, int auctionId, ShippingAddress shippingAddress) {
        // Dimensions default to 0, which only matters for packages of 16 or more in weight, where
        // they are sent.
        this(insuredAmount, toAddressId, fromAddressId, shippingWeight, 0f, 0f, 0f, notBendable, isMediaMail, shape, auctionId, shippingAddress);
    }

    public boolean isTrackable() {
        return mIsTrackable;
    }

    public void setIsTrackable(boolean mIsTrackable) {
        this.mIsTrackable = mIsTrackable;
    }

    public void setPostageCostCents(Money postageCost) {
        mPostageCost = postageCost;
    }

    public Money getPostageCost() {
        return mPostageCost;
    }

    public Money getInsuredCost() {
        return mInsuredCost;
    }

    public void setInsuredCostCents(Money insuredCost) {
        this.mInsuredCost = insuredCost;
    }

    public ShippingLabelReference getReference() {
        return mReference;
    }

    public void setReference(ShippingLabelReference mReference) {
        this.mReference = mReference;
    }

    public int getAuctionId() {
        return mAuctionId;
    }

    public ShippingAddress getFromAddress() {
        return mFromAddress;
    }

    public int getFromAddressId() {
        return mFromAddressId;
    }

    /**
     * Unboxes mInsuredAmount, so this throws when no insured amount was given.
     */
    public float getInsuredAmount() {
        return mInsuredAmount;
    }

    public int getToAddressId() {
        return mToAddressId;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getShippingWeight() {
        return mShippingWeight;
    }

    public String getShape() {
        return mShape;
    }

    public boolean isNotBendable() {
        return mNotBendable;
    }

    public float getLength() {
        return mLength;
    }

    public boolean isMediaMail() {
        return mIsMediaMail;
    }

    public float getHeight() {
        return mHeight;
    }

    public boolean isCashBalanceMode() {
        return mUseCashBalance;
    }

    public void setCashBalanceMode(boolean useCashBalance) {
        this.mUseCashBalance = useCashBalance;
    }

    public int getAvailableCashBalance() {
        // Returns 0 when no balance is known; callers cannot tell that apart from an empty
        // balance.
        return mAvailableCashBalance == null? new Integer(0) : mAvailableCashBalance;
    }

    public void setCashBalance(Integer cashBalance) {
        mAvailableCashBalance = cashBalance;
    }

    public void setAppliedCash(Money appliedCash) {
        this.mAppliedCash = appliedCash;
    }

    public Money getAppliedCash() {
        return mAppliedCash == null? null : mAppliedCash;
    }

    public static RequestParams toRequestParams(Map<String, String> data, ParcelInfo info) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            params.put(entry.getKey().toString(), entry.getValue().toString());
        }
        // The nested from_address map is sent only with the sentinel ID; info.getFromAddress()
        // must then be non-null.
        if (info.getFromAddressId() == INVALID_FROM_ADDRESS_ID) {
            params.put("from_address", info.getFromAddress().toMap());
        }
        return params;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        // Built for form parameters, so every value is turned into a string, including "null" for
        // an unset insurance cost.
        map.put("apply_cash_balance", "" + mUseCashBalance);
        map.put("to_address_id", "" + mToAddressId);
        // Insurance fields are sent only for a positive insured amount; null or 0 sends none.
        if (mInsuredAmount != null && mInsuredAmount > 0) {
            map.put("insured_amount", "" + mInsuredAmount);
            map.put("insurance_cost", "" + mInsuredCost);
        }
        map.put("shape", mShape);
        // Throws if mShape is null, since a string switch dereferences its value.
        switch(mShape) {
            case PARCEL_TYPE_PACKAGE:
                map.put("weight", "" + mShippingWeight);
                // Dimensions are sent only from a weight of 16 up; lighter packages send weight
                // alone.
                if (mShippingWeight >= 16f) {
                    map.put("width", "" + mWidth);
                    map.put("height", "" + mHeight);
                    map.put("length", "" + mLength);
                }
                break;
            case PARCEL_TYPE_LETTER:
            case PARCEL_TYPE_ENVELOPE:
                map.put("weight", "" + mShippingWeight);
                map.put("not_bendable", "" + mNotBendable);
                map.put("media_mail", "" + mIsMediaMail);
                break;
            case PARCEL_TYPE_DEFAULT:
            case PARCEL_TYPE_FLAT_RATE:
            // Default, flat-rate and unknown shapes send no weight or size.
            default:
                break;
        }
        if (mFromAddressId != INVALID_FROM_ADDRESS_ID) {
            map.put("from_address_id", "" + mFromAddressId);
        }
        return map;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("to_address_id", mToAddressId);
            if (mInsuredAmount != null && mInsuredAmount > 0) {
                json.put("insured_amount", mInsuredAmount);
                // Needs mInsuredCost set whenever a positive insured amount exists, or this
                // throws.
                json.put("insurance_cost", mInsuredCost.getFractionalInt());
            }
            json.put("shape", mShape);
            switch (mShape) {
                case PARCEL_TYPE_PACKAGE:
                    json.put("weight", mShippingWeight);
                    if (mShippingWeight >= 16f) {
                        json.put("width", mWidth);
                        json.put("height", mHeight);
                        json.put("length", mLength);
                    }
                    break;
                case PARCEL_TYPE_LETTER:
                case PARCEL_TYPE_ENVELOPE:
                    json.put("weight", mShippingWeight);
                    json.put("not_bendable", mNotBendable);
                    json.put("media_mail", mIsMediaMail);
                    break;
                case PARCEL_TYPE_DEFAULT:
                case PARCEL_TYPE_FLAT_RATE:
                default:
                    break;
            }
            if (mFromAddressId != INVALID_FROM_ADDRESS_ID) {
                json.put("from_address_id", mFromAddressId);
            }
            // Throws if no reference was set; the reference is needed to create the label later.
            json.put("reference", mReference.toJson());
            // Runs after the earlier insurance block and overwrites both keys, so a positive
            // insurance cost is sent even when the insured amount is null, with 0 as the amount.
            if (mInsuredCost != null && mInsuredCost.getFractionalInt() > 0) {
                json.put("insurance_cost", mInsuredCost.getFractionalInt());
                json.put("insured_amount", mInsuredAmount != null ? mInsuredAmount : 0);
            }
        } catch (JSONException jse) {
            // ignored; whatever was added so far is returned
        }
        return json;
    }
}
