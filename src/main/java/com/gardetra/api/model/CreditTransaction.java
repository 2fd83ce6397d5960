/*
 * Records one credit transaction: its finalization date, title, description, amount, running
 * balance and related resource URIs. The JSON constructor reads these and derives isFinalized from
 * whether a finalization date was parsed. writeToParcel and the Parcel constructor move the same
 * fields in one order and send the URI array as a count followed by its strings.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

/**
 * Credit Transaction data
 */
public class CreditTransaction extends GardetraDataModel {
    
    /** Credit transaction Date */
    public Date finalizedAt;
    
    /** Credit transaction title */
    public String title;
    
    /** Credit transaction description */
    public String description;
    
    /** Credit transaction amount */
    public int amount;
    
    /** Credit transaction balance */
    public int balance;
    
    /** If credit transaction is finalized */
    public boolean isFinalized;
    
    /** URIs of related resources */
    public String[] resources;
    
    
    private static final String kFinalizedAt = "finalized_at";
    private static final String kTitle = "title";
    private static final String kDescription = "description";
    private static final String kAmount = "amount";
    private static final String kBalance = "balance";
    /**
     * There is no key for isFinalized; it is computed from "finalized_at".
     */
    private static final String kResources = "uris";
    
    public CreditTransaction(JSONObject json) {
        finalizedAt = GardetraJSONParser.getDate(json, kFinalizedAt);
        title = GardetraJSONParser.getString(json, kTitle);
        description = GardetraJSONParser.getString(json, kDescription);
        amount = GardetraJSONParser.getInt(json, kAmount);
        balance = GardetraJSONParser.getInt(json, kBalance);
        resources = GardetraJSONParser.getArrayOfString(json, kResources);
        
        // A transaction counts as finalized exactly when finalizedAt came back non-null.
        isFinalized = (finalizedAt != null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null finalizedAt is written as 0 and read back as null.
        dest.writeLong( finalizedAt == null ? 0 : finalizedAt.getTime() );
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(amount);
        dest.writeInt(balance);
        
        // The flag is written as stored, so after unparceling it keeps its value even though
        // finalizedAt is decoded separately.
        dest.writeInt(isFinalized ? 1 : 0);

        // The count comes first so the reader can size the array exactly, as readStringArray
        // requires; null and empty both write 0 and read back as null.
        if (resources == null || resources.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(resources.length);
            dest.writeStringArray(resources);
        }   
    }

    public static final Parcelable.Creator<CreditTransaction> CREATOR = new Parcelable.Creator<CreditTransaction>() {
        public CreditTransaction createFromParcel(Parcel in) {
            return new CreditTransaction(in);
        }
        public CreditTransaction[] newArray(int size) {
            return new CreditTransaction[size];
        }
    };
    
    public CreditTransaction(Parcel in) {
        long time = in.readLong();
        finalizedAt =  time == 0 ? null : new Date(time);
        title = in.readString();
        description = in.readString();
        amount = in.readInt();
        balance = in.readInt();
        isFinalized = (in.readInt() == 1);
        
        int size = in.readInt();
        if (size == 0) {
            resources = null;
        } else {
            resources  = new String[size];
            in.readStringArray(resources );
        }
    }

}
