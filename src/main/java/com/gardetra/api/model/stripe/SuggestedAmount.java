/*
 * Pairs a money amount with the points it buys, filled from a server JSON object, by Gson through
 * the annotated fields, or from a Parcel. Parcel reads and writes must keep the same order, amount
 * first and then points.
 */
package com.gardetra.api.model.stripe;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.GardetraDataModel;
import com.gardetra.api.model.Money;

import org.json.JSONObject;

/**
 * The amount of points for a dollar amount.
 */
public class SuggestedAmount extends GardetraDataModel {
	private static final String kPoints = "points";
	private static final String kAmount = "amount";

    @SerializedName(kPoints)
	private Money mPoints;

    @SerializedName(kAmount)
	private Money mAmount;


    /**
     * Leaves both fields null.
     */
    public SuggestedAmount() {}

	public SuggestedAmount(JSONObject data) {
		super();
		mAmount = GardetraJSONParser.getGardetraObject(data, kAmount, Money.class);
		mPoints = GardetraJSONParser.getGardetraObject(data, kPoints, Money.class);
	}

    /**
     * Order matters: both values are Money parcelables, so reading points first would silently
     * swap them.
     */
    public SuggestedAmount(Parcel in){
        super();
        mAmount = in.readParcelable(Money.class.getClassLoader());
        mPoints = in.readParcelable(Money.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes amount then points, matching the Parcel constructor.
        dest.writeParcelable(mAmount, flags);
        dest.writeParcelable(mPoints, flags);
    }

    /**
     * PointPurchaseInfo also passes this to readTypedArray when rebuilding its array.
     */
    public static final Parcelable.Creator<SuggestedAmount> CREATOR = new Parcelable.Creator<SuggestedAmount>() {
        @Override
        public SuggestedAmount createFromParcel(Parcel source) {
            return new SuggestedAmount(source);
        }

        @Override
        public SuggestedAmount[] newArray(int size) {
            return new SuggestedAmount[size];
        }
    };

    @Override
    public String toString() {
        return "points: " + mPoints + ", amount: " + mAmount;
    }

    public Money getAmount() {
        return mAmount;
    }

    public Money getPoints() {
        return mPoints;
    }
}
