/*
 * Base activity record, built either from JSON or from a Parcel, holding a top-level type plus id,
 * user id, text and creation date taken from object-prefixed keys. writeToParcel and the Parcel
 * constructor share one field order. Subclasses append their own fields after these, so reordering
 * here breaks every subclass. The two date getters format createdAt through DateUtils.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class ActivityData extends GardetraDataModel {

    private static final String kType = "type";
    private static final String kId = "object.id";
    private static final String kUserId = "object.user_id";
    private static final String kText = "object.text";
    private static final String kCreatedAt = "object.created_at";

    public String type;
    public int id;
    public int userId;
    public String text;
    public Date createdAt;

    public ActivityData(JSONObject json) {
        this.type = GardetraJSONParser.getString(json, kType);
        this.id = GardetraJSONParser.getInt(json, kId);
        this.userId = GardetraJSONParser.getInt(json, kUserId);
        this.text = GardetraJSONParser.getString(json, kText);
        this.createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
    }

    public ActivityData(Parcel in) {
        this.type = in.readString();
        this.id = in.readInt();
        this.userId = in.readInt();
        this.text = in.readString();
        // A stored 0 stands for a missing date, so a createdAt of exactly the epoch (0 ms) also
        // comes back as null.
        long date = in.readLong();
        this.createdAt = (date == 0 ? null : new Date(date));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeString(this.text);
        // writeLong cannot carry null, so a null date is written as 0 for the reader above to turn
        // back into null.
        dest.writeLong(this.createdAt == null ? 0 : this.createdAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDateString() {
        return DateUtils.getDateTimeString(this.createdAt);
    }

    public String getRelativeDateString() {
        return DateUtils.getRelativeDateTimeString(this.createdAt);
    }

    public static final Parcelable.Creator<ActivityData> CREATOR = new Parcelable.Creator<ActivityData>() {
        public ActivityData createFromParcel(Parcel in) {
            return new ActivityData(in);
        }

        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };
}
