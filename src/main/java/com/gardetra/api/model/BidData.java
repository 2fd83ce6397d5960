package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

/**
 * Bid data
 */
public class BidData extends GardetraDataModel{
    
    /** The user id of the bidder who made the Bid */ 
    public int bidderId;
    
    /** The login name of the bidder who made the Bid */
    public String bidderLogin; 
    
    /** The URL of the bidder's avatar */ 
    public String bidderThumbUrl;
    
    /** Bid created at Date */
    public Date createdAt;
    
    /** Bid amount */
    public Money amount;
    
    /** If this Bid is the winning Bid */
    public boolean isWinningBid;
    
    /** if this Bid is the highest Bid */
    public boolean isHighestBid;
    
    /** If the Bid is a Get It Now Bid */
    public boolean isGIN;
    
    /** If this Bid is no longer the highest Bid */
    public boolean isOutbid;

    
    /**
     * Dotted keys name fields inside the nested bidder object.
     */
    private static final String kBidderId = "bidder.id";
    private static final String kLogin = "bidder.login";
    private static final String kAvatar = "bidder.image_url";
    private static final String kCreatedAt = "created_at";
    private static final String kBidAmount = "amount";
    private static final String kIsWinning = "winning";
    private static final String kIsHighest = "highest";
    private static final String kIsGIN = "get_it_now";
    private static final String kIsOutbid = "outbid";
    
    /**
     * The bidder fields come from dotted paths under "bidder"; amount is parsed as a nested Money
     * object.
     */
    public BidData(JSONObject json) {
        bidderId = GardetraJSONParser.getInt(json, kBidderId);
        
        bidderLogin = GardetraJSONParser.getString(json, kLogin);
        bidderThumbUrl = GardetraJSONParser.getString(json, kAvatar);
        
        createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
        amount = GardetraJSONParser.getGardetraObject(json, kBidAmount, Money.class);
        isWinningBid = GardetraJSONParser.getBoolean(json, kIsWinning);
        isHighestBid = GardetraJSONParser.getBoolean(json, kIsHighest);
        isGIN = GardetraJSONParser.getBoolean(json, kIsGIN);
        isOutbid = GardetraJSONParser.getBoolean(json, kIsOutbid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bidderId);
        dest.writeString(bidderLogin);
        dest.writeString(bidderThumbUrl);
        // A null createdAt is written as 0, and the reader turns 0 back into null.
        dest.writeLong( createdAt == null ? 0 : createdAt.getTime() );
        
        // Money is written as a nested Parcelable, so it is read back with Money's class loader.
        dest.writeParcelable(amount, flags);
        dest.writeInt(isWinningBid ? 1 : 0);
        dest.writeInt(isHighestBid ? 1 : 0);
        dest.writeInt(isGIN ? 1 : 0);
        dest.writeInt(isOutbid ? 1 : 0);
        
    }

    public static final Parcelable.Creator<BidData> CREATOR = new Parcelable.Creator<BidData>() {
        public BidData createFromParcel(Parcel in) {
            return new BidData(in);
        }
        public BidData[] newArray(int size) {
            return new BidData[size];
        }
    };
    
    public BidData(Parcel in) {
        bidderId = in.readInt();
        bidderLogin = in.readString();
        bidderThumbUrl = in.readString();
        // A stored time of 0 is read back as null, so a date at exactly the epoch also comes back
        // as null.
        long time = in.readLong();
        createdAt =  time == 0 ? null : new Date(time);
        amount = in.readParcelable(Money.class.getClassLoader());
        // Only 1 counts as true, matching the 1 or 0 written for booleans.
        isWinningBid = (in.readInt() == 1);
        isHighestBid = (in.readInt() == 1);
        isGIN = (in.readInt() == 1);
        isOutbid = (in.readInt() == 1);
    }
}
