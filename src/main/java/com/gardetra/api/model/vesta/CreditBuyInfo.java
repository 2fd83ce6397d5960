/*
 * Describes the options for buying credits: rate and package lists, custom credit limits,
 * verification cost and rate, an exchange rate, the processor name and two flags. An instance is
 * built from a JSON object through GardetraJSONParser and passed between Android components as a
 * Parcelable, with writeToParcel and the Parcel constructor handling the same fields in the same
 * order. The exchange rate object is private and is exposed only through getRate, getRateTime and
 * getRateHash.
 */
package com.gardetra.api.model.vesta;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.ExchangeRates;
import com.gardetra.api.model.GardetraCreditRate;
import com.gardetra.api.model.GardetraDataModel;

import org.json.JSONObject;

public class CreditBuyInfo extends GardetraDataModel {

    /**
     * Processor names that callers can compare getProcessorType against.
     */
    public static final String PROCESSOR_VESTA = "vesta";
    public static final String PROCESSOR_STRIPE = "stripe";

    private static final String kRates = "rates";
    private static final String kProcessor = "processor";
    private static final String kRequestLocation = "request_location";
    private static final String kVerificationCostCents = "verification_cost_cents";
    private static final String kMinCustomCredits = "min_custom_credits";
    private static final String kMaxCustomCredits = "max_custom_credits";
    private static final String kVerificationRate = "verification_rate";
    private static final String kExchangeRate = "exchange_rate";
    private static final String kPackages = "packages";
    private static final String kPromotePlus = "promote_plus";

    public GardetraCreditRate[] rates;
    private String mProcessorType;
    private boolean mLocationRequest;
    private int mCostCentVerfication;
    public int minCustomCredits;
    public int maxCustomCredits;
    public GardetraCreditRate verificationRate;
    private ExchangeRates mExchangeRate;
    public GardetraCreditRate[] packages;
    /**
     * Null when the JSON has no "promote_plus" key and the parsed boolean otherwise, so callers
     * can tell an absent flag from false.
     */
    public Boolean mPromotePlus;

    public CreditBuyInfo(JSONObject jsonObject) {

        minCustomCredits = GardetraJSONParser.getInt(jsonObject, kMinCustomCredits);
        maxCustomCredits = GardetraJSONParser.getInt(jsonObject, kMaxCustomCredits);
        rates = GardetraJSONParser.getArrayOfGardetraObject(jsonObject, kRates, GardetraCreditRate.class);
        verificationRate = GardetraJSONParser.getGardetraObject(jsonObject, kVerificationRate, GardetraCreditRate.class);
        mExchangeRate = GardetraJSONParser.getGardetraObject(jsonObject, kExchangeRate, ExchangeRates.class);
        packages = GardetraJSONParser.getArrayOfGardetraObject(jsonObject, kPackages, GardetraCreditRate.class);
        mProcessorType = GardetraJSONParser.getString(jsonObject, kProcessor);
        mLocationRequest = GardetraJSONParser.getBoolean(jsonObject, kRequestLocation);
        mCostCentVerfication = GardetraJSONParser.getInt(jsonObject, kVerificationCostCents);

        // The key is checked first so that a missing key leaves the flag null rather than taking a
        // value from getBoolean.
        if (GardetraJSONParser.hasKey(jsonObject, kPromotePlus)) {
            mPromotePlus = GardetraJSONParser.getBoolean(jsonObject, kPromotePlus);
        } else {
            mPromotePlus = null;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order is the wire format: rates, processor, location flag, verification cost, min
     * and max credits, verification rate, exchange rate, promote flag, packages. The Parcel
     * constructor reads in exactly this order, so adding or moving a field means changing both
     * methods; otherwise every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        //have annoying null check for rates d/t json parsing
        if (rates != null && rates.length != 0) {
            // The count goes ahead of the typed array so that the reader can allocate an array of
            // that size, which readTypedArray then fills.
            dest.writeInt(rates.length);
            dest.writeTypedArray(rates, flags);
        } else {
            // A null array and an empty array both become a count of 0, which the reader turns
            // back into null.
            dest.writeInt(0);
        }

        dest.writeString(mProcessorType);
        // Booleans are written as int 1 or 0 and are read back by comparing with 1.
        dest.writeInt(mLocationRequest ? 1 : 0);
        dest.writeInt(mCostCentVerfication);
        dest.writeInt(minCustomCredits);
        dest.writeInt(maxCustomCredits);

        dest.writeParcelable(verificationRate, flags);
        dest.writeParcelable(mExchangeRate, flags);

        dest.writeInt((mPromotePlus != null && mPromotePlus) ? 1 : 0);

        //have annoying null check for packages d/t json parsing
        if (packages != null && packages.length != 0) {
            dest.writeInt(packages.length);
            dest.writeTypedArray(packages, flags);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel and to create typed arrays of
     * them.
     */
    public static final Parcelable.Creator<CreditBuyInfo> CREATOR = new Parcelable.Creator<CreditBuyInfo>() {
        public CreditBuyInfo createFromParcel(Parcel in) {
            return new CreditBuyInfo(in);
        }

        public CreditBuyInfo[] newArray(int size) {
            return new CreditBuyInfo[size];
        }
    };

    public CreditBuyInfo(Parcel in) {

        int ratesLength = in.readInt();

        //have annoying null check for rates d/t json parsing
        if (ratesLength == 0) {
            rates = null;
        } else {
            rates = new GardetraCreditRate[ratesLength];
            in.readTypedArray(rates, GardetraCreditRate.CREATOR);
        }

        mProcessorType = in.readString();
        mLocationRequest = (in.readInt() == 1);
        mCostCentVerfication = in.readInt();

        minCustomCredits = in.readInt();
        maxCustomCredits = in.readInt();

        // Nested Parcelables need a class loader to find their CREATOR; each loader here matches
        // the class written at the same step in writeToParcel.
        verificationRate = in.readParcelable(GardetraCreditRate.class.getClassLoader());
        mExchangeRate = in.readParcelable(ExchangeRates.class.getClassLoader());
        mPromotePlus = in.readInt() == 1;

        int packagesLength = in.readInt();
        //have annoying null check for packages d/t json parsing
        if (packagesLength == 0) {
            packages = null;
        } else {
            packages = new GardetraCreditRate[packagesLength];
            in.readTypedArray(packages, GardetraCreditRate.CREATOR);
        }

    }

    public String getProcessorType() {
        return mProcessorType;
    }

    public boolean isLocationRequest() {
        return mLocationRequest;
    }

    public int getCostCentVerfication() {
        return mCostCentVerfication;
    }

    public float getRate() {
        return mExchangeRate.getRate();
    }

    public String getRateTime() {
        return mExchangeRate.getRateTime();
    }

    public String getRateHash() {
        return mExchangeRate.getRateHash();
    }

    public Boolean getPromotePlus() {
        return mPromotePlus;
    }

}
