/*
 * Holds the details of one image (its ids, creation time, URL and source), loaded from JSON or
 * passed through a Parcel. The no-argument constructor sets the text fields to empty strings
 * rather than null and leaves createdAt null.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class GardetraImageData extends GardetraDataModel{
	
	private static final String kImageId = "id";
	private static final String kImageHashId = "id_hash";
	private static final String kCreatedAt = "created_at";
	private static final String kImageSrc = "image_url";
	private static final String kSource = "source";

	public String imageId;
	public String imageHashId;
	public Date createdAt;
	public String imageSrcUrl;
	public String source;
	
	public GardetraImageData() {
		imageId = "";
		imageHashId = "";
		imageSrcUrl = "";
		source = "";
	}
	
	public GardetraImageData(JSONObject image) {
		imageId = GardetraJSONParser.getString(image, kImageId);
		imageHashId = GardetraJSONParser.getString(image, kImageHashId);
		createdAt = GardetraJSONParser.getDate(image, kCreatedAt);
		imageSrcUrl = GardetraJSONParser.getString(image, kImageSrc);
		source = GardetraJSONParser.getString(image, kSource);
	}
	
	public GardetraImageData (Parcel in) {
		imageId = in.readString();
		imageHashId = in.readString();
		// A stored 0 stands for a missing date. Whether it came from a null createdAt or from a
		// Date at exactly the epoch, a 0 is read back as null.
		long t = in.readLong();
        createdAt = (t == 0)? null : new Date(t);
        imageSrcUrl = in.readString();
        source = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageId);
		dest.writeString(imageHashId);
		// Writes 0 for a null createdAt and otherwise getTime() in milliseconds; for example, a
		// Date one second after the epoch is written as 1000.
		dest.writeLong(createdAt == null? 0 : createdAt.getTime());
		dest.writeString(imageSrcUrl);
		dest.writeString(source);
	}

	public static final Creator<GardetraImageData> CREATOR = new Creator<GardetraImageData>() {
        public GardetraImageData createFromParcel(Parcel in) {
            return new GardetraImageData(in);
        }

        public GardetraImageData[] newArray(int size) {
            return new GardetraImageData[size];
        }
    };
}
