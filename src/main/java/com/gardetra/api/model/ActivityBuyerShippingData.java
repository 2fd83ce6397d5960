/*
 * Activity entry that adds a buyer's name and address, read from object.name and object.address,
 * on top of the common activity fields. writeToParcel lets the parent write first and then appends
 * the two strings. The Parcel constructor reads them back in that same order, so the parent's
 * fields always sit at the front of the parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class ActivityBuyerShippingData extends ActivityData {

    private static final String kName = "object.name";
    private static final String kAddress = "object.address";

    public String name;
    public String address;

    public ActivityBuyerShippingData(JSONObject json) {
        super(json);
        this.name = GardetraJSONParser.getString(json, kName);
        this.address = GardetraJSONParser.getString(json, kAddress);
    }

    public ActivityBuyerShippingData(Parcel in) {
        // Must run first because ActivityData wrote its fields ahead of name and address.
        super(in);
        this.name = in.readString();
        this.address = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.address);
    }

    public static final Parcelable.Creator<ActivityBuyerShippingData> CREATOR = new Parcelable.Creator<ActivityBuyerShippingData>() {
        public ActivityBuyerShippingData createFromParcel(Parcel in) {
            return new ActivityBuyerShippingData(in);
        }

        public ActivityBuyerShippingData[] newArray(int size) {
            return new ActivityBuyerShippingData[size];
        }
    };
}
