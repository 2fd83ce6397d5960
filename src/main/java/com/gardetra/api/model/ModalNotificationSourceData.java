/*
 * Carries a type string and an action string, read from the JSON keys "type" and "action" through
 * kTypeId and kActionAt, or from a Parcel. writeToParcel writes type then action and the Parcel
 * constructor reads them back in that order. If only one side changed its order, the two values
 * would come back swapped.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class ModalNotificationSourceData extends GardetraDataModel {
	private static final String kTypeId = "type";
	private static final String kActionAt = "action";
	
	public String type;
	public String action;
	
	public ModalNotificationSourceData(JSONObject json) {
		this.type = GardetraJSONParser.getString(json, kTypeId);
		this.action = GardetraJSONParser.getString(json, kActionAt);
	}
	
	public ModalNotificationSourceData(Parcel parcel){
		this.type = parcel.readString();
		this.action = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type);
		dest.writeString(this.action);
	}
	
	public static final Parcelable.Creator<ModalNotificationSourceData> CREATOR
            = new Parcelable.Creator<ModalNotificationSourceData>() {
        public ModalNotificationSourceData createFromParcel(Parcel in) {
            return new ModalNotificationSourceData(in);
        }

        public ModalNotificationSourceData[] newArray(int size) {
            return new ModalNotificationSourceData[size];
        }
    };
}
