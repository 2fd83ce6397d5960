/*
 * Extends the base address with a first name, last name and numeric id, each read by Gson from the
 * JSON key in its annotation, and turns itself into a display string or a flat string map.
 * ParcelInfo.toRequestParams sends that map under "from_address" when the parcel's from-address id
 * is INVALID_FROM_ADDRESS_ID, so toMap's keys become the request's address fields.
 */
package com.gardetra.api.model.shippinglabel;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.vesta.Address;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Shipping address class which is a derivative of the vesta address class
 */

public class ShippingAddress extends Address {
    @SerializedName("first_name")
    private String mFirstName;

    @SerializedName("last_name")
    private String mLastName;

    @SerializedName("id")
    private Integer mId;

    /**
     * Constructor
     *
     * @param addressLineOne First address line
     * @param addressLineTwo Second address line
     * @param cityLine       City
     * @param stateLine      State
     * @param zipLine        Zip/Postal Code
     */
    public ShippingAddress(String addressLineOne, String addressLineTwo,
                           String cityLine, String stateLine, String zipLine, String countryCode,
                           int id,
                           String firstName, String lastName) {
        super(addressLineOne, addressLineTwo, cityLine, stateLine, zipLine, countryCode);
        this.mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    @Override
    public String toString() {
        // Builds a name line, the first address line and a city, region and postal code line, plus
        // a country line only when a code is set; a null last name becomes an empty string, and
        // the second address line is not shown.
        String ret = mFirstName + " " + (mLastName == null ? "" : mLastName) + "\n"
                + mAddressOne + "\n"
                + mCity + ", " + mRegion + " " + mPostalCode +
                (mCountryCode != null ? "\n" + mCountryCode : "");
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShippingAddress)) return false;

        ShippingAddress that = (ShippingAddress)o;

        // Equality uses only id, first name and last name, so two addresses with the same id and
        // names but different streets compare equal; hashCode below hashes the same three fields
        // so equal objects share a hash.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mFirstName != null ? !mFirstName.equals(that.mFirstName) : that.mFirstName != null)
            return false;
        return mLastName != null ? mLastName.equals(that.mLastName) : that.mLastName == null;

    }

    @Override
    public int hashCode() {
        // A null id starts the result at 0, then each name is folded in as 31 * result plus its
        // hash, with 0 for a null name.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
        result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
        return result;
    }

    /**
     * Static and ignores any instance state; it copies every map entry into the request as a
     * string.
     */
    public static RequestParams toRequestParams(Map<String, String> data) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            params.put(entry.getKey().toString(), entry.getValue().toString());
        }

        return params;
    }

    /**
     * A null field is stored as a null value under its key rather than being left out.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("first_name", mFirstName);
        map.put("last_name", mLastName);
        map.put("address1", mAddressOne);
        map.put("address2", mAddressTwo);
        map.put("city", mCity);
        map.put("region", mRegion);
        map.put("postal_code", mPostalCode);
        map.put("country_code", mCountryCode);
        return map;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public Integer getId() {
        return mId;
    }

    public String getLastName() {
        return mLastName;
    }
}
