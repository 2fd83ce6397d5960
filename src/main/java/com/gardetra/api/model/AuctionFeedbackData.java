/*
 * Feedback summary for one auction. It holds the auction's id, photo and title, plus buyer and
 * seller profiles and the feedback object found under each, parsed from the nested auction, buyer
 * and seller JSON objects. The nested objects are parceled with writeValue and readValue, which
 * tag each value with its type so a null entry reads back as null. The Parcel constructor must
 * read in the same order that writeToParcel writes.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class AuctionFeedbackData extends GardetraDataModel {

    private static final String kAuctionId = "auction.id";
    private static final String kAuctionPhoto = "auction.photo";
    private static final String kAuctionTitle = "auction.title";
    private static final String kBuyer = "buyer";
    private static final String kBuyerFeedback = "buyer.feedback";
    private static final String kSeller = "seller";
    private static final String kSellerFeedback = "seller.feedback";

    public int auctionId;
    public GardetraImageData auctionImg;
    public String auctionTitle;
    public UserProfileData buyer;
    public FeedbackData buyerFeedback;
    public UserProfileData seller;
    public FeedbackData sellerFeedback;

    public AuctionFeedbackData(JSONObject json) {
        this.auctionId = GardetraJSONParser.getInt(json, kAuctionId);
        this.auctionImg = GardetraJSONParser.getGardetraObject(json, kAuctionPhoto, GardetraImageData.class);
        this.auctionTitle = GardetraJSONParser.getString(json, kAuctionTitle);
        // The buyer profile and buyerFeedback both come from the buyer object, one as the whole
        // object and one from its feedback field; seller works the same way.
        this.buyer = GardetraJSONParser.getGardetraObject(json, kBuyer, UserProfileData.class);
        this.buyerFeedback = GardetraJSONParser.getGardetraObject(json, kBuyerFeedback, FeedbackData.class);
        this.seller = GardetraJSONParser.getGardetraObject(json, kSeller, UserProfileData.class);
        this.sellerFeedback = GardetraJSONParser.getGardetraObject(json, kSellerFeedback, FeedbackData.class);
    }

    public AuctionFeedbackData(Parcel in) {
        this.auctionId = in.readInt();
        // The cast only succeeds if the parcel holds that exact type at this position; the class
        // loader lets readValue find the Parcelable class.
        this.auctionImg = (GardetraImageData) in.readValue(GardetraImageData.class.getClassLoader());
        this.auctionTitle = in.readString();
        this.buyer = (UserProfileData) in.readValue(UserProfileData.class.getClassLoader());
        this.buyerFeedback = (FeedbackData) in.readValue(FeedbackData.class.getClassLoader());
        this.seller = (UserProfileData) in.readValue(UserProfileData.class.getClassLoader());
        this.sellerFeedback = (FeedbackData) in.readValue(FeedbackData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.auctionId);
        dest.writeValue(this.auctionImg);
        dest.writeString(this.auctionTitle);
        // writeValue stores a type tag ahead of each object, so the reads above can rebuild it or
        // return null.
        dest.writeValue(this.buyer);
        dest.writeValue(this.buyerFeedback);
        dest.writeValue(this.seller);
        dest.writeValue(this.sellerFeedback);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AuctionFeedbackData> CREATOR = new Parcelable.Creator<AuctionFeedbackData>() {
        public AuctionFeedbackData createFromParcel(Parcel in) {
            return new AuctionFeedbackData(in);
        }

        public AuctionFeedbackData[] newArray(int size) {
            return new AuctionFeedbackData[size];
        }
    };
}
