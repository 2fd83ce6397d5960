/*
 * Holds one verification badge entry: a key, a granted flag, an image URL, title and subtitle
 * texts, an action string and a nested BadgeData. It is built from a server JSON object or from a
 * Parcel. writeToParcel emits the fields in the same order the Parcel constructor reads them, so
 * the two lists must be changed together.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class VerificationBadgeData extends GardetraDataModel {

    private static final String kBadgeKey = "badge_key";
    private static final String kIsGranted = "granted";
    private static final String kImageSrc = "image_url";
    private static final String kTitle = "title";
    private static final String kSubtitle = "subtitle";
    private static final String kAction = "action";
    private static final String kBadge = "badge";

    public String badgeKey;
    public boolean isGranted;
    public String imageUrl;
    public String title;
    public String subtitle;
    public String action;
    public BadgeData badge;

    public VerificationBadgeData(JSONObject jsonObject) {
        badgeKey = GardetraJSONParser.getString(jsonObject, kBadgeKey);
        isGranted = GardetraJSONParser.getBoolean(jsonObject, kIsGranted);
        imageUrl = GardetraJSONParser.getString(jsonObject, kImageSrc);
        title = GardetraJSONParser.getString(jsonObject, kTitle);
        subtitle = GardetraJSONParser.getString(jsonObject, kSubtitle);
        action = GardetraJSONParser.getString(jsonObject, kAction);
        // The shared parser turns the nested "badge" object into a BadgeData; its fields are not
        // read one by one here.
        badge = GardetraJSONParser.getGardetraObject(jsonObject, kBadge, BadgeData.class);
    }

    //parcelable functionality
    public VerificationBadgeData(Parcel in) {
        badgeKey = in.readString();
        // The flag travels as an int, so 1 reads back as granted and any other value reads back as
        // false.
        isGranted = in.readInt() == 1;
        imageUrl = in.readString();
        title = in.readString();
        subtitle = in.readString();
        action = in.readString();
        // The badge is read with BadgeData's class loader so the Parcel can create it from the
        // class name that writeParcelable recorded. A badge written as null comes back as null.
        badge = in.readParcelable(BadgeData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(badgeKey);
        dest.writeInt(isGranted ? 1 : 0);
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(action);
        dest.writeParcelable(badge, flags);
    }

    public static final Parcelable.Creator<VerificationBadgeData> CREATOR = new Parcelable.Creator<VerificationBadgeData>() {
        public VerificationBadgeData createFromParcel(Parcel in) {
            return new VerificationBadgeData(in);
        }

        public VerificationBadgeData[] newArray(int size) {
            return new VerificationBadgeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
