/*
 * Represents one reward item as a sold flag plus an optional photo, filled from the JSON keys
 * "sold" and "photo" or from a Parcel. The photo is a nested parcelable written with
 * writeParcelable, which records its class so the reading side can rebuild it. The boolean is
 * written first as an int and must also be read first.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraRewardCategoryItem extends GardetraDataModel
{
	private static final String kIsSold = "sold";
	private static final String kPhoto = "photo";
	
	public boolean isSold;
	public GardetraImageData photo;
	
	
	public GardetraRewardCategoryItem(JSONObject json) {
		this.isSold = GardetraJSONParser.getBoolean(json, kIsSold);
		this.photo = GardetraJSONParser.getGardetraObject(json, kPhoto, GardetraImageData.class);
	}
	
	public GardetraRewardCategoryItem(Parcel parcel){
		this.isSold = parcel.readInt() == 1 ? true : false;
		// Uses the GardetraImageData class loader so the nested parcelable can be found when
		// unparcelled.
		this.photo = parcel.readParcelable(GardetraImageData.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 1 for sold, 0 otherwise; the Parcel constructor treats only 1 as true.
		dest.writeInt(this.isSold ? 1 : 0);
		dest.writeParcelable(this.photo, flags);
	}
	
	public static final Parcelable.Creator<GardetraRewardCategoryItem> CREATOR
            = new Parcelable.Creator<GardetraRewardCategoryItem>() {
        public GardetraRewardCategoryItem createFromParcel(Parcel in) {
            return new GardetraRewardCategoryItem(in);
        }

        public GardetraRewardCategoryItem[] newArray(int size) {
            return new GardetraRewardCategoryItem[size];
        }
    };
}
