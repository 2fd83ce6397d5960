/*
 * Groups one optional AdProviderData for each of five placements (browse, auction, my_gardetra,
 * after_bidding and after_listing), each parsed from the JSON key of the same name. Parceling
 * writes each placement with writeParcelable, which handles a null placement and reads it back as
 * null. The Parcel constructor reads the placements back in the same fixed order.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class AdsPlacementData extends GardetraDataModel {

    private static final String kBrowse = "browse";
    private static final String kAuction = "auction";
    private static final String kMyGardetra = "my_gardetra";
    private static final String kAfterBidding = "after_bidding";
    private static final String kAfterListing = "after_listing";

    public AdProviderData browse;
    public AdProviderData auction;
    public AdProviderData myGardetra;
    public AdProviderData afterBidding;
    public AdProviderData afterListing;

    public AdsPlacementData(JSONObject json) {
        this.browse = GardetraJSONParser.getGardetraObject(json, kBrowse, AdProviderData.class);
        this.auction = GardetraJSONParser.getGardetraObject(json, kAuction, AdProviderData.class);
        this.myGardetra = GardetraJSONParser.getGardetraObject(json, kMyGardetra, AdProviderData.class);
        this.afterBidding = GardetraJSONParser.getGardetraObject(json, kAfterBidding, AdProviderData.class);
        this.afterListing = GardetraJSONParser.getGardetraObject(json, kAfterListing, AdProviderData.class);
    }

    /**
     * Each read passes AdProviderData's class loader so readParcelable can find that class and its
     * CREATOR.
     */
    public AdsPlacementData(Parcel in) {
        // The fields must be read in the same order they are written: browse, auction, myGardetra,
        // afterBidding, afterListing.
        this.browse = in.readParcelable(AdProviderData.class.getClassLoader());
        this.auction = in.readParcelable(AdProviderData.class.getClassLoader());
        this.myGardetra = in.readParcelable(AdProviderData.class.getClassLoader());
        this.afterBidding = in.readParcelable(AdProviderData.class.getClassLoader());
        this.afterListing = in.readParcelable(AdProviderData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class name before its data, which the
        // readParcelable calls in the constructor rely on.
        dest.writeParcelable(this.browse, flags);
        dest.writeParcelable(this.auction, flags);
        dest.writeParcelable(this.myGardetra, flags);
        dest.writeParcelable(this.afterBidding, flags);
        dest.writeParcelable(this.afterListing, flags);
    }

    public static final Parcelable.Creator<AdsPlacementData> CREATOR = new Parcelable.Creator<AdsPlacementData>() {
        public AdsPlacementData createFromParcel(Parcel in) {
            return new AdsPlacementData(in);
        }

        public AdsPlacementData[] newArray(int size) {
            return new AdsPlacementData[size];
        }
    };
}
