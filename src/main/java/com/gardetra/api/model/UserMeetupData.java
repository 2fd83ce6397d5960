/*
 * Holds one meetup location: a numeric id, an address and a free-text description. It can be
 * filled from a JSON object, whose description key feeds locationDescription, from explicit
 * values, or from a Parcel. It writes itself back to a Parcel as an int followed by two strings.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Meetup Data model representation
 */
public class UserMeetupData extends GardetraDataModel {
    // Keys used to parse response
    private static final String kAddressIdKey = "id";
    private static final String kAddressKey = "address";
    private static final String kDescriptionKey = "description";

    // Model Fields
    public int addressId;
    public String address;
    public String locationDescription;
    
    // Instantiation
    public UserMeetupData(JSONObject meetupInfo) {
    	// Parse Meetup details
    	this.addressId = GardetraJSONParser.getInt(meetupInfo, kAddressIdKey);
    	this.address = GardetraJSONParser.getString(meetupInfo, kAddressKey);
    	this.locationDescription = GardetraJSONParser.getString(meetupInfo, kDescriptionKey);
    }
    
    // Instantiation with placeholder id (Integer.MAX_VALUE) and empty address fields
    public UserMeetupData() {
    	// An entry built here is matched by getMeetupInfo in UserContactData only when that lookup
    	// asks for Integer.MAX_VALUE.
    	this(Integer.MAX_VALUE, "", "");
    }
    
    // Instantiation
    public UserMeetupData(int addressId, String address, String description) {
    	// The strings are stored as given, so a null address or description stays null.
    	this.addressId = addressId;
    	this.address = address;
    	this.locationDescription = description;
    }

    // CREATOR
    public static final Parcelable.Creator<UserMeetupData> CREATOR = new Parcelable.Creator<UserMeetupData>() {
        public UserMeetupData createFromParcel(Parcel in) {
            return new UserMeetupData(in);
        }

        public UserMeetupData[] newArray(int size) {
            return new UserMeetupData[size];
        }
    };
    
    // Instantiation with Parcel
    public UserMeetupData(Parcel in) {
        // The read order of id, address, then description must match writeToParcel, because the
        // parcel holds no keys.
        this.addressId = in.readInt();
        this.address = in.readString();
        this.locationDescription = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1) {
        pc.writeInt(this.addressId);
        pc.writeString(this.address);
        pc.writeString(this.locationDescription);        
    }
}
