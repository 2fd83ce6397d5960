/*
 * Describes the limits and options for a reload: a location-request flag, minimum and maximum
 * Money, an exchange rate and optional suggested amounts. An instance is built either from a
 * server JSONObject through GardetraJSONParser or from an Android Parcel via CREATOR.
 * writeToParcel must write the fields in exactly the order the Parcel constructor reads them. The
 * XNK methods convert a Money amount through the exchange rate into a BigInteger via
 * GardetraUtils.
 */
package com.gardetra.api.model.vesta;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.ExchangeRates;
import com.gardetra.api.model.GardetraDataModel;
import com.gardetra.api.model.Money;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONObject;

public class ReloadInfo extends GardetraDataModel {

    private boolean mRequestLocation;
    private Money mMinimum;
    private Money mMaximum;
    private ExchangeRates mExchangeRate;
    private SuggestedAmount[] mSuggestedAmounts;

    private static final String kRequestLocation = "request_location";
    private static final String kMinimum = "minimum";
    private static final String kMaximum = "maximum";
    private static final String kExchangeRate = "exchange_rate";
    private static final String kSuggestedAmounts = "suggested_amounts";

    public ReloadInfo(JSONObject reloadInfoJson) {
        mRequestLocation = GardetraJSONParser.getBoolean(reloadInfoJson, kRequestLocation);
        mMinimum = GardetraJSONParser.getGardetraObject(reloadInfoJson, kMinimum, Money.class);
        mMaximum = GardetraJSONParser.getGardetraObject(reloadInfoJson, kMaximum, Money.class);
        mExchangeRate = GardetraJSONParser.getGardetraObject(reloadInfoJson, kExchangeRate, ExchangeRates.class);
        mSuggestedAmounts = GardetraJSONParser.getArrayOfGardetraObject(reloadInfoJson, kSuggestedAmounts, SuggestedAmount.class);
    }

    /**
     * Reads in the same order writeToParcel writes: the flag as an int, then minimum, maximum,
     * exchange rate, and finally the array length followed by the elements. Reordering either side
     * shifts every later read.
     */
    public ReloadInfo(Parcel source) {
        mRequestLocation = (source.readInt() == 1) ? true : false;
        mMinimum = source.readParcelable(Money.class.getClassLoader());
        mMaximum = source.readParcelable(Money.class.getClassLoader());
        mExchangeRate = source.readParcelable(ExchangeRates.class.getClassLoader());
        int arrayLength = source.readInt();
        // A zero length means the writer had a null or an empty array, so both come back as null
        // and callers of getSuggestedAmounts must handle null.
        if (arrayLength == 0) {
            mSuggestedAmounts = null;
        } else {
            // readTypedArray fills an existing array, so the array is allocated with the exact
            // length that was written before the elements.
            mSuggestedAmounts = new SuggestedAmount[arrayLength];
            source.readTypedArray(mSuggestedAmounts, SuggestedAmount.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestLocation ? 1 : 0);
        dest.writeParcelable(mMinimum, flags);
        dest.writeParcelable(mMaximum, flags);
        dest.writeParcelable(mExchangeRate, flags);
        // The length is written first so the reader can size its array; null and empty both become
        // the same zero.
        if (mSuggestedAmounts == null || mSuggestedAmounts.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(mSuggestedAmounts.length);
            dest.writeTypedArray(mSuggestedAmounts, flags);
        }
    }

    public Money getMinimum() {
        return mMinimum;
    }

    public Money getMaximum() {
        return mMaximum;
    }

    /**
     * Divides the minimum's fractional value by 100 to get USD, divides that by the rate to two
     * decimals rounding half up, and passes the text to GardetraUtils. For example, 2500 at rate
     * 0.5 gives 25.0 / 0.5 = 50.00. A rate of zero makes divide throw ArithmeticException.
     */
    public BigInteger getMinimumInXNK() {
        BigDecimal minimumUSD = BigDecimal.valueOf(mMinimum.getFractionalInt()/100.0);
        BigDecimal minimumXNK = minimumUSD.divide(BigDecimal.valueOf(mExchangeRate.getRate()), 2, BigDecimal.ROUND_HALF_UP);
        return GardetraUtils.bigIntegerFromXNKString(minimumXNK.toString());
    }

    /**
     * Same conversion as getMinimumInXNK, applied to the maximum.
     */
    public BigInteger getMaximumInXNK() {
        BigDecimal maximumUSD = BigDecimal.valueOf(mMaximum.getFractionalInt()/100.0);
        BigDecimal maximumXNK = maximumUSD.divide(BigDecimal.valueOf(mExchangeRate.getRate()), 2, BigDecimal.ROUND_HALF_UP);
        return GardetraUtils.bigIntegerFromXNKString(maximumXNK.toString());
    }

    /**
     * Same conversion for any Money the caller passes; usdAmount is dereferenced, so it must not
     * be null.
     */
    public BigInteger getUSDAmountInXNK(Money usdAmount) {
        BigDecimal amountUSD = BigDecimal.valueOf(usdAmount.getFractionalInt()/100.0);
        BigDecimal amountXNK = amountUSD.divide(BigDecimal.valueOf(mExchangeRate.getRate()), 2, BigDecimal.ROUND_HALF_UP);
        return GardetraUtils.bigIntegerFromXNKString(amountXNK.toString());
    }

    public boolean isLocationRequest() {
        return mRequestLocation;
    }

    /**
     * Delegates to mExchangeRate, as getRateTime and getRateHash also do, so all three need an
     * exchange rate to have been loaded.
     */
    public float getRate() {
        return mExchangeRate.getRate();
    }

    public String getRateTime() {
        return mExchangeRate.getRateTime();
    }

    public String getRateHash() {
        return mExchangeRate.getRateHash();
    }

    public SuggestedAmount[] getSuggestedAmounts() {
        return mSuggestedAmounts;
    }

    public ExchangeRates getExchangeRate() {
        return mExchangeRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReloadInfo> CREATOR = new Parcelable.Creator<ReloadInfo>() {
        public ReloadInfo createFromParcel(Parcel source) {return new ReloadInfo(source);}
        public ReloadInfo[] newArray(int size) { return new ReloadInfo[size]; }
    };
}
