/*
 * Holds the state of a Gin feature: whether it is available and active, the current amount, the
 * limits from its "scheme" object (minimum, maximum, charge threshold, fee, integer rate), whether
 * the scheme is the new one, the fee paid, and checkout data. Scheme values are read through
 * dotted keys, and the sample response below shows the expected shape. The Parcel constructor and
 * writeToParcel go through the same eleven fields in the same order, with booleans stored as 1 or
 * 0.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.auctionpurchase.CheckoutData;

import org.json.JSONObject;

public class GinData extends GardetraDataModel {		
	public boolean isAvailable;	
	
	public boolean isActive;
	
	public Money amount;
	
	public Money minAmount;
	
	public Money maxAmount;
	
	public Money chargeThreshold;
	
	public Money fee;
	
	/**
	 * An integer read from scheme.rate; the sample shows 100.
	 */
	public int rate;
	
	/**
	 * The inverse of the scheme's "v1" flag.
	 */
	public boolean isNewScheme;
	
	public Money feePaid;
	
	/**
	 * Taken from a top-level "checkout" key, which the sample response does not contain.
	 */
	public CheckoutData checkoutData;
//      "data": {
//              "available": true,
//              "active": true,
//              "amount": {
//                 "cents": "0",
//                 "currency_type": "XNK",
//                 "currency_display_name": "Gardetra Credit"
//              },
//              "scheme": {
//                 "min_amount": {
//                    "cents": "10000",
//                    "currency_type": "XNK",
//                    "currency_display_name": "Gardetra Credit"
//                 },
//                 "max_amount": {
//                    "cents": "100000",
//                    "currency_type": "XNK",
//                    "currency_display_name": "Gardetra Credit"
//                 },
//                 "charge_threshold": {
//                    "cents": "10000",
//                    "currency_type": "XNK",
//                    "currency_display_name": "Gardetra Credit"
//                 },
//                 "fee": {
//                    "cents": "500",
//                    "currency_type": "XNK",
//                    "currency_display_name": "Gardetra Credit"
//                 },
//                 "rate": 100,
//                 "v1": false
//              }
//           },
//           "status": "success"
//        }
	
	private final static String kisAvailable = "available";
	private final static String kisActive = "active";
	private final static String kAmount = "amount";
	/**
	 * Dotted keys name fields inside the nested "scheme" object.
	 */
	private final static String kMinAmount = "scheme.min_amount";
	private final static String kMaxAmount = "scheme.max_amount";
	private final static String kChargeThreshold = "scheme.charge_threshold";
	private final static String kFee = "scheme.fee";
	private final static String kRate = "scheme.rate";
	private final static String kisV1 = "scheme.v1";
	/**
	 * Both fee_paid and checkout are top-level keys that do not appear in the sample.
	 */
	private final static String kFeePaid = "fee_paid";
	private final static String kCheckout = "checkout";
		
	public static final Parcelable.Creator<GinData> CREATOR = new Parcelable.Creator<GinData>() {
        public GinData createFromParcel(Parcel in) {
            return new GinData(in); 
        }

        public GinData[] newArray(int size) {
            return new GinData[size];
        }
    };
    
    
    public GinData(Parcel in) {
    	// Only 1 reads as true; any other int reads as false.
    	isAvailable = in.readInt() == 1;
    	isActive = in.readInt() == 1;
    	amount = in.readParcelable(Money.class.getClassLoader());    	
    	minAmount = in.readParcelable(Money.class.getClassLoader());
    	maxAmount = in.readParcelable(Money.class.getClassLoader());
    	chargeThreshold = in.readParcelable(Money.class.getClassLoader());
    	fee = in.readParcelable(Money.class.getClassLoader());
    	// The int sits between the Money values and the flag, so it must be read at exactly this
    	// position.
    	rate = in.readInt();
    	isNewScheme = in.readInt() == 1;
    	feePaid = in.readParcelable(Money.class.getClassLoader());
    	// Uses CheckoutData's own class loader, since that class is in another package.
    	checkoutData = in.readParcelable(CheckoutData.class.getClassLoader());
    }
	
    
    public GinData(JSONObject jsonObject) {
    	isAvailable = GardetraJSONParser.getBoolean(jsonObject, kisAvailable);
    	isActive = GardetraJSONParser.getBoolean(jsonObject, kisActive);
    	amount = GardetraJSONParser.getGardetraObject(jsonObject, kAmount, Money.class);
    	minAmount = GardetraJSONParser.getGardetraObject(jsonObject, kMinAmount, Money.class);
    	maxAmount = GardetraJSONParser.getGardetraObject(jsonObject, kMaxAmount, Money.class);
    	chargeThreshold = GardetraJSONParser.getGardetraObject(jsonObject, kChargeThreshold, Money.class);
    	fee = GardetraJSONParser.getGardetraObject(jsonObject, kFee, Money.class);
    	// Read as an int; a sample value of 100 gives rate 100.
    	rate = GardetraJSONParser.getInt(jsonObject, kRate);
    	// Inverted, so "v1": false in the sample gives isNewScheme true, and "v1": true gives
    	// false.
    	isNewScheme = !GardetraJSONParser.getBoolean(jsonObject, kisV1);
    	feePaid = GardetraJSONParser.getGardetraObject(jsonObject, kFeePaid, Money.class);
    	checkoutData = GardetraJSONParser.getGardetraObject(jsonObject, kCheckout, CheckoutData.class);    			
    		
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as ints, which the Parcel constructor turns back with == 1.
		dest.writeInt(isAvailable ? 1 : 0);
		dest.writeInt(isActive ? 1 : 0);
		dest.writeParcelable(amount, flags);
		dest.writeParcelable(minAmount, flags);
		dest.writeParcelable(maxAmount, flags);
		dest.writeParcelable(chargeThreshold, flags);
		dest.writeParcelable(fee, flags);
		dest.writeInt(rate);
		dest.writeInt(isNewScheme ? 1 : 0);
		dest.writeParcelable(feePaid, flags);
		// Written last, as the Parcel constructor reads it last. A null here is written as a null
		// marker, and readParcelable returns it as null.
		dest.writeParcelable(checkoutData, flags);
	}
}
