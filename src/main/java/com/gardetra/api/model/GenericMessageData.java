/*
 * Wraps one typed entry whose payload class is chosen by its "type" string. For "message", the
 * nested "object" value is parsed as MessageData. Four other known types parse into their own
 * activity classes, and any other type falls back to ActivityData. The payload is held as a plain
 * Object but is parcelled as a Parcelable, so every payload class must implement Parcelable.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GenericMessageData extends GardetraDataModel {	 
	public String type;
	public Object object;
	
	private static final String kType = "type";
	private static final String kObject = "object";	
	
	
	public static final Parcelable.Creator<GenericMessageData> CREATOR = new Parcelable.Creator<GenericMessageData>() {
        public GenericMessageData createFromParcel(Parcel in) {
            return new GenericMessageData(in); 
        }

        public GenericMessageData[] newArray(int size) {
            return new GenericMessageData[size];
        }
    };
    
    public GenericMessageData (Parcel in) {    
    	type = in.readString();   	
    	// writeParcelable stores the payload's class name. readParcelable uses it, with this
    	// class's loader, to rebuild the right concrete type without reading type.
    	object = in.readParcelable(getClass().getClassLoader());    	
	}

	public GenericMessageData(JSONObject jsonObject) {
		type = GardetraJSONParser.getString(jsonObject, kType);
		
		// The JSON must contain a "type" string, since equals is called on it directly.
		if (type.equals("message"))
			object = GardetraJSONParser.getGardetraObject(jsonObject, kObject, MessageData.class);
		else if (type.equals("seller_meetup_address"))
			object = GardetraJSONParser.getGardetraObject(jsonObject, null, ActivitySellerMeetupData.class);
		else if (type.equals("buyer_shipping_address"))
			object = GardetraJSONParser.getGardetraObject(jsonObject, null, ActivityBuyerShippingData.class);
		else if (type.equals("tracking_info"))
			object = GardetraJSONParser.getGardetraObject(jsonObject, null, ActivityTrackingData.class);
		else if (type.equals("shipping_label_purchased"))
			object = GardetraJSONParser.getGardetraObject(jsonObject, null, ActivityShippingLabelPurchasedData.class);
		else
			object = GardetraJSONParser.getGardetraObject(jsonObject, null, ActivityData.class);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		// The cast throws ClassCastException if the payload does not implement Parcelable.
		dest.writeParcelable((Parcelable)object, flags);
	}	
	
}
