/*
 * Holds a post-auction activity summary: a read flag, messaging-enabled and messaging-limited
 * flags, an item count and an array of GenericMessageData items. It is built from a server JSON
 * object or from a Parcel. writeToParcel writes the same sequence the Parcel constructor reads:
 * the three flags as ints, the count, then the array length and its elements.
 */
package com.gardetra.api.model.auctionpurchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.GardetraDataModel;

import org.json.JSONObject;

public class PostAuctionActivities extends GardetraDataModel {

    private static final String kMessageEnabled = "messaging_enabled";
    private static final String kMessageLimited = "messaging_limited";
    private static final String kItemsCount = "items_count";
    private static final String kGenericsMsgData = "items";
    private static final String kRead = "read";

    private boolean mIsRead;
    private boolean mIsMessagingEnabled;
    private boolean mIsMessagingLimited;
    /**
     * Taken from "items_count" as sent. It is not derived from the array length and need not equal
     * it.
     */
    private int mItemsCount;
    private GenericMessageData[] mGenericMessageData;

    public PostAuctionActivities(JSONObject postAuctionInfoJson){
        mIsRead = GardetraJSONParser.getBoolean(postAuctionInfoJson, kRead);
        mIsMessagingEnabled = GardetraJSONParser.getBoolean(postAuctionInfoJson, kMessageEnabled);
        mIsMessagingLimited = GardetraJSONParser.getBoolean(postAuctionInfoJson, kMessageLimited);
        mItemsCount = GardetraJSONParser.getInt(postAuctionInfoJson, kItemsCount);
        mGenericMessageData = (GenericMessageData[]) GardetraJSONParser.getArrayOfGardetraObject(postAuctionInfoJson,
                kGenericsMsgData, GenericMessageData.class);
    }

    public PostAuctionActivities(Parcel in){
        mIsRead = in.readInt() == 1;
        mIsMessagingEnabled = in.readInt() == 1;
        mIsMessagingLimited = in.readInt() == 1;
        mItemsCount = in.readInt();
        // This is the length prefix from writeToParcel. Zero stands for both a null array and an
        // empty one, so an empty array comes back as null after a round trip.
        int size = in.readInt();
        if (size == 0){
            mGenericMessageData = null;
        } else {
            mGenericMessageData = new GenericMessageData[size];
            // readTypedArray fills the preallocated array one element at a time with
            // GenericMessageData.CREATOR. It expects the array's length to match the count stored
            // in the Parcel.
            in.readTypedArray(mGenericMessageData, GenericMessageData.CREATOR);
        }
    }

    public static final Parcelable.Creator<PostAuctionActivities> CREATOR = new Parcelable.Creator<PostAuctionActivities>() {
        public PostAuctionActivities createFromParcel(Parcel in) {
            return new PostAuctionActivities(in);
        }

        public PostAuctionActivities[] newArray(int size) {
            return new PostAuctionActivities[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(mIsRead ?  1 : 0);
        out.writeInt(mIsMessagingEnabled ?  1 : 0);
        out.writeInt(mIsMessagingLimited ?  1 : 0);
        out.writeInt(mItemsCount);
        if (mGenericMessageData == null || mGenericMessageData.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(mGenericMessageData.length);
            // writeTypedArray stores its own element count before the elements. The separate
            // prefix above lets the reader tell "no items" apart and size its array before reading
            // them.
            out.writeTypedArray(mGenericMessageData, i);
        }
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public GenericMessageData[] getGenericMessageData() {
        return mGenericMessageData;
    }

    public boolean isMessagingEnabled() {
        return mIsMessagingEnabled;
    }

    public boolean isMessagingLimited() {
        return mIsMessagingLimited;
    }

    public boolean isIsRead() {
        return mIsRead;
    }
}
