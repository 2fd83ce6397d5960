/*
 * Records whether the user's Facebook and Twitter accounts are linked and, for each linked one,
 * whether a link should be shown. The values are read from a user JSON object and carried as a
 * Parcelable. A show-link flag is read from JSON only when its account entry is not null;
 * otherwise it keeps Java's default of false. The Parcel form is the four flags as ints in one
 * fixed order.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

/**
 * SettingsShare Data model representation
 */
public class SettingsShareData extends GardetraDataModel{
    // Keys used to parse response
    private static final String kFb = "facebook";
    /**
     * The show-link keys carry their account name as a dotted prefix and are handed to the parser
     * as whole strings.
     */
    private static final String kFbShowLink = "facebook.fb_show_link";
    private static final String kTwitter = "twitter";
    private static final String kTwitterShowLink = "twitter.twitter_show_link";
    
    // Model Fields
    public boolean fbConnected;
    public boolean fbShowLink;
    public boolean twitterConnected;
    public boolean twitterShowLink;
    
    // Instantiation
    public SettingsShareData(JSONObject user) {
        
        // When isNullForKey reports the facebook entry as null, the account counts as not
        // connected and the show-link read is skipped.
        this.fbConnected = !(GardetraJSONParser.isNullForKey(user, kFb));
        if(this.fbConnected)
            this.fbShowLink = GardetraJSONParser.getBoolean(user, kFbShowLink);

        this.twitterConnected = !(GardetraJSONParser.isNullForKey(user, kTwitter));
        if(this.twitterConnected)
        	this.twitterShowLink = GardetraJSONParser.getBoolean(user, kTwitterShowLink);
    }
    
    // CREATOR
    public static final Parcelable.Creator<SettingsShareData> CREATOR = new Parcelable.Creator<SettingsShareData>() {
        public SettingsShareData createFromParcel(Parcel in) {
            return new SettingsShareData(in);
        }

        public SettingsShareData[] newArray(int size) {
            return new SettingsShareData[size];
        }
    };
    
    // Instantiation with Parcel
    public SettingsShareData(Parcel in) {
        // Booleans travel as 1 or 0, and any value other than 1 reads back as false.
        this.fbConnected = (in.readInt() == 1) ? true : false;
        this.fbShowLink = (in.readInt() == 1) ? true : false;
        this.twitterConnected = (in.readInt() == 1) ? true : false;
        this.twitterShowLink = (in.readInt() == 1) ? true : false;
    }
    
    // GardetraDataModel overrides
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pc, int arg1) {
        pc.writeInt(this.fbConnected ? 1 : 0);
        pc.writeInt(this.fbShowLink ? 1 : 0);
        pc.writeInt(this.twitterConnected ? 1 : 0);
        pc.writeInt(this.twitterShowLink ? 1 : 0);

    }

}
