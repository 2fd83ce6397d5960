/*
 * Describes a country for phone use: its name, country code, calling code and whether voice and
 * SMS are offered. Instances come from a JSON object read key by key through GardetraJSONParser,
 * from explicit values, or from a Parcel. writeToParcel and the Parcel constructor must walk the
 * five fields in the same order, three strings then two ints, or values land in the wrong fields.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraPhoneCountry extends GardetraDataModel
{
	private static final String kName = "name";
	private static final String kCountryCode = "country_code";
	private static final String kCallingCode = "calling_code";
	private static final String kVoice = "voice";
	private static final String kSms = "sms";
	
	public String name;
	public String countryCode;
	public String callingCode;
	public boolean voiceAvailable;
	public boolean smsAvailable;
	
	
	public GardetraPhoneCountry(JSONObject json) {
		this.name = GardetraJSONParser.getString(json, kName);
		this.countryCode = GardetraJSONParser.getString(json, kCountryCode);
		this.callingCode = GardetraJSONParser.getString(json, kCallingCode);
		this.voiceAvailable = GardetraJSONParser.getBoolean(json, kVoice);
		this.smsAvailable = GardetraJSONParser.getBoolean(json, kSms);
	}
	
	public GardetraPhoneCountry(String name, String countryCode, String callingCode, boolean voiceAvailable, boolean smsAvailable) {
		this.name = name;
		this.countryCode = countryCode;
		this.callingCode = callingCode;
		this.voiceAvailable = voiceAvailable;
		this.smsAvailable = smsAvailable;
	}
	
	public GardetraPhoneCountry(Parcel parcel){
		this.name = parcel.readString();
		this.countryCode = parcel.readString();
		this.callingCode = parcel.readString();
		// Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel; any value
		// other than 1 reads back as false.
		this.voiceAvailable = parcel.readInt() == 1 ? true : false;
		this.smsAvailable = parcel.readInt() == 1 ? true : false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.countryCode);
		dest.writeString(this.callingCode);
		// Written after the three strings so the reader meets them in the same position, and voice
		// must stay ahead of sms.
		dest.writeInt(this.voiceAvailable ? 1 : 0);
		dest.writeInt(this.smsAvailable ? 1 : 0);
	}
	
	public static final Parcelable.Creator<GardetraPhoneCountry> CREATOR
            = new Parcelable.Creator<GardetraPhoneCountry>() {
        public GardetraPhoneCountry createFromParcel(Parcel in) {
            return new GardetraPhoneCountry(in);
        }

        public GardetraPhoneCountry[] newArray(int size) {
            return new GardetraPhoneCountry[size];
        }
    };
}
