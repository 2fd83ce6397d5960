/*
 * Models one notification: an id, read, seen and last-notified times, image and subtext strings,
 * message parts, URI strings and two auction flags. The JSON constructor pulls each field through
 * GardetraJSONParser, building message parts as NotificationMessageData. The Parcel constructor
 * and writeToParcel must handle fields in the same order. Dates travel as epoch milliseconds and
 * arrays as a length followed by elements, with zero standing for null in both.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class NotificationData extends GardetraDataModel {
    
    private static final String kNotificationId = "id";
    private static final String kReadAt = "read_at";
    private static final String kSeenAt = "seen_at";
    private static final String kLastNotifiedAt = "last_notified_at";
    private static final String kImageUrl = "image_url";
    private static final String kImageResource = "image_resource";
    private static final String kSubtext = "subtext";
    private static final String kMessage = "message";
    private static final String kResources = "uris";
    /**
     * Dotted keys name nested metadata fields; whether they resolve depends on how
     * GardetraJSONParser handles the path.
     */
    private static final String kIsAuctionWon = "metadata.won";
    private static final String kIsAuctionSold = "metadata.sold";

    public int id;
    public Date readAt;
    public Date seenAt;
    public Date lastNotifiedAt;
    public String imageUrl;
    public String imageResource;
    public String subtext;
    /**
     * Parts of the notification text, each with an optional linked resource.
     */
    public NotificationMessageData[] message;
    public String[] resources;
    public boolean isAuctionWon;
    public boolean isAuctionSold;

    public NotificationData(JSONObject jsonObj) {
        this.id = GardetraJSONParser.getInt(jsonObj, kNotificationId);
        this.readAt = GardetraJSONParser.getDate(jsonObj, kReadAt);
        this.seenAt = GardetraJSONParser.getDate(jsonObj, kSeenAt);
        this.lastNotifiedAt = GardetraJSONParser.getDate(jsonObj, kLastNotifiedAt);
        this.imageUrl = GardetraJSONParser.getString(jsonObj, kImageUrl);
        this.imageResource = GardetraJSONParser.getString(jsonObj, kImageResource);
        this.subtext = GardetraJSONParser.getString(jsonObj, kSubtext);
        this.message = GardetraJSONParser.getArrayOfGardetraObject(jsonObj, kMessage, NotificationMessageData.class);
        this.resources = GardetraJSONParser.getArrayOfString(jsonObj, kResources);
        this.isAuctionWon = GardetraJSONParser.getBoolean(jsonObj, kIsAuctionWon);
        this.isAuctionSold = GardetraJSONParser.getBoolean(jsonObj, kIsAuctionSold);
    }

    public NotificationData(Parcel parcel) {
        this.id = parcel.readInt();
        long readAtMillis = parcel.readLong();
        // Zero milliseconds means null, so a date set exactly at the epoch also comes back null.
        this.readAt = readAtMillis == 0 ? null : new Date(readAtMillis);
        long seenAtMillis = parcel.readLong();
        this.seenAt = seenAtMillis == 0 ? null : new Date(seenAtMillis);
        long lastNotifiedAtMillis = parcel.readLong();
        this.lastNotifiedAt = lastNotifiedAtMillis == 0 ? null : new Date(lastNotifiedAtMillis);
        this.imageUrl = parcel.readString();
        this.imageResource = parcel.readString();
        this.subtext = parcel.readString();
        // A length of 0 means nothing was written; otherwise the array is pre-sized, because
        // readTypedArray fills an existing array and fails if its length differs from the written
        // one.
        int messageLength = parcel.readInt();
        if (messageLength == 0){
            this.message = null;
        }else{
            this.message = new NotificationMessageData[messageLength];
            parcel.readTypedArray(this.message, NotificationMessageData.CREATOR);
        }
        // Same length-prefix scheme for the URI strings; readStringArray also needs an array of
        // the written length.
        int resourcesLength = parcel.readInt();
        if (resourcesLength == 0){
            this.resources = null;
        }else {
            this.resources = new String[resourcesLength];
            parcel.readStringArray(this.resources);
        }
        this.isAuctionWon = parcel.readInt() == 1;
        this.isAuctionSold = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        // Null dates are written as 0, the marker the Parcel constructor turns back into null.
        long readAtMillis = this.readAt == null ? 0 : this.readAt.getTime();
        out.writeLong(readAtMillis);
        long seenAtMillis = this.seenAt == null ? 0 : this.seenAt.getTime();
        out.writeLong(seenAtMillis);
        long lastNotifiedAtMillis = this.lastNotifiedAt == null ? 0 : this.lastNotifiedAt.getTime();
        out.writeLong(lastNotifiedAtMillis);
        out.writeString(this.imageUrl);
        out.writeString(this.imageResource);
        out.writeString(this.subtext);
        // An empty array is written like a null one, so it reads back as null. This extra length
        // comes before writeTypedArray's own length, and the reader consumes both in that order.
        if (this.message == null || this.message.length == 0){
            out.writeInt(0);
        }else{
            out.writeInt(this.message.length);
            out.writeTypedArray(this.message, flags);
        }
        if (this.resources == null || this.resources.length == 0){
            out.writeInt(0);
        }else{
            out.writeInt(this.resources.length);
            out.writeStringArray(this.resources);
        }
        out.writeInt(this.isAuctionWon ? 1 : 0);
        out.writeInt(this.isAuctionSold ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel reads rebuild NotificationData through the Parcel constructor.
     */
    public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
}
