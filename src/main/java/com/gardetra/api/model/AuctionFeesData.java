package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Gardetra auction fees data model.
 */
public class AuctionFeesData extends GardetraDataModel {
	/**
	 * Fee amounts default to 0 when built empty and also when the JSON key is absent, as far as
	 * GardetraJSONParser.getInt returns 0 for a missing path.
	 */
	public int listingStartBid;
	public int listingGIN;
	public int closingGIN;

	/**
	 * Keys are dotted paths into nested JSON objects, resolved by GardetraJSONParser.
	 */
	private static final String kListingStartBid = "listing_fees.start_bid";
	private static final String kListingGIN = "listing_fees.get_it_now";
	private static final String kClosingGIN = "closing_fees.get_it_now";

	/** Constructor */
	public AuctionFeesData() {
		listingStartBid = 0;
		listingGIN = 0;
		closingGIN = 0;
	}

	/** Constructor using JSON object */
	public AuctionFeesData(JSONObject jsonData) {
		listingStartBid = GardetraJSONParser.getInt(jsonData, kListingStartBid);
		listingGIN = GardetraJSONParser.getInt(jsonData, kListingGIN);
		closingGIN = GardetraJSONParser.getInt(jsonData, kClosingGIN);
	}

	/** Constructor using Parcel data */
	public AuctionFeesData(Parcel source) {
		// Fields must be read in exactly the order writeToParcel writes them; changing one side
		// alone shifts every later value.
		listingStartBid = source.readInt();
		listingGIN = source.readInt();
		closingGIN = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(listingStartBid);
		dest.writeInt(listingGIN);
		dest.writeInt(closingGIN);
	}

	/**
	 * Creator class for parcel usage
	 */
	public static final Parcelable.Creator<AuctionFeesData> CREATOR = new Parcelable.Creator<AuctionFeesData>() {
		public AuctionFeesData createFromParcel(Parcel source) {
			return new AuctionFeesData(source);
		}

		public AuctionFeesData[] newArray(int size) {
			return new AuctionFeesData[size];
		}
	};

}
