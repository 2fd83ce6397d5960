/*
 * Search filter settings kept as a Parcelable: selected category ids, a sort id and order, a
 * get-it-now filter, several shipping filters, a useGPS flag with latitude and longitude, and a
 * location string. The no-argument constructor sets the same defaults as the field initialisers.
 * The Parcel constructor reads all thirteen fields in exactly the order writeToParcel writes them,
 * with booleans stored as 1 or 0.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdvSearchOptionsData implements Parcelable {
    /**
     * Repeats the field initialisers; selectedCategories stays null and useGPS stays false because
     * they are not touched here.
     */
    public AdvSearchOptionsData(){
        this.sortbyId = -1;
        this.orderBy = "";
        this.getItNowOnly = false;
        this.shippingShipToYou = true;
        this.destinationId = -1;
        this.freeShippingOnly = false;
        this.shippingLocalPickup = false;
        this.latitude = 0;
        this.longitude = 0;
        this.location = "";
        this.shippingDigitalDelivery = true;
    }
    public AdvSearchOptionsData(Parcel in){
        // createIntArray gives null when a null array was written, so an unset category selection
        // survives the round trip.
        this.selectedCategories = in.createIntArray();
        this.sortbyId = in.readInt();
        this.orderBy = in.readString();
        // Only 1 reads as true, matching the 1 or 0 that writeToParcel writes for each boolean.
        this.getItNowOnly = (in.readInt() == 1);
        this.shippingShipToYou = (in.readInt() == 1);
        this.destinationId = in.readInt();
        this.freeShippingOnly = (in.readInt() == 1);
        this.shippingLocalPickup = (in.readInt() == 1);
        this.useGPS = (in.readInt() == 1);
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.location = in.readString();
        this.shippingDigitalDelivery = (in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(this.selectedCategories);
        dest.writeInt(this.sortbyId);
        dest.writeString(this.orderBy);
        dest.writeInt(this.getItNowOnly ? 1 : 0);
        dest.writeInt(this.shippingShipToYou ? 1 : 0);
        dest.writeInt(this.destinationId);
        dest.writeInt(this.freeShippingOnly ? 1 : 0);
        dest.writeInt(this.shippingLocalPickup ? 1 : 0);
        dest.writeInt(this.useGPS ? 1 : 0);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.location);
        dest.writeInt(this.shippingDigitalDelivery ? 1 : 0);
    }

    /**
     * Fields are declared after the constructors, but their initialisers still run before either
     * constructor body.
     */
    public int[] selectedCategories = null;
    public int sortbyId = -1;
    public String orderBy = "";
    public boolean getItNowOnly = false; // show only get-it-now auctions
    public boolean shippingShipToYou = true; // shipping
    public int destinationId = -1; // shipping destination
    public boolean freeShippingOnly = false;
    public boolean shippingLocalPickup = false;
    public boolean useGPS = false;
    public double latitude = 0;
    public double longitude = 0;
    public String location = "";
    public boolean shippingDigitalDelivery = true;

    public static final Parcelable.Creator<AdvSearchOptionsData> CREATOR = new Parcelable.Creator<AdvSearchOptionsData>() {
        @Override
        public AdvSearchOptionsData createFromParcel(Parcel source) {
            return new AdvSearchOptionsData(source);
        }

        @Override
        public AdvSearchOptionsData[] newArray(int size) {
            return new AdvSearchOptionsData[size];
        }
    };
}
