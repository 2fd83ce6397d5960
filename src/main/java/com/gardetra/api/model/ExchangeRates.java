/*
 * Holds one exchange rate together with its rate time and rate hash strings. An instance can be
 * created empty, read from JSON through GardetraJSONParser, or rebuilt from a Parcel. The
 * @SerializedName annotations give Gson the same JSON names as the k constants below, so both
 * parsing paths and toJsonObject use the keys rate, rate_time and rate_hash.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRates extends GardetraDataModel {
	@SerializedName("rate")
	private float mRate;
	
	@SerializedName("rate_time")
	private String mRateTime;

	@SerializedName("rate_hash")
	private String mRateHash;
	
	private final static String kRate = "rate";
	private final static String kRateTime = "rate_time";
	private final static String kRateHash = "rate_hash";
	
	public static final Parcelable.Creator<ExchangeRates> CREATOR = new Parcelable.Creator<ExchangeRates>() {
        public ExchangeRates createFromParcel(Parcel in) {
            return new ExchangeRates(in); 
        }

        public ExchangeRates[] newArray(int size) {
            return new ExchangeRates[size];
        }
    };
    
    /**
     * Leaves the rate at 0 and both strings at null.
     */
    public ExchangeRates() {
    	//Nothing to do     	
    }
    
    public ExchangeRates (Parcel in) {    	
    	// The read order float, then string, then string must match writeToParcel.
    	this.mRate = in.readFloat();
    	this.mRateTime = in.readString();
    	this.mRateHash = in.readString();
    }
	
    public ExchangeRates(JSONObject jsonObject) {
    	mRate = GardetraJSONParser.getFloat(jsonObject, kRate);
    	mRateTime = GardetraJSONParser.getString(jsonObject, kRateTime);
    	mRateHash = GardetraJSONParser.getString(jsonObject, kRateHash);    	
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(mRate);
		dest.writeString(mRateTime);
		dest.writeString(mRateHash);
	}
	
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			// Going through the float's decimal string keeps the printed value. 0.1f widened
			// straight to double gives 0.10000000149011612, while String.valueOf gives "0.1" and
			// parseDouble then gives 0.1. JSONObject.put throws for NaN or infinite doubles, which
			// leads to the null return below.
			jsonObject.put(kRate, Double.parseDouble(String.valueOf(mRate)));          
			jsonObject.put(kRateTime, mRateTime);
			jsonObject.put(kRateHash, mRateHash);
			
			return jsonObject;
		} catch (JSONException e) {
			// Callers get null instead of a partial object when a put fails, so they must check
			// for it.
			return null;
		}
	}

	@Override
	public String toString() {
		// Text for logging; null strings print as "null".
		return "rate: " + mRate + ", rate time: " + mRateTime
				+ ", rate hash: " + mRateHash;
	}

	public float getRate() {
		return mRate;
	}	
	
	public String getRateHash() {
		return mRateHash;
	}

	public String getRateTime() {
		return mRateTime;
	}
		
}
