/*
 * Postal address with six string fields, set only through the constructor here and serialized by
 * Gson under snake_case keys such as "address1" and "postal_code". The fields are protected, so
 * subclasses can read them directly; toString prints all six, with a null shown as "null".
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class Address {

    @SerializedName("address1")
    protected String mAddressOne;

    @SerializedName("address2")
    protected String mAddressTwo;

    @SerializedName("city")
    protected String mCity;

    @SerializedName("region")
    protected String mRegion;

    @SerializedName("postal_code")
    protected String mPostalCode;

    @SerializedName("country_code")
    protected String mCountryCode;


    /**
     * Arguments are stored as given, with no checks, in the order line one, line two, city,
     * region, postal code, country code, so swapping two String arguments compiles but puts data
     * in the wrong field.
     */
    public Address(String addressOne, String addressTwo, String city,
                             String region, String postalCode, String countryCode) {
        mAddressOne = addressOne;
        mAddressTwo = addressTwo;
        mCity = city;
        mRegion = region;
        mPostalCode = postalCode;
        mCountryCode = countryCode;
    }

    @Override
    public String toString() {
        return "Address1: " + mAddressOne + ", address2: " + mAddressTwo + ", city: " + mCity +
                ", region: " + mRegion + ", postal code: " + mPostalCode + ", country code: "
                + mCountryCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddressOne() {
        return mAddressOne;
    }

    public String getAddressTwo() {
        return mAddressTwo;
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

}
