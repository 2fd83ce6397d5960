/*
 * Describes a credit amount and its cost in cents, with a label and a blurb, read from JSON or
 * from a Parcel. Both paths assign the fields in the same order: credits, cost, label, blurb.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraCreditRate extends GardetraDataModel{
		
	private static final String kCredits = "credits";
	private static final String kCostCents = "cost_cents";
	private static final String kLabel = "label";
	private static final String kBlurb = "blurb";
	
	public int credits;
	public int costInCents;
	public String desc;
	public String blurb;
	
	public GardetraCreditRate (JSONObject rate) {
		credits = GardetraJSONParser.getInt(rate, kCredits);
		costInCents = GardetraJSONParser.getInt(rate, kCostCents);
		// The value stored under the label key fills desc.
		desc = GardetraJSONParser.getString(rate, kLabel);
		blurb = GardetraJSONParser.getString(rate, kBlurb);
	}
	
	public GardetraCreditRate(Parcel in) {
		credits = in.readInt();
		costInCents = in.readInt();
		desc = in.readString();
		blurb =  in.readString();
     }
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(credits);
		dest.writeInt(costInCents);
		// A null label or blurb is written as an empty string, so after a Parcel round trip
		// neither field is null; for example, a null desc comes back as "".
		dest.writeString(desc == null? "" : desc);
		dest.writeString(blurb == null? "" : blurb);
	}
	
	public static final Creator<GardetraCreditRate> CREATOR = new Creator<GardetraCreditRate>() {
        public GardetraCreditRate createFromParcel(Parcel in) {
            return new GardetraCreditRate(in);
        }

        public GardetraCreditRate[] newArray(int size) {
            return new GardetraCreditRate[size];
        }
    };
	
}
