/*
 * Carries one auction update: when it was posted, its text, and whether photos or shipping
 * locations were added. It is built from a JSON object, from a Parcel, or empty, and can be
 * flattened back to a Parcel; the write and read methods must keep one field order. getDateString
 * hands the posting date to DateUtils for display.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

/**
 * Auction update data
 */
public class AuctionUpdateData extends GardetraDataModel {
    
    /** Update posted at Date */
    public Date createdAt;
    
    /** Update message content */
    public String message;
    
    /** If photos were added in the Update */
    public boolean isPhotoAdded;
    
    /** Number of photos added in the Update */
    public int photoAddedCount;
    
    /** If Update made shipping locations upgrade */
    public boolean isShippingUpgraded;
    
    
    private static final String kCreatedAt = "created_at";
    private static final String kMessage = "message";
    private static final String kIsPhotoAdded = "photos_added";
    private static final String kPhotoAddedCount = "photos_added_count";
    private static final String kIsShippingUpgraded = "shipping_upgraded";
    
    /**
     * Empty update: message is "" rather than null, createdAt stays null, and the count and flags
     * keep their defaults of zero and false.
     */
    public AuctionUpdateData() {
        message = "";
    }
    
    public AuctionUpdateData(JSONObject json) {
        createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
        message = GardetraJSONParser.getString(json, kMessage);
        photoAddedCount = GardetraJSONParser.getInt(json, kPhotoAddedCount);
        isPhotoAdded = GardetraJSONParser.getBoolean(json, kIsPhotoAdded);
        isShippingUpgraded = GardetraJSONParser.getBoolean(json, kIsShippingUpgraded);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as 0, and the Parcel constructor maps 0 back to null, so a
        // missing date survives the round trip.
        dest.writeLong( createdAt == null ? 0 : createdAt.getTime() );
        dest.writeString(message);
        dest.writeInt(photoAddedCount);
        // Booleans are written as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(isPhotoAdded ? 1 : 0);
        dest.writeInt(isShippingUpgraded ? 1 : 0);
    }

    public static final Parcelable.Creator<AuctionUpdateData> CREATOR = new Parcelable.Creator<AuctionUpdateData>() {
        public AuctionUpdateData createFromParcel(Parcel in) {
            return new AuctionUpdateData(in);
        }
        public AuctionUpdateData[] newArray(int size) {
            return new AuctionUpdateData[size];
        }
    };
    
    /**
     * Reads fields in the order writeToParcel wrote them: date, message, count, then the two
     * flags.
     */
    public AuctionUpdateData(Parcel in) {
        long time = in.readLong();
        createdAt =  time == 0 ? null : new Date(time);
        message = in.readString();
        photoAddedCount = in.readInt();
        isPhotoAdded = (in.readInt() == 1);
        isShippingUpgraded = (in.readInt() == 1);
    }
    
    public String getDateString() {
        return DateUtils.getDateTimeString(createdAt);
    }
}
