/*
 * Models a stored payment card that Gson fills from the annotated field names, plus static helpers
 * that guess a brand from a typed number and check its length. Brand strings come from two
 * sources: getCreditCardType reads a raw number's first two characters, while getCardType maps the
 * server's type field onto the same display constants. Equality and hashing look only at last
 * four, raw type and postal code.
 */
package com.gardetra.api.model.stripe;

import com.google.gson.annotations.SerializedName;

public class CreditCard {
    public static final String TYPE_VISA = "Visa";
    public static final String TYPE_MASTER = "Master Card";
    public static final String TYPE_DISCOVER = "Discover";
    public static final String TYPE_AMEX = "American Express";
    public static final String TYPE_OPTIMA = "Optima";
    public static final String TYPE_DINERS = "Diners Club";
    public static final String TYPE_UNKNOWN = "Credit Card";

    @SerializedName("id")
    private int mId;

    @SerializedName("processor")
    private String mProcessor;

    @SerializedName("last4")
    private String mLastFour;

    @SerializedName("name")
    private String mName;

    @SerializedName("type")
    private String mCardType;

    @SerializedName("address1")
    private String mAddressOne;

    @SerializedName("address2")
    private String mAddressTwo;

    @SerializedName("city")
    private String mCity;

    @SerializedName("region")
    private String mRegion;

    @SerializedName("postal_code")
    private String mPostalCode;

    @SerializedName("country_code")
    private String mCountryCode;

    @SerializedName("expiration_month")
    private String mExpMonth;

    @SerializedName("expiration_year")
    private String mExpYear;

    @Override
    public String toString() {
        return "id: " + mId +
                ", processor: " + mProcessor +
                ", last4: " + mLastFour +
                ", name: " + mName +
                ", card type: " + mCardType +
                ", add1: " + mAddressOne +
                ", address2: " + mAddressTwo +
                ", city: " + mCity +
                ", region: " + mRegion +
                ", postal: " + mPostalCode +
                ", country code: " + mCountryCode +
                ", exp mon: " + mExpMonth +
                ", exp year: " + mExpYear;
    }

    /**
     * Checks only the character count, which depends on the brand getCreditCardType infers: a
     * number starting with 34 or 37 must be exactly 17 characters, any other exactly 19;
     * characters are not checked to be digits.
     */
    public static boolean validateCardNumber(String number){
        // This check must come first because getCreditCardType calls length on its argument.
        if (number == null) return false;
        if (getCreditCardType(number).equals(TYPE_AMEX)){  //AMEX number length is 17
            if (number.length() != 17)
                return false;
        }
        else {
            if (number.length() != 19) // other card numbers must be 19 characters long
                return false;
        }
        return true;
    }

    /**
     * @param number The Credit Card Number
     * @return The type of credit card
     */

    public static String getCreditCardType(String number){
        // Inputs shorter than two characters skip straight to the TYPE_UNKNOWN return at the end.
        if (number.length() >= 2){
            String digitTwo = number.substring(0, 2);
            try {
                // A non-numeric prefix such as "4a" throws NumberFormatException, which is caught
                // below, and the method then falls through to TYPE_UNKNOWN.
                int digit = Integer.parseInt(digitTwo);
                // Ranges are tested in order, so "52..." parses to 52 and returns TYPE_MASTER,
                // while "35..." has its own branch yet still returns TYPE_UNKNOWN.
                if (digit >= 40 && digit <= 49)
                    return TYPE_VISA;
                else if (digit >= 50 && digit <= 59)
                    return TYPE_MASTER;
                else if (digit == 34 || digit == 37)
                    return TYPE_AMEX;
                else if (digit == 60 || digit == 62 || digit == 64 || digit == 65)
                    return TYPE_DISCOVER;
                else if (digit == 35)
                    return TYPE_UNKNOWN;
                else if (digit == 30 || digit == 36 || digit == 38 || digit == 39)
                    return TYPE_DINERS;
                else
                    return TYPE_UNKNOWN;

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive, so "Visa" instead of "VISA" falls to TYPE_UNKNOWN;
     * mCardType must be non-null, since a switch on a null String throws NullPointerException.
     */
    public String getCardType() {
        String retVal;
        switch (mCardType) {
            case "VISA":
                retVal = TYPE_VISA;
                break;
            case "MasterCard":
                retVal = TYPE_MASTER;
                break;
            case "Discover":
                retVal = TYPE_DISCOVER;
                break;
            case "AMEX":
            // Optima shares the AMEX branch, so TYPE_OPTIMA is never returned here.
            case "Optima":
                retVal = TYPE_AMEX;
                break;
            case "Diners Club":
                retVal = TYPE_DINERS;
                break;
            default:
                retVal = TYPE_UNKNOWN;
        }
        return retVal;
    }

    /**
     * Cards are equal when last four, raw type and postal code all match, with null matching only
     * null; id, name, expiry and address are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }

        if (!(obj instanceof CreditCard))
            return false;

        CreditCard card = (CreditCard) obj;

        if (mLastFour != null ? !mLastFour.equals(card.mLastFour) : card.mLastFour != null)
            return false;

        if (mCardType != null ? !mCardType.equals(card.mCardType) : card.mCardType != null)
            return false;

        if (mPostalCode != null ? !mPostalCode.equals(card.mPostalCode) : card.mPostalCode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal cards always hash alike; a null field
        // contributes 0.
        int result = mLastFour != null ? mLastFour.hashCode() : 0;
        result = 31 * result + (mCardType != null ? mCardType.hashCode() : 0);
        result = 31 * result + (mPostalCode != null ? mPostalCode.hashCode() : 0);
        return result;
    }

    public int getId() {
        return mId;
    }

    public String getProcessor() {
        return mProcessor;
    }

    public String getLastFour() {
        return mLastFour;
    }

    public String getAddressOne() {
        return mAddressOne;
    }
    public String getAddressTwo() {
        return mAddressTwo;
    }
    public String getCity() {
        return mCity;
    }
    public String getRegion() {
        return mRegion;
    }
    public String getPostalCode() {
        return mPostalCode;
    }
    public String getCountryCode() {
        return mCountryCode;
    }
    public String getExpMonth() {
        return mExpMonth;
    }
    public String getExpYear() {
        return mExpYear;
    }
    public String getName() {
        return mName;
    }
}
