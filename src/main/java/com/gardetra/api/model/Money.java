/*
 * Holds an amount as an integer count of fractional units plus a currency code, and turns it into
 * display text. The XNK and PROPS paths divide that count by 10^18 into a double and then format
 * it. The currency code selects the label from getCurrency, and the is* checks read it, so most
 * display calls need a non-null code. Instances come from org.json, from Gson through the
 * SerializedName fields, or from a Parcel, and can be written back to a Parcel or to either JSON
 * form.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.api.GardetraJSONParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.IllegalFormatException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Money extends GardetraDataModel {

    /**
     * Codes compared against mCurrency by the is* checks; CURRENCY_PTS is also returned as the
     * label for XNK amounts.
     */
    public static final String CURRENCY_USD = "USD";
    public static final String CURRENCY_CREDITS = "LCT";
    public static final String CURRENCY_PTS = "PTS";
    public static final String CURRENCY_XNK = "XNK";
    public static final String CURRENCY_PROPS = "PROPS";

    private static final String kFractional = "fractional";
    private static final String kCurrency = "currency";

    @SerializedName(kFractional)
    protected BigInteger    mFractional;

    @SerializedName(kCurrency)
    protected String        mCurrency;

    public Money(BigInteger fractional, String currency) {
        mFractional = fractional;
        mCurrency = currency;
    }

    public void setFractional(BigInteger fractional) {
        mFractional = fractional;
    }

    public BigInteger getFractional() {
        // A null amount reads as zero here, and the XNK and PROPS conversions and writeToParcel
        // read it the same way.
        return (mFractional == null) ? BigInteger.ZERO : mFractional;
    }

    /**
     * intValue keeps only the low 32 bits, so counts outside the int range do not come back
     * intact.
     */
    public int getFractionalInt() {
        return (mFractional == null) ? 0 : mFractional.intValue();
    }

    public double getFractionalXNKDouble() {


        // Precision comes from the "ink.precision" string constant; 2 is kept if the constant is
        // missing or not an integer, because the parse error is swallowed.
        String StringPrecision = GardetraApplication.getInstance().getGardetraStringConstant("ink.precision");
        int iPrescision = 2;
        try{
            iPrescision = Integer.parseInt(StringPrecision);
        }catch (Exception e){

        }
        BigDecimal bFractional = new BigDecimal(getFractional());

        // Rounds half up to that many decimals, e.g. 1255000000000000000 at precision 2 gives
        // 1.26.
        BigDecimal total = bFractional.divide(new BigDecimal("1000000000000000000"), iPrescision, BigDecimal.ROUND_HALF_UP);

        return total.doubleValue();
    }

    public double getFractionalPROPSDouble() {


        String StringPrecision = GardetraApplication.getInstance().getGardetraStringConstant("ink.precision");

        BigDecimal bFractional = new BigDecimal(getFractional());

        // Fixed at four decimals, e.g. 1234567000000000000 gives 1.2346.
        BigDecimal total = bFractional.divide(new BigDecimal("1000000000000000000"), 4, BigDecimal.ROUND_HALF_UP);

            return total.doubleValue();

    }

    public boolean isWhole(double doubleValue) {
        return Math.floor(doubleValue) == doubleValue;
    }

    /**
     * Gets the XNK string.
     */
    public String getXNKString() {
        String StringPrecision = GardetraApplication.getInstance().getGardetraStringConstant("ink.precision");
        double doubleVal = getFractionalXNKDouble();

            String value = "";

            try{
                String temp;

                // Whole amounts print grouped with no decimals, e.g. 1234567.0 as "1,234,567"; 1.5
                // at precision 2 prints "1.50". Locale.ROOT fixes the comma grouping and the dot
                // decimal point.
                if (isWhole(doubleVal)) {
                    temp = "%,.0f";
                    value = String.format(Locale.ROOT, temp, doubleVal);
                } else {
                    // The raw constant is spliced into the pattern; if that yields an invalid
                    // format, the catch returns the double's plain string instead.
                    temp = "%,."+ StringPrecision +"f";

                    value = String.format(Locale.ROOT, temp, doubleVal);
                }
            }catch(IllegalFormatException | ArithmeticException e){
                return getFractionalXNKDouble()+"";
            }

        return value;

    }

    /**
     * Gets the formatted Props string.
     * @param isFullPrecision
     */
    public String getPropsString(boolean isFullPrecision) {
        // Full precision always shows four decimals (1.5 as "1.5000"), otherwise trailing zeros
        // drop (1.5 as "1.5"); zero returns "0" in both modes.
        DecimalFormat formatter = new DecimalFormat("#,##0.0000");
        if(!isFullPrecision) {
            formatter = new DecimalFormat("#,##0.####");
        }
        double doubleVal = getFractionalPROPSDouble();
        try{
            if(doubleVal == 0){
               return "0";
            }else {
              return formatter.format(doubleVal);
            }
        }catch (Exception e){
            return ""+doubleVal;
        }
    }

    /*
     * Gets the name of the currency in plural form
     */
    public String getCurrency() {
        return getCurrency(false);
    }

    /**
     * The order of checks matters: XNK maps to "PTS" only when appendProps is false, and with true
     * it falls through to the stored code. USD gives "$", credits and PROPS give localized
     * strings, and other codes come back as stored.
     */
    public String getCurrency(boolean appendProps) {
        if (isCredits()) {
            return GardetraApplication.getInstance().getString(R.string.credits_lower);
        } else if (isUSD()) {
            return "$";
        } else if (isXNK() && !appendProps) {
            return CURRENCY_PTS;
        } else if (isProps()) {
            return GardetraApplication.getInstance().getString(R.string.props);
        } else {
            return mCurrency;
        }
    }

    /*
     * Gets the name of the currency in singular form
     */
    public String getCurrencySingular() {
        return getCurrencySingular(false);
    }

    public String getCurrencySingular(boolean appendProps) {
        String s = getCurrency(appendProps);

        // For credits the singular drops the last character of the localized plural label.
        if (isCredits()) {
            return s.substring(0, s.length()-1);
        } else {
            return s;
        }
    }

    /**
     * Leaves both fields null; the is* checks need a currency set before use.
     */
    public Money() { }

    public Money(JSONObject jsonObj) {
        mFractional = GardetraJSONParser.getBigInt(jsonObj, kFractional);
        mCurrency = GardetraJSONParser.getString(jsonObj, kCurrency);
    }

    public Money(Parcel in) {
        // Reads in the order writeToParcel writes: the amount as a decimal string, then the
        // currency.
        mFractional = new BigInteger(in.readString());
        mCurrency = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getFractional().toString());
        out.writeString(mCurrency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try { 
            jsonObject.put(kFractional, mFractional);
            jsonObject.put(kCurrency, mCurrency);

        } catch (JSONException e) {
            // Returns null instead of throwing when org.json rejects a value, so callers must
            // check for null.
            return null;
        }
        return jsonObject;
    }

    public JsonObject toGoogleJsonObject() {
        JsonObject jsonObject = new JsonObject();
        try { 
            jsonObject.addProperty(kFractional, mFractional);
            jsonObject.addProperty(kCurrency, mCurrency);

        } catch (JsonParseException e) {
            return null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return kFractional +": "+ mFractional +
                ", "+ kCurrency +": "+ mCurrency;
    }


    /**
     * Each check calls equals on mCurrency, so it throws NullPointerException when no currency is
     * set; matching is exact and case-sensitive.
     */
    public boolean isCredits() {
        return mCurrency.equals(CURRENCY_CREDITS);
    }

    public boolean isXNK() {
        return mCurrency.equals(CURRENCY_XNK);
    }

    public boolean isPTS() {
        return mCurrency.equals(CURRENCY_PTS);
    }

    public boolean isUSD() {
        return mCurrency.equals(CURRENCY_USD);
    }

    public boolean isProps() {
        return mCurrency.equals(CURRENCY_PROPS);
    }

    public static final Parcelable.Creator<Money> CREATOR = new Parcelable.Creator<Money>() {
        public Money createFromParcel(Parcel in) {
            return new Money(in);
        }
        public Money[] newArray(int size) {
            return new Money[size];
        }
    };
}
