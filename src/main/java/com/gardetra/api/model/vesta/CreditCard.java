/*
 * Saved credit card read by Gson, with billing address, expiry, name, processor and last four
 * digits, all strings apart from the int id. Two static helpers classify and check a raw card
 * number string by its first two digits and its length, while getCardType maps the server's type
 * string onto the same display constants. equals and hashCode use only the last four digits, card
 * type and postal code, so two cards with different ids can compare equal.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class CreditCard {

    public static final String TYPE_VISA = "Visa";
    public static final String TYPE_AMEX = "American Express";
    public static final String TYPE_MASTER = "Master Card";
    public static final String TYPE_DISCOVER = "Discover";
    public static final String TYPE_DINERS = "Diners Club";
    public static final String TYPE_OPTIMA = "Optima";
    /**
     * Both type methods fall back to this value when nothing matches.
     */
    public static final String TYPE_UNKNOWN = "Credit Card";

    @SerializedName("id")
    private int mId;

    @SerializedName("processor")
    private String mProcessor;

    @SerializedName("last4")
    private String mLastFour;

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

    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("type")
    private String mCardType;

    @Override
    public String toString() {
        return "id: " + mId + ", processor: " + mProcessor + ", last4: " + mLastFour + ", first name: " + mFirstName + ", last name: " + mLastName +
                ", card type: " + mCardType + ", add1: " + mAddressOne + ", address2: " + mAddressTwo + ", city: " + mCity + ", region: " + mRegion + ", postal: " +
                mPostalCode + ", country code: " + mCountryCode + ", exp mon: " + mExpMonth + ", exp year: " + mExpYear;
    }

    /**
     * Null is rejected before getCreditCardType runs. The required length depends on the detected
     * type: a string starting "34" or "37" must be exactly 17 characters and any other string
     * exactly 19, so a 17-character string starting "41" fails. No character after the first two
     * is examined.
     */
    public static boolean validateCardNumber(String cardNumber) {

        if (cardNumber == null) {
            return false;
        }

        if (getCreditCardType(cardNumber).equals(TYPE_AMEX) && cardNumber.length() != 17) {
            return false;
        } else if (!getCreditCardType(cardNumber).equals(TYPE_AMEX) && cardNumber.length() != 19) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires a non-null argument. Parses the first two characters as an int and matches them: 40
     * to 49 gives Visa, 50 to 59 Master Card, 34 or 37 Amex, 60, 62, 64 or 65 Discover, and 30,
     * 36, 38 or 39 Diners Club. A string shorter than two characters gives TYPE_UNKNOWN, and so
     * does a non-numeric prefix such as "4a", which makes parseInt throw; the exception is caught.
     */
    public static String getCreditCardType(String cardNumber) {
        if (cardNumber.length() < 2) {
            return TYPE_UNKNOWN;
        }
        String prefix = cardNumber.substring(0, 2);
        int first_two = 0;
        try {
            first_two = Integer.parseInt(prefix);

            if (first_two >= 40 && first_two <= 49) {
                return TYPE_VISA;
            } else if (first_two >= 50 && first_two <= 59) {
                return TYPE_MASTER;
            } else if (first_two == 34 || first_two == 37) {
                return TYPE_AMEX;
            } else if (first_two == 60 || first_two == 62 || first_two == 64 || first_two == 65) {
                return TYPE_DISCOVER;
            } else if (first_two == 30 || first_two == 36 || first_two == 38 || first_two == 39) {
                return TYPE_DINERS;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TYPE_UNKNOWN;
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Translates the server's spelling of the type, such as "MasterCard" or "VISA", into the
     * display constants; any unlisted value falls to TYPE_UNKNOWN.
     */
    public String getCardType() {
        switch (mCardType) {
            case "MasterCard":
                return TYPE_MASTER;
            case "VISA":
                return TYPE_VISA;
            case "AMEX":
                return TYPE_AMEX;
            case "Optima":
                return TYPE_AMEX;
            case "Discover":
                return TYPE_DISCOVER;
            case "Diners Club":
                return TYPE_DINERS;
            case "Credit Card":
                return TYPE_UNKNOWN;
            default:
                return TYPE_UNKNOWN;
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof CreditCard)) {
            return false;
        }

        CreditCard other = (CreditCard) o;

        // Each field comparison treats two nulls as equal and a null against a value as unequal.
        if (mLastFour != null ? !mLastFour.equals(other.mLastFour) : other.mLastFour != null) return false;
        if (mCardType != null ? !mCardType.equals(other.mCardType) : other.mCardType != null) return false;
        return mPostalCode != null ? mPostalCode.equals(other.mPostalCode) : other.mPostalCode == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals uses, with the usual multiply-by-31 pattern
        // and 0 for null, so equal cards get equal hashes.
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

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

}
