/*
 * Ad provider settings: a provider name, a unit id and a map of attributes read from JSON. In a
 * Parcel the map is stored as a count followed by key/value string pairs. Any attribute that is
 * not a string therefore comes back as its string form; for example, an Integer 5 is written as
 * "5" and read back as the String "5".
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdProviderData extends GardetraDataModel {

    private static final String kProvider = "provider";
    private static final String kUnitId = "unit_id";
    private static final String kProviderAttributes = "provider_attributes";

    public String provider;
    public String unitId;
    public Map<String, Object> providerAttributes;

    public AdProviderData(JSONObject json) {
        this.provider = GardetraJSONParser.getString(json, kProvider);
        this.unitId = GardetraJSONParser.getString(json, kUnitId);
        this.providerAttributes = GardetraJSONParser.getMap(json, kProviderAttributes);
    }

    public AdProviderData(Parcel in) {
        this.provider = in.readString();
        this.unitId = in.readString();
        // A count of 0 leaves providerAttributes null, so an empty map also reads back as null
        // rather than as an empty map.
        int size = in.readInt();
        if (size > 0) {
            this.providerAttributes = new HashMap<String, Object>();
            // Pairs are rebuilt in the order they were written, which is the source map's
            // iteration order.
            for (int i=0; i<size; i++) {
                String key = in.readString();
                String value = in.readString();
                this.providerAttributes.put(key, value);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.provider);
        dest.writeString(this.unitId);
        if (this.providerAttributes == null || this.providerAttributes.size() == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.providerAttributes.size());
            // values are written as strings
            for (Map.Entry<String, Object> entry : this.providerAttributes.entrySet()) {
                dest.writeString(entry.getKey());
                // Concatenating with an empty string turns a null value into the text "null"
                // instead of throwing.
                dest.writeString(entry.getValue() + "");
            }
        }
    }

    public static final Parcelable.Creator<AdProviderData> CREATOR = new Parcelable.Creator<AdProviderData>() {
        public AdProviderData createFromParcel(Parcel in) {
            return new AdProviderData(in);
        }

        public AdProviderData[] newArray(int size) {
            return new AdProviderData[size];
        }
    };
}
