/*
 * Holds four on/off flags, one each for browse, auction, my_gardetra and trialpay, filled from
 * either a JSON object or a Parcel and written back to a Parcel so the object can be passed
 * between Android components. The no-argument constructor leaves every flag false. In Parcel form
 * the flags are four ints, read and written in the same fixed order, with 1 meaning true.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class AdsData extends GardetraDataModel {

    /**
     * These are the JSON keys for the four flags; the JSON constructor passes each one to
     * GardetraJSONParser.
     */
    private static final String kBrowse = "browse";
    private static final String kAuction = "auction";
    private static final String kMyGardetra = "my_gardetra";
    private static final String kTrialpay = "trialpay";

    public boolean showBrowse = false;
    public boolean showAuction = false;
    public boolean showMyGardetra = false;
    public boolean showTrialpay =false;

    /**
     * Each flag is read from the key of the same name; the result for a missing key depends on
     * GardetraJSONParser.getBoolean.
     */
    public AdsData(JSONObject data)
    {
        this.showBrowse = GardetraJSONParser.getBoolean(data, kBrowse);
        this.showAuction = GardetraJSONParser.getBoolean(data, kAuction);
        this.showMyGardetra = GardetraJSONParser.getBoolean(data, kMyGardetra);
        this.showTrialpay = GardetraJSONParser.getBoolean(data, kTrialpay);
    }

    public AdsData()
    {
        showBrowse = false;
        showAuction = false;
        showMyGardetra = false;
        showTrialpay = false;
    }

    public static final Parcelable.Creator<AdsData> CREATOR = new Parcelable.Creator<AdsData>() {
        public AdsData createFromParcel(Parcel in) {
            return new AdsData(in);
        }

        public AdsData[] newArray(int size) {
            return new AdsData[size];
        }
    };

    public AdsData(Parcel data)
    {
        // Only exactly 1 maps to true, so any other int, such as 2 or -1, reads as false;
        // writeToParcel only writes 1 or 0, so a round trip keeps each flag.
        this.showBrowse = (data.readInt() == 1 ? true : false);
        this.showAuction = (data.readInt() == 1 ? true : false);
        this.showMyGardetra = (data.readInt() == 1 ? true : false);
        this.showTrialpay = (data.readInt() == 1 ? true : false);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Order must stay browse, auction, my_gardetra, trialpay to match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel data, int flags) {
        data.writeInt(this.showBrowse ? 1 : 0);
        data.writeInt(this.showAuction ? 1 : 0);
        data.writeInt(this.showMyGardetra ? 1 : 0);
        data.writeInt(this.showTrialpay ? 1 : 0);
    }
}
