/*
 * Holds the suggested point packages, built either from a server JSON object or from an Android
 * Parcel, and writes itself to a Parcel in the layout the Parcel constructor reads. The array
 * elements are SuggestedAmount objects, rebuilt through that class's CREATOR.
 */
package com.gardetra.api.model.stripe;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.GardetraDataModel;

import org.json.JSONObject;

/**
 * The point purchase info returned by the server.
 */
public class PointPurchaseInfo extends GardetraDataModel {
	private static final String kSuggestedAmounts = "suggested_amounts";
    private SuggestedAmount[] mSuggestedAmounts = null;
	
	public PointPurchaseInfo(JSONObject data) {
		super();
		mSuggestedAmounts = GardetraJSONParser.getArrayOfGardetraObject(data, kSuggestedAmounts, SuggestedAmount.class);
	}

    public PointPurchaseInfo(Parcel in){
        // Layout is a length int followed by a typed array; a zero length means no array follows
        // and the field stays null.
        int len = in.readInt();
        if (len == 0){
            mSuggestedAmounts = null;
        }
        else{
            mSuggestedAmounts = new SuggestedAmount[len];
            in.readTypedArray(mSuggestedAmounts, SuggestedAmount.CREATOR);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null and empty both write 0, so an empty array comes back from a Parcel as null.
        if (mSuggestedAmounts == null || mSuggestedAmounts.length == 0)
            dest.writeInt(0);
        else {
            dest.writeInt(mSuggestedAmounts.length);
            dest.writeTypedArray(mSuggestedAmounts, flags);
        }
    }

    /**
     * Lets Android rebuild instances from a Parcel by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<PointPurchaseInfo> CREATOR = new Parcelable.Creator<PointPurchaseInfo>() {
        @Override
        public PointPurchaseInfo createFromParcel(Parcel source) {
            return new PointPurchaseInfo(source);
        }

        @Override
        public PointPurchaseInfo[] newArray(int size) {
            return new PointPurchaseInfo[size];
        }
    };

    public SuggestedAmount[] getSuggestedAmounts() {
		return mSuggestedAmounts;
	}
}
