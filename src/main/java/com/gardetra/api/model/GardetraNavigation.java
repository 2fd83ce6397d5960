/*
 * Represents a navigation entry: a title, an icon image, a list of URI strings and a flag for
 * whether login is required. It is parsed from JSON and carried between components in a Parcel.
 * The Parcel format puts a count before the URI array, so the reading side can size the array
 * before filling it.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraNavigation extends GardetraDataModel{
	
	private static final String kTitle = "title";
	private static final String kIconImage = "icon_image";
	private static final String kUri = "uris";
	private static final String kLoginRequired = "login_required";
	
	public String title;
	public String iconImage;
	public String[] uris;
	public boolean isLoginRequired;
	
	public GardetraNavigation(JSONObject navigation) {
		title = GardetraJSONParser.getString(navigation, kTitle);
		iconImage = GardetraJSONParser.getString(navigation, kIconImage);
		uris = GardetraJSONParser.getArrayOfString(navigation, kUri);
		isLoginRequired = GardetraJSONParser.getBoolean(navigation, kLoginRequired);
	}


	/**
	 * Custom parcel constructor.
	 */
    public GardetraNavigation(Parcel in) {
        title = in.readString();
        iconImage = in.readString();
        int urlLength = in.readInt();
        // On the writing side, a count of 0 covers both a null array and an empty one, so either
        // arrives here as null.
        if(urlLength == 0) {
        	uris = null;
        } else {
        	uris = new String[urlLength];
        	in.readStringArray(uris);
        }
        isLoginRequired = in.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

	/**
	 * Method for parcelable objects, called by system during marshalling contents into a parcel.
	 */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(iconImage);
        if(uris == null || uris.length == 0) {
        	dest.writeInt(0);
        } else {
        	dest.writeInt(uris.length);
        	// The constructor uses the count written just before this call to allocate the array
        	// that readStringArray fills, so the two writes must stay together and in this order.
        	dest.writeStringArray(uris);
        }
    	dest.writeInt(isLoginRequired?1:0);
        
    }

    public static final Creator<GardetraNavigation> CREATOR = new Creator<GardetraNavigation>() {
        public GardetraNavigation createFromParcel(Parcel in) {
            return new GardetraNavigation(in);
        }

        public GardetraNavigation[] newArray(int size) {
            return new GardetraNavigation[size];
        }
    };

	
}
