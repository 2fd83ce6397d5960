/*
 * Activity entry that adds carrier, confirmation number and carrier link, read from
 * object-prefixed keys, on top of the common activity fields. The parent writes its fields first
 * and these three strings follow. The Parcel constructor must therefore call super before reading
 * them, and in the same order.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class ActivityTrackingData extends ActivityData {

    private static final String kCarrier = "object.carrier";
    private static final String kConfirmation = "object.confirmation_number";
    private static final String kCarrierLink = "object.carrier_link";

    public String carrier;
    public String confirmationNumber;
    public String carrierLink;

    public ActivityTrackingData(JSONObject json) {
        super(json);
        this.carrier = GardetraJSONParser.getString(json, kCarrier);
        this.confirmationNumber = GardetraJSONParser.getString(json, kConfirmation);
        this.carrierLink = GardetraJSONParser.getString(json, kCarrierLink);
    }

    public ActivityTrackingData(Parcel in) {
        // Reads the ActivityData fields, which sit ahead of carrier in the parcel.
        super(in);
        this.carrier = in.readString();
        this.confirmationNumber = in.readString();
        this.carrierLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first; the three strings below must stay in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(this.carrier);
        dest.writeString(this.confirmationNumber);
        dest.writeString(this.carrierLink);
    }

    public static final Parcelable.Creator<ActivityTrackingData> CREATOR = new Parcelable.Creator<ActivityTrackingData>() {
        public ActivityTrackingData createFromParcel(Parcel in) {
            return new ActivityTrackingData(in);
        }

        public ActivityTrackingData[] newArray(int size) {
            return new ActivityTrackingData[size];
        }
    };
}
