/*
 * Holds a fee paired with a maximum amount and moves it between Android components as a Parcel.
 * writeToParcel and the Parcel constructor exchange the two ints in the same order, maxAmount
 * first.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import org.json.JSONObject;

public class GardetraBidFee extends GardetraDataModel{
	
	public int maxAmount;
	public int fee;
	
	public GardetraBidFee(int amount, int bidfee) {
		maxAmount = amount;
		fee = bidfee;
	}
	
	public GardetraBidFee(JSONObject newBidFee){
		
	}
	
	public GardetraBidFee(Parcel in) {
		maxAmount = in.readInt();
        fee = in.readInt();
    }
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(maxAmount);
        dest.writeInt(fee);
	}
	
	/**
	 * Lets the platform rebuild instances by handing each Parcel to the Parcel constructor.
	 */
	public static final Creator<GardetraBidFee> CREATOR = new Creator<GardetraBidFee>() {
        public GardetraBidFee createFromParcel(Parcel in) {
            return new GardetraBidFee(in);
        }

        public GardetraBidFee[] newArray(int size) {
            return new GardetraBidFee[size];
        }
    };
	
}
