/*
 * Holds a gift card credit balance plus the array of card options, parsed from the "data" object
 * in the sample below or rebuilt from a Parcel. writeToParcel writes the card count before the
 * cards, so the Parcel constructor can size the array before readTypedArray fills it. getBalance
 * replaces a missing balance with a zero amount.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.math.BigInteger;

import org.json.JSONObject;

public class GiftCardInfo extends GardetraDataModel {
	/**
	 * {
   "data": {
      "balance": {
         "cents": "0",
         "currency_type": "XNK",
         "currency_display_name": "Gardetra Credit"
      },
      "cards": [
         {
            "card_value": {
               "cents": "5000",
               "currency_type": "XNK",
               "currency_display_name": "Gardetra Credit"
            },
            "amount": {
               "cents": "5500",
               "currency_type": "XNK",
               "currency_display_name": "Gardetra Credit"
            },
            "fee": {
               "cents": "500",
               "currency_type": "XNK",
               "currency_display_name": "Gardetra Credit"
            }
         },
         {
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
      ]
   },
   "status": "success"
}
	 */

	private Money mBalance;
	
	/**
	 * Stays null when no cards were parcelled.
	 */
	private GiftCard[] mCards;
	
	private final static String kBalance = "balance";
	private final static String kCards = "cards";
	
	public static final Parcelable.Creator<GiftCardInfo> CREATOR = new Parcelable.Creator<GiftCardInfo>() {
        public GiftCardInfo createFromParcel(Parcel in) {
            return new GiftCardInfo(in); 
        }

        public GiftCardInfo[] newArray(int size) {
            return new GiftCardInfo[size];
        }
    };
    
    public GiftCardInfo(Parcel in) {
    	this.mBalance = in.readParcelable(Money.class.getClassLoader());    	
    	// Despite its name, this holds the card count written by writeToParcel, where 0 means null
    	// or empty.
    	int isNull = in.readInt();
    	
    	// An empty array is written as 0 and comes back as null, so callers of getGiftCards must
    	// handle null.
    	if (isNull == 0)
    		 this.mCards = null;
    	else
	        {	this.mCards = new GiftCard[isNull];
        		// readTypedArray fills the pre-sized array. Its length must equal the count that
        		// writeTypedArray wrote.
        		in.readTypedArray(this.mCards, GiftCard.CREATOR);
	        }
    }
	
    
    public GiftCardInfo(JSONObject jsonObject) {
    	mBalance = GardetraJSONParser.getGardetraObject(jsonObject, kBalance, Money.class);
    	// Each element of the "cards" array becomes a GiftCard.
    	mCards = GardetraJSONParser.getArrayOfGardetraObject(jsonObject, kCards, GiftCard.class);
    		
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mBalance, flags);

		// Null and empty both write only the count 0, with no array after it.
		if (mCards == null || mCards.length == 0)
	        dest.writeInt(0);
		else 
		{	
			dest.writeInt(mCards.length);
			dest.writeTypedArray(this.mCards, flags);
		}
	}


	/**
	 * Each call with a null balance returns a new zero Money in "XNK", the currency code the
	 * sample uses.
	 */
	public Money getBalance() {
		if (mBalance != null)
			return mBalance;
		else
			return new Money(BigInteger.ZERO, "XNK");
	}
	
	public GiftCard[] getGiftCards() {
		return mCards;
	}				
}
