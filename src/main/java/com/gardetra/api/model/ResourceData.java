/*
 * Holds one resource record, a numeric id with type and context strings, read from a JSON object
 * and moved between Android components as a Parcelable. The JSON constructor and the Parcel
 * constructor fill the same three fields. writeToParcel writes them in the order the Parcel
 * constructor reads them back.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Resource Data model representation
 */
public class ResourceData extends GardetraDataModel {
    // Keys used to parse response
    private static final String kResourceId = "id";
    private static final String kResourceType = "type";
    private static final String kResourceContext = "context";
    
    // Model Fields
    public int id;
    public String type;
    public String context;

    // Instantiation
    public ResourceData(JSONObject resource) {
        // Parse Resource
        this.id = GardetraJSONParser.getInt(resource, kResourceId);
        this.type = GardetraJSONParser.getString(resource, kResourceType);
        this.context = GardetraJSONParser.getString(resource, kResourceContext);
    }
    
    // CREATOR
    public static final Parcelable.Creator<ResourceData> CREATOR = new Parcelable.Creator<ResourceData>() {
        public ResourceData createFromParcel(Parcel in) {
            return new ResourceData(in);
        }

        public ResourceData[] newArray(int size) {
            return new ResourceData[size];
        }
    };
    
    // Instantiation with Parcel
    public ResourceData(Parcel in) {
        // The order int, type, context must match writeToParcel exactly, since a Parcel carries
        // values without field names.
        this.id = in.readInt();
        this.type = in.readString();
        this.context = in.readString();
    }
    
    // GardetraDataModel overrides
    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1) {
        pc.writeInt(this.id);
        pc.writeString(this.type);
        pc.writeString(this.context);
    }

}
