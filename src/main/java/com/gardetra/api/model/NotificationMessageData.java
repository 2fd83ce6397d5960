/*
 * Holds one piece of notification text with an optional linked resource, read from an org.json
 * object or a Parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class NotificationMessageData extends GardetraDataModel {

    private static final String kText = "text";
    private static final String kResource = "resource";

    public String text;
    public ResourceData resource;

    public NotificationMessageData(JSONObject jsonObj) {
        this.text = GardetraJSONParser.getString(jsonObj, kText);
        this.resource = GardetraJSONParser.getGardetraObject(jsonObj, kResource, ResourceData.class);
    }

    public NotificationMessageData(Parcel in) {
        this.text = in.readString();
        // writeParcelable records the concrete class name, so reading needs a class loader that
        // can load ResourceData; a null resource written that way reads back as null.
        this.resource = in.readParcelable(ResourceData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.text);
        out.writeParcelable(this.resource, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by NotificationData's readTypedArray to rebuild each message part.
     */
    public static final Parcelable.Creator<NotificationMessageData> CREATOR = new Parcelable.Creator<NotificationMessageData>() {
        @Override
        public NotificationMessageData createFromParcel(Parcel in) {
            return new NotificationMessageData(in);
        }

        @Override
        public NotificationMessageData[] newArray(int size) {
            return new NotificationMessageData[size];
        }
    };
}
