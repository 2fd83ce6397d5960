package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Activity entry adding a meetup address and description to the base fields.
 */
public class ActivitySellerMeetupData extends ActivityData {

    private static final String kAddress = "object.address";
    private static final String kDescription = "object.description";

    public String address;
    public String description;

    public ActivitySellerMeetupData(JSONObject json) {
        super(json);
        this.address = GardetraJSONParser.getString(json, kAddress);
        this.description = GardetraJSONParser.getString(json, kDescription);
    }

    /**
     * Base fields are read first, then address and description, in the same order as written.
     */
    public ActivitySellerMeetupData(Parcel in) {
        super(in);
        this.address = in.readString();
        this.description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.address);
        dest.writeString(this.description);
    }

    public static final Parcelable.Creator<ActivitySellerMeetupData> CREATOR = new Parcelable.Creator<ActivitySellerMeetupData>() {
        public ActivitySellerMeetupData createFromParcel(Parcel in) {
            return new ActivitySellerMeetupData(in);
        }

        public ActivitySellerMeetupData[] newArray(int size) {
            return new ActivitySellerMeetupData[size];
        }
    };
}
