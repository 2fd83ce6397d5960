/*
 * Carries three avatar image URLs, at thumb, small and medium sizes, built from either a JSON
 * object or a Parcel and written back to a Parcel in the same order. The no-argument constructor
 * sets each URL to an empty string rather than null.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class AvatarData extends GardetraDataModel {
    private static final String kThumbUrl = "thumb";
    private static final String kSmallImageUrl = "small";
    private static final String kMediumImageUrl = "medium";

    public String thumbUrl;
    public String smallImageUrl;
    public String mediumImageUrl;

    /**
     * Each URL comes from its size key; a missing key yields whatever GardetraJSONParser.getString
     * returns.
     */
    public AvatarData(JSONObject data)
    {
        this.thumbUrl = GardetraJSONParser.getString(data, kThumbUrl);
        this.smallImageUrl = GardetraJSONParser.getString(data, kSmallImageUrl);
        this.mediumImageUrl = GardetraJSONParser.getString(data, kMediumImageUrl);
    }

    public AvatarData()
    {
        this.thumbUrl = "";
        this.smallImageUrl = "";
        this.mediumImageUrl = "";
    }

    public static final Parcelable.Creator<AvatarData> CREATOR = new Parcelable.Creator<AvatarData>() {
        public AvatarData createFromParcel(Parcel in) {
            return new AvatarData(in);
        }

        public AvatarData[] newArray(int size) {
            return new AvatarData[size];
        }
    };

    public AvatarData(Parcel data)
    {
        // Reads must follow writeToParcel's order of thumb, small, then medium. All three are
        // plain strings, so swapping two lines would give each size the wrong URL without any
        // error.
        this.thumbUrl = data.readString();
        this.smallImageUrl = data.readString();
        this.mediumImageUrl = data.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int i) {
        // Parcel.writeString accepts null, so a URL left null by the JSON constructor is carried
        // through and read back as null.
        data.writeString(this.thumbUrl);
        data.writeString(this.smallImageUrl);
        data.writeString(this.mediumImageUrl);
    }
}
