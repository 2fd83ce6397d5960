/*
 * Describes whether bidding can start on a listing, along with its money terms: the amount,
 * minimum and maximum, fee, an integer rate, a charge threshold and the fee already paid. Most
 * terms come from scheme-prefixed keys of the listing JSON and are turned into Money objects by
 * the parser. writeToParcel and the Parcel constructor must handle the eight fields in the same
 * order.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Start bidding data model representation
 */
public class StartBidData extends GardetraDataModel {
    // Keys used to parse response
    private static final String kisAvailable = "available";
    private static final String kAmount = "amount";
    /**
     * These keys carry a scheme. prefix and are passed to the parser as whole dotted strings.
     */
    private static final String kMinAmount = "scheme.min_amount";
    private static final String kMaxAmount = "scheme.max_amount";
    private static final String kFee = "scheme.fee";
    private static final String kRate = "scheme.rate";
    private static final String kChargeThreshold = "scheme.charge_threshold";
    private static final String kFeePaid = "fee_paid";
    
    // Model Fields
    public boolean isAvailable;
    public Money amount;
    public Money minAmount;
    public Money maxAmount;
    public Money fee;
    /**
     * The rate is a plain int, unlike the other terms, so it goes through writeInt rather than as
     * a Parcelable.
     */
    public int rate;
    public Money chargeThreshold;
    public Money feePaid;
    
    // Instantiation
    public StartBidData(JSONObject listing) {
        this.isAvailable = GardetraJSONParser.getBoolean(listing, kisAvailable);
        this.amount = GardetraJSONParser.getGardetraObject(listing, kAmount, Money.class);
        this.minAmount = GardetraJSONParser.getGardetraObject(listing, kMinAmount, Money.class);
        this.maxAmount = GardetraJSONParser.getGardetraObject(listing, kMaxAmount, Money.class);
        this.fee = GardetraJSONParser.getGardetraObject(listing, kFee, Money.class);
        this.rate = GardetraJSONParser.getInt(listing, kRate);
        this.chargeThreshold = GardetraJSONParser.getGardetraObject(listing, kChargeThreshold, Money.class);
        this.feePaid = GardetraJSONParser.getGardetraObject(listing, kFeePaid, Money.class);
    }
    
    // CREATOR
    public static final Parcelable.Creator<StartBidData> CREATOR = new Parcelable.Creator<StartBidData>() {
        public StartBidData createFromParcel(Parcel in) {
            return new StartBidData(in);
        }

        public StartBidData[] newArray(int size) {
            return new StartBidData[size];
        }
    };
    
    // Instantiation with Parcel
    public StartBidData(Parcel in) {
        this.isAvailable = (in.readInt() == 1) ? true : false;
        // readParcelable needs Money's class loader to rebuild each value. writeParcelable stores
        // a null Money as a null marker, so a missing term comes back as null rather than failing.
        this.amount = in.readParcelable(Money.class.getClassLoader());
        this.minAmount = in.readParcelable(Money.class.getClassLoader());
        this.maxAmount = in.readParcelable(Money.class.getClassLoader());
        this.fee = in.readParcelable(Money.class.getClassLoader());
        // The rate sits between fee and charge threshold both here and in writeToParcel. Moving it
        // in only one place shifts every later read.
        this.rate = in.readInt();
        this.chargeThreshold = in.readParcelable(Money.class.getClassLoader());
        this.feePaid = in.readParcelable(Money.class.getClassLoader());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1) {
        // arg1 holds the caller's flags and is passed on to each nested Money write.
        pc.writeInt(this.isAvailable ? 1 : 0);
        pc.writeParcelable(this.amount, arg1);
        pc.writeParcelable(this.minAmount, arg1);
        pc.writeParcelable(this.maxAmount, arg1);
        pc.writeParcelable(this.fee, arg1);
        pc.writeInt(this.rate);
        pc.writeParcelable(this.chargeThreshold, arg1);
        pc.writeParcelable(this.feePaid, arg1);
    }

}
