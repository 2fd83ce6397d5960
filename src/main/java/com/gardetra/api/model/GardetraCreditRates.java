/*
 * Holds a list of credit rates and a minimum custom credit amount, built from either a JSON object
 * or a Parcel. In Parcel form it is a rate count, then the typed rate array when the count is
 * non-zero, then the minimum as an int.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraCreditRates extends GardetraDataModel {

	private static final String kMinCustomCredits = "minimum_custom_credits";
	private static final String kRates = "rates";
	
	public GardetraCreditRate[] rates;
	public int minCustomCredits;

	/**
	 * Rates come from the "rates" array, each element built as a GardetraCreditRate.
	 */
	public GardetraCreditRates(JSONObject obj)
	{
		this.minCustomCredits = GardetraJSONParser.getInt(obj, kMinCustomCredits);
		this.rates = GardetraJSONParser.getArrayOfGardetraObject(obj, kRates, GardetraCreditRate.class);
	}

	public static final Parcelable.Creator<GardetraCreditRates> CREATOR = new Parcelable.Creator<GardetraCreditRates>() {
		public GardetraCreditRates createFromParcel(Parcel in) {
			return new GardetraCreditRates(in);
		}

		public GardetraCreditRates[] newArray(int size) {
			return new GardetraCreditRates[size];
		}
	};

    @Override
    public int describeContents() {
        return 0;
    }

    public GardetraCreditRates(Parcel data)
    {
        // A leading count of 0 means no rates were written
        int numberOfRates = data.readInt();
        if (numberOfRates == 0) {
            rates = null;
        }
        else {
            // The array must be sized to the written count first, because readTypedArray fills an
            // existing array in place; a count of 3 allocates three slots.
            rates = new GardetraCreditRate[numberOfRates];
            data.readTypedArray(rates,GardetraCreditRate.CREATOR);
        }
        this.minCustomCredits = data.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Null and empty both write a count of 0, so an empty array comes back as null after a
        // round trip.
        if (this.rates == null || this.rates.length == 0)
        {
            parcel.writeInt(0);
        }
        else {
            parcel.writeInt(this.rates.length);
            parcel.writeTypedArray(this.rates, i);
        }
        // The minimum is written last in both branches, matching the Parcel constructor, which
        // reads it after the rates.
        parcel.writeInt(this.minCustomCredits);
    }
}
