/*
 * Gathers a user's login with optional lists of shipping, meetup and phone entries, and looks up
 * entries by id. It implements Parcelable directly and writes each list as a length followed by a
 * typed array, with -1 standing for a null list. The Parcel constructor reads the login and the
 * three lists in the same order that writeToParcel writes them.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * UserContactData data model representation
 */
public class UserContactData implements Parcelable {
    // Model Fields
	public String login;
    public UserShippingData[] shippingInfos;
    public UserMeetupData[] meetupInfos;
    public UserPhoneData[] phoneInfos;
    
    // Instantiation
    public UserContactData() {
    	// The three lists stay null until they are assigned, so every lookup on a fresh object
    	// returns null.
    	this.login = "";
    }

    // CREATOR
    public static final Parcelable.Creator<UserContactData> CREATOR = new Parcelable.Creator<UserContactData>() {
        public UserContactData createFromParcel(Parcel in) {
            return new UserContactData(in);
        }

        public UserContactData[] newArray(int size) {
            return new UserContactData[size];
        }
    };
    
    // Instantiation with Parcel; a negative size marks a null array
    public UserContactData(Parcel in) {
    	this.login = in.readString();
    	
    	int shippingSize = in.readInt();
    	if (shippingSize >= 0) {
    		// readTypedArray fills an array of a given length, so the array is sized from the
    		// count just read. A count of 0 gives an empty array, which differs from the null that
    		// -1 gives.
    		shippingInfos = new UserShippingData[shippingSize];
    		in.readTypedArray(shippingInfos, UserShippingData.CREATOR);
    	}
    	else
    	{
    		shippingInfos = null;
    	}
    	
    	int meetupSize = in.readInt();
    	if (meetupSize >= 0) {
        	meetupInfos = new UserMeetupData[meetupSize];
        	in.readTypedArray(meetupInfos, UserMeetupData.CREATOR);
    	}
    	else
    	{
    		meetupInfos = null;
    	}
    	
    	int phoneSize = in.readInt();
    	if (phoneSize >= 0) {
    		phoneInfos = new UserPhoneData[phoneSize];
    		in.readTypedArray(phoneInfos, UserPhoneData.CREATOR);
    	}
    	else
    	{
    		phoneInfos = null;
    		
    	}
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int flags) {
        pc.writeString(this.login);
        
        if (shippingInfos == null) {
        	// -1 can never be a real length, so it tells the reader the list was null.
        	pc.writeInt(-1);
        } else {
        	pc.writeInt(this.shippingInfos.length);
        	pc.writeTypedArray(this.shippingInfos, flags);
        }
        
        if (meetupInfos == null) {
        	pc.writeInt(-1);
        } else {
        	pc.writeInt(this.meetupInfos.length);
            pc.writeTypedArray(this.meetupInfos, flags);
        }
        
        if (phoneInfos == null) {
        	pc.writeInt(-1);
        } else {
        	pc.writeInt(this.phoneInfos.length);
        	pc.writeTypedArray(this.phoneInfos, flags);
        }
    }
    
    /**
     * A linear scan returns the first entry whose shippingId matches, or null when the list is
     * null or nothing matches. With duplicate ids, the earliest entry wins. The meetup and phone
     * lookups below work the same way.
     */
    public UserShippingData getShippingInfo(int shippingId) {
    	if (this.shippingInfos != null) {
    		for (UserShippingData shippingInfo : shippingInfos) {
    			if (shippingInfo.shippingId == shippingId) {
    				return shippingInfo;
    			}
    		}
    	}
    	return null;
    }
    
    public UserMeetupData getMeetupInfo(int addressId) {
    	if (this.meetupInfos != null) {
    		for (UserMeetupData meetupInfo : meetupInfos) {
    			if (meetupInfo.addressId == addressId) {
    				return meetupInfo;
    			}
    		}
    	}
    	return null;
    }
    
    public UserPhoneData getPhoneInfo(int phoneId) {
    	if (this.phoneInfos != null) {
    		for (UserPhoneData phoneInfo : phoneInfos) {
    			if (phoneInfo.phoneId == phoneId) {
    				return phoneInfo;
    			}
    		}
    	}
    	return null;
    }
}
