/*
 * Holds one gift card option as three Money amounts: the card value, the amount, and the fee. It
 * can be built empty, from JSON through GardetraJSONParser, or from a Parcel. The sample shows an
 * amount of 10500 as a value of 10000 plus a fee of 500, but no code here computes or checks that
 * sum.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GiftCard extends GardetraDataModel {
	/**
	 * {
            "card_value": {
                "cents": "10000",
                "currency_type": "XNK",
                "currency_display_name": "Gardetra Credit"
            },
            "amount": {
                "cents": "10500",
                "currency_type": "XNK",
                "currency_display_name": "Gardetra Credit"
            },
            "fee": {
                "cents": "500",
                "currency_type": "XNK",
                "currency_display_name": "Gardetra Credit"
            }
        }
	 */

	
	@SerializedName("card_value")
	private Money mCardValue;
	
	/**
	 * These names match the k constants below, so Gson and the manual JSON constructor read the
	 * same keys.
	 */
	@SerializedName("amount")
	private Money mAmount;
	
	@SerializedName("fee")
	private Money mFee;
	
	private final static String kCardValue = "card_value";
	private final static String kAmount = "amount";
	private final static String kFee = "fee";
	
	public static final Parcelable.Creator<GiftCard> CREATOR = new Parcelable.Creator<GiftCard>() {
        public GiftCard createFromParcel(Parcel in) {
            return new GiftCard(in); 
        }

        public GiftCard[] newArray(int size) {
            return new GiftCard[size];
        }
    };
    
    public GiftCard() {
    	//Nothing to do     	
    }
    
    /**
     * The order card value, amount, fee must match writeToParcel.
     */
    public GiftCard (Parcel in) {    	
    	this.mCardValue = in.readParcelable(Money.class.getClassLoader());
    	this.mAmount = in.readParcelable(Money.class.getClassLoader());
    	this.mFee = in.readParcelable(Money.class.getClassLoader());    	
    }
	
    public GiftCard(JSONObject jsonObject) {
    	// Each amount is a nested object parsed into Money through its own key.
    	mCardValue = GardetraJSONParser.getGardetraObject(jsonObject, kCardValue, Money.class);
    	mAmount = GardetraJSONParser.getGardetraObject(jsonObject, kAmount, Money.class);
    	mFee = GardetraJSONParser.getGardetraObject(jsonObject, kFee, Money.class);    	
    }
    
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mCardValue, flags);
		dest.writeParcelable(mAmount, flags);
		dest.writeParcelable(mFee, flags);		
	}

	@Override
	public String toString() {
		// Uses the JSON key names as labels. Each Money is printed through its own toString, and a
		// null prints as "null".
		return kCardValue + ": " + mCardValue + ", " 
			+ kAmount + ": " + mAmount + ", " 
			+ kFee + ": " + mFee;
	}

	/**
	 * Returns the stored Money object itself, not a copy.
	 */
	public Money getCardValue() {
		return mCardValue;
	}
	
	public Money getAmount() {
		return mAmount;
	}
	
	public Money getFee() {
		return mFee;
	}				
}
