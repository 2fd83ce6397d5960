/*
 * Holds a checkout price breakdown: the item price, three payment groups (credits, store credit,
 * main), the amount due with a fee flag, and a checkout hash. Each payment group has an amount, a
 * rate and a contribution. Values arrive from a server JSON object or from a Parcel. toJsonObject
 * rebuilds a nested JSON object from them, and writeToParcel mirrors the Parcel constructor field
 * by field. Only getters follow construction; no method here changes the values.
 */
package com.gardetra.api.model.auctionpurchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.GardetraDataModel;
import com.gardetra.api.model.Money;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutData extends GardetraDataModel{

    //  name of each of the data keys each money has
    private static final String kAmount = "amount";
    private static final String kRate = "rate";
    private static final String kContribution = "contribution";
    private static final String kMain = "main";
    private static final String kFeeApplied = "fee_applied";

    //  keys for each money
    private static final String kPrice = "price";
    private static final String kCredits = "credits";
    private static final String kStoreCredit = "store_credit";
    /**
     * For example, kMain + "." + kAmount gives "main.amount". The JSON constructor passes these
     * dotted strings to the parser, but toJsonObject nests each field under the bare group key
     * instead.
     */
    private static final String kMainAmount = kMain + "." + kAmount;
    private static final String kMainRate = kMain + "." + kRate;
    private static final String kMainContribution = kMain + "." + kContribution;
    private static final String kCreditsAmount = kCredits + "." + kAmount;
    private static final String kCreditsRate = kCredits + "." + kRate;
    private static final String kCreditsContribution = kCredits + "." + kContribution;
    private static final String kStoreCreditAmount = kStoreCredit + "." + kAmount;
    private static final String kStoreCreditRate = kStoreCredit + "." + kRate;
    private static final String kStoreCreditContribution = kStoreCredit + "." + kContribution;
    private static final String kAmountDue = "amount_due";
    private static final String kAmountDueAmount = kAmountDue + "." + kAmount;
    private static final String kAmountDueRate = kAmountDue + "." + kRate;
    private static final String kAmountDueContribution = kAmountDue + "." + kContribution;
    private static final String kAmountDueFeeApplied = kAmountDue + "." + kFeeApplied;
    private static final String kCheckoutHash = "checkout_hash";

    /**
     * The Gson annotations use the same key strings that the JSON constructor passes to the
     * parser.
     */
    @SerializedName(kPrice)
    private Money mPrice;

    @SerializedName(kCreditsAmount)
    private Money mCreditsAmount;

    @SerializedName(kCreditsRate)
    private float mCreditsRate;

    @SerializedName(kCreditsContribution)
    private Money mCreditsContribution;

    @SerializedName(kStoreCreditAmount)
    private Money mStoreCreditAmount;

    @SerializedName(kStoreCreditRate)
    private float mStoreCreditRate;

    @SerializedName(kStoreCreditContribution)
    private Money mStoreCreditContribution;

    @SerializedName(kMainAmount)
    private Money mMainAmount;

    @SerializedName(kMainRate)
    private float mMainRate;

    @SerializedName(kMainContribution)
    private Money mMainContribution;

    @SerializedName(kAmountDueAmount)
    private Money mAmountDueAmount;

    @SerializedName(kAmountDueRate)
    private float mAmountDueRate;

    @SerializedName(kAmountDueContribution)
    private Money mAmountDueContribution;

    @SerializedName(kAmountDueFeeApplied)
    private boolean mAmountDueFeeApplied;

    @SerializedName(kCheckoutHash)
    private String mCheckoutHash;

    /**
     * Each value is read by its key through the shared parser, so the order of these reads does
     * not matter here, unlike in the Parcel constructor.
     */
    public CheckoutData(JSONObject jsonObject){
        mPrice = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kPrice, Money.class);

        mCreditsAmount = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kCreditsAmount, Money.class);
        mCreditsRate = GardetraJSONParser.getFloat(jsonObject, kCreditsRate);
        mCreditsContribution = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kCreditsContribution, Money.class);

        mStoreCreditAmount = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kStoreCreditAmount, Money.class);
        mStoreCreditRate = GardetraJSONParser.getFloat(jsonObject, kStoreCreditRate);
        mStoreCreditContribution = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kStoreCreditContribution, Money.class);

        mMainAmount = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kMainAmount, Money.class);
        mMainRate = GardetraJSONParser.getFloat(jsonObject, kMainRate);
        mMainContribution = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kMainContribution, Money.class);

        mAmountDueAmount = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kAmountDueAmount, Money.class);
        mAmountDueRate = GardetraJSONParser.getFloat(jsonObject, kAmountDueRate);
        mAmountDueContribution = (Money) GardetraJSONParser.getGardetraObject(jsonObject, kAmountDueContribution, Money.class);
        mAmountDueFeeApplied = GardetraJSONParser.getBoolean(jsonObject, kAmountDueFeeApplied);

        mCheckoutHash = GardetraJSONParser.getString(jsonObject, kCheckoutHash);
    }

    /**
     * Reads in exactly the order writeToParcel writes: price first, then credits, store credit and
     * main, each as amount, rate and contribution, then the amount due with its fee flag, then the
     * hash. Reordering either side misaligns every later field.
     */
    public CheckoutData(Parcel in){
        // readParcelable uses Money's class loader to recreate each Money. A Money written as null
        // comes back as null, so the optional groups survive a round trip.
        mPrice = (Money) in.readParcelable(Money.class.getClassLoader());

        mCreditsAmount = (Money) in.readParcelable(Money.class.getClassLoader());
        mCreditsRate = in.readFloat();
        mCreditsContribution = (Money) in.readParcelable(Money.class.getClassLoader());

        mStoreCreditAmount = (Money) in.readParcelable(Money.class.getClassLoader());
        mStoreCreditRate = in.readFloat();
        mStoreCreditContribution = (Money) in.readParcelable(Money.class.getClassLoader());

        mMainAmount = (Money) in.readParcelable(Money.class.getClassLoader());
        mMainRate = in.readFloat();
        mMainContribution = (Money) in.readParcelable(Money.class.getClassLoader());

        mAmountDueAmount = (Money) in.readParcelable(Money.class.getClassLoader());
        mAmountDueRate = in.readFloat();
        mAmountDueContribution = (Money) in.readParcelable(Money.class.getClassLoader());
        // The fee flag travels as an int, and 1 means true.
        mAmountDueFeeApplied = in.readInt() == 1;
        mCheckoutHash = in.readString();
    }

    public static final Parcelable.Creator<CheckoutData> CREATOR = new Parcelable.Creator<CheckoutData>() {
        public CheckoutData createFromParcel(Parcel in) {
            return new CheckoutData(in);
        }

        public CheckoutData[] newArray(int size) {
            return new CheckoutData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeParcelable records the class name before each Money's own fields and writes a null
        // marker when the Money is null.
        out.writeParcelable(mPrice, flags);

        out.writeParcelable(mCreditsAmount, flags);
        out.writeFloat(mCreditsRate);
        out.writeParcelable(mCreditsContribution, flags);

        out.writeParcelable(mStoreCreditAmount, flags);
        out.writeFloat(mStoreCreditRate);
        out.writeParcelable(mStoreCreditContribution, flags);

        out.writeParcelable(mMainAmount, flags);
        out.writeFloat(mMainRate);
        out.writeParcelable(mMainContribution, flags);

        out.writeParcelable(mAmountDueAmount, flags);
        out.writeFloat(mAmountDueRate);
        out.writeParcelable(mAmountDueContribution, flags);
        // Booleans are written as 1 or 0 to match the int comparison in the Parcel constructor.
        out.writeInt(mAmountDueFeeApplied ?  1 : 0);
        out.writeString(mCheckoutHash);
    }

    /**
     * Rebuilds the nested form. The price sits at the top level, and each payment group becomes an
     * object holding amount, rate and contribution. amount_due holds the same three fields plus
     * fee_applied. Any JSONException makes the method return null instead of a partial object.
     */
    public JSONObject toJsonObject(){
        JSONObject purchaseJsonObj = new JSONObject();
        try {
            purchaseJsonObj.put(kPrice, mPrice.toJsonObject());

            // A group is written only when its amount is present. With a null amount, the whole
            // group key is left out of the output.
            if (mCreditsAmount != null) {
                JSONObject credits = new JSONObject();
                credits.put(kAmount, mCreditsAmount.toJsonObject());
                // The float passes through its decimal string before it becomes a double, so 0.1f
                // is stored as 0.1 rather than the widened 0.10000000149011612. A NaN or infinite
                // rate makes put throw a JSONException, so the method returns null.
                credits.put(kRate, Double.parseDouble(String.valueOf(mCreditsRate)));
                credits.put(kContribution, mCreditsContribution.toJsonObject());
                purchaseJsonObj.put(kCredits, credits);
            }
            if (mStoreCreditAmount != null) {
                JSONObject storeCredit = new JSONObject();
                storeCredit.put(kAmount, mStoreCreditAmount.toJsonObject());
                storeCredit.put(kRate, Double.parseDouble(String.valueOf(mStoreCreditRate)));
                storeCredit.put(kContribution, mStoreCreditContribution.toJsonObject());
                purchaseJsonObj.put(kStoreCredit, storeCredit);
            }

            if(mMainAmount != null){
                JSONObject mainCurrency = new JSONObject();
                mainCurrency.put(kAmount, mMainAmount.toJsonObject());
                mainCurrency.put(kRate, Double.parseDouble(String.valueOf(mMainRate)));
                mainCurrency.put(kContribution, mMainContribution.toJsonObject());
                purchaseJsonObj.put(kMain, mainCurrency);
            }

            // amount_due is always written, unlike the three conditional groups above.
            JSONObject amountDue = new JSONObject();
            amountDue.put(kAmount, mAmountDueAmount.toJsonObject());
            amountDue.put(kRate, Double.parseDouble(String.valueOf(mAmountDueRate)));
            amountDue.put(kContribution, mAmountDueContribution.toJsonObject());
            amountDue.put(kFeeApplied, mAmountDueFeeApplied);
            purchaseJsonObj.put(kAmountDue, amountDue);
            // With a null hash, JSONObject.put removes the key instead of storing a value, so the
            // output then has no checkout_hash.
            purchaseJsonObj.put(kCheckoutHash, mCheckoutHash);

        } catch (JSONException ignored) {
            return null;
        }

        return purchaseJsonObj;
    }

    public Money getPrice() {
        return mPrice;
    }

    public Money getCreditsAmount() {
        return mCreditsAmount;
    }

    public float getCreditsRate() {
        return mCreditsRate;
    }

    public Money getCreditsContribution() {
        return mCreditsContribution;
    }

    public Money getStoreCreditAmount() {
        return mStoreCreditAmount;
    }

    public float getStoreCreditRate() {
        return mStoreCreditRate;
    }

    public Money getStoreCreditContribution() {
        return mStoreCreditContribution;
    }

    public Money getMainAmount() {
        return mMainAmount;
    }

    public float getMainRate() {
        return mMainRate;
    }

    public Money getMainContribution() {
        return mMainContribution;
    }

    public Money getAmountDueAmount() {
        return mAmountDueAmount;
    }

    public float getAmountDueRate() {
        return mAmountDueRate;
    }

    public Money getAmountDueContribution() {
        return mAmountDueContribution;
    }

    public boolean getAmountDueFeeApplied() {
        return mAmountDueFeeApplied;
    }

    public String getCheckoutHash() {
        return mCheckoutHash;
    }
}
