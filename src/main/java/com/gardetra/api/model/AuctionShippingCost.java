/*
 * Holds one destination's shipping cost for an auction, filled either from a JSON object or from a
 * Parcel. The JSON constructor reads three keys. writeToParcel flattens the same three fields, and
 * the Parcel constructor reads them back in the same order, so those two methods must change
 * together. getCostInCurrency turns the stored string into display text and parses it as a whole
 * number first.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Auction shipping cost data
 */
public class AuctionShippingCost extends GardetraDataModel {
    
    /** Destination location id */
    public int locationId;
    
    /** Destination location name */
    public String locationName;
    
    /** Shipping cost in cents */
    public String shippingCost;
    
    /** Shipping is free */
    public static final String SHIPPING_FREE = "free";
    
    /** Fixed shipping cost to ship to this location */
    public static final String SHIPPING_COST = "flat";
    
    /** Exact shipping cost */
    public static final String SHIPPING_EXACT = "exact";    
    
    
    /**
     * JSON keys read by the JSON constructor; the cost arrives under "price" and is kept as a
     * String, not a number.
     */
    private static final String kLocationId  = "id";
    private static final String kLocationName = "name";
    private static final String kShippingCost = "price";
    
    public AuctionShippingCost(JSONObject json) {
        locationId = GardetraJSONParser.getInt(json, kLocationId);
        locationName = GardetraJSONParser.getString(json, kLocationName);
        shippingCost = GardetraJSONParser.getString(json, kShippingCost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, cost; the Parcel constructor must read in exactly this order or
        // every field after the first mismatch shifts.
        dest.writeInt(locationId);
        dest.writeString(locationName);
        dest.writeString(shippingCost);
    }

    public static final Parcelable.Creator<AuctionShippingCost> CREATOR = new Parcelable.Creator<AuctionShippingCost>() {
        public AuctionShippingCost createFromParcel(Parcel in) {
            return new AuctionShippingCost(in);
        }
        public AuctionShippingCost[] newArray(int size) {
            return new AuctionShippingCost[size];
        }
    };
    
    public AuctionShippingCost(Parcel in) {
        locationId = in.readInt();
        locationName = in.readString();
        shippingCost = in.readString();
    }
    
    // Get shipping cost in currency
    public String getCostInCurrency() {
        try {
            // Integer.valueOf throws NumberFormatException for null, empty or non-digit text such
            // as "free", which falls to the catch; "1250" is passed on as the int 1250.
            return GardetraUtils.intToCurrencyWithCents(Integer.valueOf(shippingCost));
        } catch (NumberFormatException e) {
            return GardetraUtils.getCurrency();
        }
    }
}
