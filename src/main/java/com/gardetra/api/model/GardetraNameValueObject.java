/*
 * Pairs a name with a string value, built directly, from the "name" and "value" keys of a JSON
 * object, or from a Parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraNameValueObject extends GardetraDataModel{
	
	private static final String kName = "name";
	private static final String kValue = "value";
	
	public String name;
	public String value;

	public GardetraNameValueObject(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public GardetraNameValueObject(JSONObject navigationNameValueObject) {
		name = GardetraJSONParser.getString(navigationNameValueObject, kName);
		value = GardetraJSONParser.getString(navigationNameValueObject, kValue);
	}
	
	public GardetraNameValueObject(Parcel in) {
		name = in.readString();
		value = in.readString();
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The flags argument is not used. name is written before value, and the Parcel constructor
	 * reads them back in that order.
	 */
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(value);
	}
	
	/**
	 * Rebuilds instances for the platform through the Parcel constructor.
	 */
	public static final Creator<GardetraNameValueObject> CREATOR = new Creator<GardetraNameValueObject>() {
        public GardetraNameValueObject createFromParcel(Parcel in) {
            return new GardetraNameValueObject(in);
        }

        public GardetraNameValueObject[] newArray(int size) {
            return new GardetraNameValueObject[size];
        }
    };
}
