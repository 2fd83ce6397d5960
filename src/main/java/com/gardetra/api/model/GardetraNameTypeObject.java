/*
 * Carries a name, a type string and an enabled flag. These are filled from a JSON object or
 * restored from a Parcel in the order writeToParcel used.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraNameTypeObject extends GardetraDataModel{
	
	private static final String kName = "name";
	private static final String kType = "type";
	private static final String kEnabled = "enabled";
	
	public String name;
	public String type;
	public boolean enabled;
	
	public GardetraNameTypeObject(JSONObject navigationNameTypeObject) {
		name = GardetraJSONParser.getString(navigationNameTypeObject, kName);
		type = GardetraJSONParser.getString(navigationNameTypeObject, kType);
		enabled = GardetraJSONParser.getBoolean(navigationNameTypeObject, kEnabled);
	}
	
	public GardetraNameTypeObject(Parcel in) {
		name = in.readString();
		type = in.readString();
		// enabled is sent as 1 or 0, and only 1 restores true.
		enabled = in.readInt() == 1;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The two strings go first, then the flag, matching the reads in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(type);
		dest.writeInt(enabled?1:0);
	}
	
	/**
	 * Required static factory that the platform uses to recreate these objects, and arrays of
	 * them, from a Parcel.
	 */
	public static final Creator<GardetraNameTypeObject> CREATOR = new Creator<GardetraNameTypeObject>() {
        public GardetraNameTypeObject createFromParcel(Parcel in) {
            return new GardetraNameTypeObject(in);
        }

        public GardetraNameTypeObject[] newArray(int size) {
            return new GardetraNameTypeObject[size];
        }
    };
    
}
