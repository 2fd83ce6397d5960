/*
 * Holds one shipping address record. It is filled from a server JSON object, from explicit values,
 * or from a Parcel, and it is written back to a Parcel in the same field order the Parcel
 * constructor reads. Every construction path leaves state set, and the default is "active".
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class UserShippingData extends GardetraDataModel {

    private static final String kRecipientKey = "name";
    private static final String kAddressKey = "address";
    private static final String kAddressIdKey = "id";
    private static final String kStateKey = "state";

    public int shippingId;
    public String name;
    public String address;
    public String state;

    public UserShippingData(JSONObject jsonObject) {
        shippingId = GardetraJSONParser.getInt(jsonObject, kAddressIdKey);
        name = GardetraJSONParser.getString(jsonObject, kRecipientKey);
        address = GardetraJSONParser.getString(jsonObject, kAddressKey);
        state = GardetraJSONParser.getString(jsonObject, kStateKey);
        if (state == null) {
            state = "active"; // assume the state is ok if it is missing
        }
    }

    public UserShippingData() {
        // Placeholder record with Integer.MAX_VALUE as the id and empty name and address.
        this(Integer.MAX_VALUE, "", "");
    }

    public UserShippingData(int shippingId, String name, String address) {
        this.shippingId = shippingId;
        this.name = name;
        this.address = address;
        // Records built from explicit values start as active, which matches the default used when
        // the JSON has no state.
        this.state = "active";
    }

    //parcelable functionality
    public UserShippingData(Parcel in) {
        // Reads an int and then three strings. This order must match writeToParcel exactly, or
        // values shift into the wrong fields.
        shippingId = in.readInt();
        name = in.readString();
        address = in.readString();
        state = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shippingId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(state);

    }

    public static final Parcelable.Creator<UserShippingData> CREATOR = new Parcelable.Creator<UserShippingData>() {
        public UserShippingData createFromParcel(Parcel in) {
            return new UserShippingData(in);
        }

        public UserShippingData[] newArray(int size) {
            return new UserShippingData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
