/*
 * Describes a badge: its key, texts for active and inactive states, image URLs, stack levels and
 * colours. The JSON constructor copies thirteen keys into fields. writeToParcel and the Parcel
 * constructor move the same fields in one fixed order, and they send the levels array as a count
 * followed by its strings. toString gives a one-line summary of name, blurb and image URL.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * Badge data
 */
public class BadgeData extends GardetraDataModel {
    
    /** The textual identifier for the badge */
    public String key;
    
    /** Badge name */
    public String name;
    
    /** Badge description */
    public String desc;
    
    /** Badge blurb text */
    public String blurb;
    
    /** Blurb text displayed for an inactive badge */
    public String offBlurb;
    
    /** Badge URL image */
    public String imageUrl;
    
    /** Badge URL image displayed as an active badge */
    public String imageUrlOn;
    
    /** Badge URL image displayed as an inactive badge */
    public String imageUrlOff;
    
    /** For stackable badges, the current level */
    public int level;
    
    /** For stackable badges, a list of possible levels */
    public String[] levels;
    
    /** Text color HEX */
    public String color;
    
    /** Border color HEX */
    public String borderColor;
    
    /** Background color HEX */
    public String bgColor;
    
    
    /**
     * JSON keys; field names differ from some keys, e.g. desc reads "description" and imageUrlOn
     * reads "active_image_url".
     */
    private static final String kKey = "badge_key";
    private static final String kName = "name";
    private static final String kDescription = "description";
    private static final String kBlurb = "blurb";
    private static final String kOffBlurb = "off_blurb";
    private static final String kURL = "image_url";
    private static final String kURLOn = "active_image_url";
    private static final String kURLOff = "inactive_image_url";
    private static final String kLevel = "level";
    private static final String kLevels = "levels";
    private static final String kColor = "color";
    private static final String kBorderColor = "border_color";
    private static final String kBgColor = "background_color";
    
    public BadgeData(JSONObject json) {
        key = GardetraJSONParser.getString(json, kKey);
        name = GardetraJSONParser.getString(json, kName);
        desc = GardetraJSONParser.getString(json, kDescription);
        blurb = GardetraJSONParser.getString(json, kBlurb);
        offBlurb = GardetraJSONParser.getString(json, kOffBlurb);
        imageUrl = GardetraJSONParser.getString(json, kURL);
        imageUrlOn = GardetraJSONParser.getString(json, kURLOn);
        imageUrlOff = GardetraJSONParser.getString(json, kURLOff);
        level = GardetraJSONParser.getInt(json, kLevel);
        // levels comes from a JSON array of strings; both a null and an empty result are handled
        // later when parceling.
        levels = GardetraJSONParser.getArrayOfString(json, kLevels);
        color = GardetraJSONParser.getString(json, kColor);
        borderColor = GardetraJSONParser.getString(json, kBorderColor);
        bgColor = GardetraJSONParser.getString(json, kBgColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Print Badge info
     */
    @Override
    public String toString() {
        // Example: name "Helper", blurb "Top 10" and imageUrl "b.png" give "Badge: Helper (Top 10)
        // b.png"; a null field prints as "null".
        return String.format("Badge: %s (%s) %s", name, blurb, imageUrl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(blurb);
        dest.writeString(offBlurb);
        dest.writeString(imageUrl);
        dest.writeString(imageUrlOn);
        dest.writeString(imageUrlOff);
        dest.writeInt(level);
        // The count is written before the array because the reader must allocate a String[] of
        // that exact length, and readStringArray rejects a target of a different length. Null and
        // empty both become a lone count of 0, so both read back as null.
        if (levels == null || levels.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(levels.length);
            dest.writeStringArray(levels);
        }
        dest.writeString(color);
        dest.writeString(borderColor);
        dest.writeString(bgColor);
    }
    
    public static final Parcelable.Creator<BadgeData> CREATOR = new Parcelable.Creator<BadgeData>() {
        public BadgeData createFromParcel(Parcel in) {
            return new BadgeData(in);
        }
        
        public BadgeData[] newArray(int size) {
            return new BadgeData[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: eight strings, level, the levels count and
     * array, then the three colours.
     */
    public BadgeData(Parcel in) {
        key = in.readString();
        name = in.readString();
        desc = in.readString();
        blurb = in.readString();
        offBlurb = in.readString();
        imageUrl = in.readString();
        imageUrlOn = in.readString();
        imageUrlOff = in.readString();
        level = in.readInt();
        int size = in.readInt();
        // A count of 0 means no array followed, so nothing more is read for levels and the next
        // string is the colour.
        if (size == 0) {
            levels = null;
        } else {
            levels  = new String[size];
            in.readStringArray(levels );
        }
        
        color = in.readString();
        borderColor = in.readString();
        bgColor = in.readString();
    }
}
