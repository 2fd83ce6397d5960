/*
 * Holds a name and URL pair, filled from a JSON object by the keys "name" and "url", from two
 * direct values, or from an Android Parcel. writeToParcel writes name then url, and the Parcel
 * constructor reads them back in that same order, so the two methods must change together. CREATOR
 * is the hook Android calls to rebuild instances and arrays from a Parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraOffer  extends GardetraDataModel 
{
	private static final String kName = "name";
	private static final String kURL = "url";
	
	public String name;
	public String url;
	
	
	public GardetraOffer(JSONObject json) {
		this.name = GardetraJSONParser.getString(json, kName);
		this.url = GardetraJSONParser.getString(json, kURL);
	}
	
	public GardetraOffer(String name, String url) {
		this.name = name;
		this.url = url;
	}
	
	public GardetraOffer(Parcel parcel){
		this.name = parcel.readString();
		this.url = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.url);
	}
	
	public static final Parcelable.Creator<GardetraOffer> CREATOR
            = new Parcelable.Creator<GardetraOffer>() {
        public GardetraOffer createFromParcel(Parcel in) {
            return new GardetraOffer(in);
        }

        public GardetraOffer[] newArray(int size) {
            return new GardetraOffer[size];
        }
    };
}
