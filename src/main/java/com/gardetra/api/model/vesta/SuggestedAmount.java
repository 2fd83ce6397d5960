/*
 * Holds one suggested reload amount and a flag for whether it is selected. An instance is filled
 * from JSON by GardetraJSONParser, by Gson through the annotated keys, or from a Parcel.
 */
package com.gardetra.api.model.vesta;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.GardetraDataModel;
import com.gardetra.api.model.Money;

import org.json.JSONObject;

public class SuggestedAmount extends GardetraDataModel {

    /**
     * The annotations can name kAmount and kSelected before their declaration because both are
     * compile-time constants.
     */
    @SerializedName(kAmount)
    private Money mAmount;
    @SerializedName(kSelected)
    private boolean mSelected;

    private static final String kAmount = "amount";
    private static final String kSelected = "selected";

    /**
     * Leaves mAmount null and mSelected false until the fields are set some other way.
     */
    public SuggestedAmount() {}

    public SuggestedAmount(JSONObject suggestedAmountJson) {
        mAmount = GardetraJSONParser.getGardetraObject(suggestedAmountJson, kAmount, Money.class);
        mSelected = GardetraJSONParser.getBoolean(suggestedAmountJson, kSelected);
    }

    /**
     * Reads the amount and then the selected flag, matching writeToParcel; the flag travels as 1
     * or 0 because it is written with writeInt.
     */
    public SuggestedAmount(Parcel source) {
        mAmount = source.readParcelable(Money.class.getClassLoader());
        mSelected = (source.readInt() == 1) ? true : false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAmount, flags);
        dest.writeInt(mSelected ? 1 : 0);
    }

    public String toString() {
        return "selected: " + mSelected + ", amount: " + mAmount;
    }

    public Money getAmount() {
        return mAmount;
    }

    public boolean getSelected() {
        return mSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SuggestedAmount> CREATOR = new Parcelable.Creator<SuggestedAmount>() {
        public SuggestedAmount createFromParcel(Parcel source) {return new SuggestedAmount(source);}
        public SuggestedAmount[] newArray(int size) { return new SuggestedAmount[size]; }
    };
}
