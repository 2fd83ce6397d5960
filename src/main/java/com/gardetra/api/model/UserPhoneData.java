/*
 * Holds one phone entry, a numeric id and a number string. It is built from a JSON object with id
 * and number keys, from explicit values, or from a Parcel. UserContactData finds entries by
 * phoneId, and the Parcel form is an int followed by a string.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Phone Data model representation
 */
public class UserPhoneData extends GardetraDataModel {
    // Keys used to parse response
    private static final String kPhoneNumberIdKey = "id";
    private static final String kPhoneNumberKey = "number";
    
    // Model Fields
    public int phoneId;
    public String phone;
    
    // Instantiation
    public UserPhoneData(JSONObject phoneInfo) {
    	// Parse Phone details
    	this.phoneId = GardetraJSONParser.getInt(phoneInfo, kPhoneNumberIdKey);
    	this.phone = GardetraJSONParser.getString(phoneInfo, kPhoneNumberKey);
    }
    
    // Instantiation with placeholder id (Integer.MAX_VALUE) and empty phone number
    public UserPhoneData() {
    	// Delegates to the two-argument constructor, so the explicit and placeholder paths set the
    	// fields in one place.
    	this(Integer.MAX_VALUE, "");
    }
    
    // Instantiation
    public UserPhoneData(int phoneId, String phoneNo) {
    	this.phoneId = phoneId;
    	this.phone = phoneNo;
    }

    // CREATOR
    public static final Parcelable.Creator<UserPhoneData> CREATOR = new Parcelable.Creator<UserPhoneData>() {
        public UserPhoneData createFromParcel(Parcel in) {
            return new UserPhoneData(in);
        }

        public UserPhoneData[] newArray(int size) {
            return new UserPhoneData[size];
        }
    };
    
    // Instantiation with Parcel
    public UserPhoneData(Parcel in) {
        // The read order of int then string must match writeToParcel, since the parcel stores
        // values without names.
        this.phoneId = in.readInt();
        this.phone = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1) {
        pc.writeInt(this.phoneId);
        pc.writeString(this.phone);
    }
}
