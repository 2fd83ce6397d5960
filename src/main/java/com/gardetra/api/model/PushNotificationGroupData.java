/*
 * Holds one group of push notification settings, built from a server JSON object through
 * GardetraJSONParser or from an Android Parcel, and written back to a Parcel. The four strings and
 * then the notifications array are written and read in the same order, so writeToParcel and the
 * Parcel constructor must change together.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class PushNotificationGroupData extends GardetraDataModel {

	// json keys
	private static final String kName = "name";
	private static final String kBlurb = "blurb";
	private static final String kToggle = "toggle";
	private static final String kDescription = "description";
	private static final String kNotifications = "notifications";
	
	// member variables
	public String name;
	public String blurb;
	public String toggle;
	public String description;
	public GardetraNameTypeObject []notifications;
	
	// constructors
	public PushNotificationGroupData(JSONObject json) {
		name = GardetraJSONParser.getString(json, kName);
		blurb = GardetraJSONParser.getString(json, kBlurb);
		toggle = GardetraJSONParser.getString(json, kToggle);
		description = GardetraJSONParser.getString(json, kDescription);
		notifications = GardetraJSONParser.getArrayOfGardetraObject(json, kNotifications, GardetraNameTypeObject.class);
	}
	
	// construct from parcel
	public PushNotificationGroupData(Parcel in) {
		
		// name
		name = in.readString();
		// blurb
		blurb = in.readString();
		// toggle
		toggle = in.readString();
		// description
		description = in.readString();
		// notifications
		int iValue = in.readInt();
		// A count of 0 covers both null and an empty array, so an empty notifications array comes
		// back as null.
		if(iValue == 0)
		{
			notifications = null;
		}
		else
		{
			// Sized from the written count because readTypedArray fills an array that is already
			// allocated.
			notifications = new GardetraNameTypeObject[iValue];
			in.readTypedArray(notifications, GardetraNameTypeObject.CREATOR);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flag) {
		// name
		out.writeString(name);
		// blurb
		out.writeString(blurb);
		// toggle
		out.writeString(toggle);
		// description
		out.writeString(description);
		// notifications
		if(notifications==null || notifications.length==0)
		{
			out.writeInt(0);
		}
		else
		{
			// The count goes first so the reader can allocate before reading the elements.
			out.writeInt(notifications.length);
			out.writeTypedArray(notifications, flag);
		}
	}
	
	/**
	 * Static CREATOR that Android uses to rebuild instances. createFromParcel delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<PushNotificationGroupData> CREATOR = new Parcelable.Creator<PushNotificationGroupData>() {
		public PushNotificationGroupData createFromParcel(Parcel in) {
			return new PushNotificationGroupData(in);
		}

		public PushNotificationGroupData[] newArray(int size) {
			return new PushNotificationGroupData[size];
		}
	};
}
