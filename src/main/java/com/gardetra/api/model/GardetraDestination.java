/*
 * Represents a named destination with an id and a list-only flag, built directly, from a JSON
 * object or from a Parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraDestination extends GardetraDataModel{
	
	private static final String kDestinationName = "name";
	private static final String kDestinationId = "id";
	private static final String kIsListOnly = "list_only";
	
	public String name;
	public int id;
	public boolean listOnly;
	
	public GardetraDestination(String destinationName, int destinationId, boolean isListOnly) {
		this.name = destinationName;
		this.id = destinationId;
		this.listOnly = isListOnly;
	}
	
	public GardetraDestination(Parcel in) {
		name = in.readString();
		id = in.readInt();
		// The flag arrives as the int written by writeToParcel, so any value other than 1 reads as
		// false.
		listOnly = in.readInt()==1;
	}
	
	public GardetraDestination(JSONObject userDestination) {
		name = GardetraJSONParser.getString(userDestination, kDestinationName);
		id = GardetraJSONParser.getInt(userDestination, kDestinationId);
		listOnly = GardetraJSONParser.getBoolean(userDestination, kIsListOnly);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order here (name, id, flag) must stay identical to the Parcel constructor's reads,
	 * because Parcel values are read back by position, not by key.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(id);
		dest.writeInt(listOnly?1:0);
	}
	
	/**
	 * Platform entry point that rebuilds a destination through the Parcel constructor.
	 */
	public static final Creator<GardetraDestination> CREATOR = new Creator<GardetraDestination>() {
        public GardetraDestination createFromParcel(Parcel in) {
            return new GardetraDestination(in);
        }

        public GardetraDestination[] newArray(int size) {
            return new GardetraDestination[size];
        }
    };

}
