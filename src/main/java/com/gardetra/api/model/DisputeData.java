/*
 * Holds one payment dispute: its amount, its status text, and a reason, message and message time
 * for each of the buyer and the seller. An instance is built either from a JSON object through
 * GardetraJSONParser or from a Parcel. The Parcel constructor and writeToParcel must handle fields
 * in exactly the same order, because a Parcel stores values by position and not by name. Dates
 * travel as epoch milliseconds, with 0 standing for a missing date.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class DisputeData extends GardetraDataModel {
	public Money disputeAmount;
	public String disputeStatus;

	public String buyerReason;
	public String buyerMessage;
	public Date buyerMessageCreatedAt;

	public String sellerReason;
	public String sellerMessage;
	public Date sellerMessageCreatedAt;

	
	private static final String kDisputeAmount = "amount";	
	/**
	 * The status is read from the "status_message" key, not from a key named "status".
	 */
	private static final String kDisputeStatus = "status_message";
	/**
	 * Dotted keys name a nested field, here reason inside the buyer_info object, resolved by
	 * GardetraJSONParser.
	 */
	private static final String kBuyerReason = "buyer_info.reason";
	private static final String kBuyerMessage = "buyer_info.message";
	private static final String kBuyerMessageCreatedAt = "buyer_info.created_at";
	private static final String kSellerReason = "seller_info.reason";
	private static final String kSellerMessage = "seller_info.message";
	private static final String kSellerMessageCreatedAt = "seller_info.created_at";
	
	
	/**
	 * Android calls this creator to rebuild a DisputeData from the bytes that writeToParcel
	 * produced.
	 */
	public static final Parcelable.Creator<DisputeData> CREATOR = new Parcelable.Creator<DisputeData>() {
        public DisputeData createFromParcel(Parcel in) {
            return new DisputeData(in); 
        }

        public DisputeData[] newArray(int size) {
            return new DisputeData[size];
        }
    };
    
    public DisputeData (Parcel in) {  
    	this.disputeAmount = in.readParcelable(Money.class.getClassLoader());
    	// readValue reads back the type tag that writeValue stored, so a null string written by
    	// writeToParcel comes back as null. No class loader is needed for a String.
    	this.disputeStatus = (String) in.readValue(null);
    	
    	this.buyerReason = (String) in.readValue(null);
    	this.buyerMessage = (String) in.readValue(null);
    	// 0 marks a missing date. A real timestamp of exactly 0 milliseconds would therefore also
    	// come back as null.
    	long date1 = in.readLong();
    	this.buyerMessageCreatedAt = date1 == 0l ? null : new Date(date1);
    	
    	this.sellerReason = (String) in.readValue(null);
    	this.sellerMessage = (String) in.readValue(null);
    	long date2 = in.readLong();
    	this.sellerMessageCreatedAt = date2 == 0l ? null : new Date(date2);
	    	
	}

	/**
	 * Each field is looked up on its own. Buyer and seller values come from the nested buyer_info
	 * and seller_info objects through the dotted keys.
	 */
	public DisputeData(JSONObject jsonObject) {
		this.disputeAmount = GardetraJSONParser.getGardetraObject(jsonObject, kDisputeAmount, Money.class);
		this.disputeStatus = GardetraJSONParser.getString(jsonObject, kDisputeStatus);
		
		this.buyerReason = GardetraJSONParser.getString(jsonObject, kBuyerReason);
		this.buyerMessage = GardetraJSONParser.getString(jsonObject, kBuyerMessage);
		this.buyerMessageCreatedAt = GardetraJSONParser.getDate(jsonObject, kBuyerMessageCreatedAt);
		
		this.sellerReason = GardetraJSONParser.getString(jsonObject, kSellerReason);
		this.sellerMessage = GardetraJSONParser.getString(jsonObject, kSellerMessage);
		this.sellerMessageCreatedAt = GardetraJSONParser.getDate(jsonObject, kSellerMessageCreatedAt);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(disputeAmount, flags);
		dest.writeValue(disputeStatus);
		
		dest.writeValue(buyerReason);
		dest.writeValue(buyerMessage);
		// A null date is written as 0, which the Parcel constructor turns back into null.
		dest.writeLong(buyerMessageCreatedAt == null ? 0 : buyerMessageCreatedAt.getTime());
		
		dest.writeValue(sellerReason);
		dest.writeValue(sellerMessage);
		dest.writeLong(sellerMessageCreatedAt == null ? 0 : sellerMessageCreatedAt.getTime());
	}	
}
