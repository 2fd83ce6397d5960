/*
 * Models a reward category with its name, key, sold-out flag, icon URL and list of items, built
 * from JSON, as a blank default, or from a Parcel. Whichever constructor runs, items ends up as an
 * array rather than null, and writeToParcel relies on that when it reads items.length. Each item
 * is parcelled through GardetraRewardCategoryItem's own writeToParcel and CREATOR, so changes to
 * that class also change this parcel layout.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraRewardCategory extends GardetraDataModel
{
	private static final String kName = "name";
	private static final String kKey = "category_key";
	private static final String kAvailable = "items_available";
	private static final String kIconUrl = "image_url";
	private static final String kItems = "items";
	
	public String name;
	public String key;
	public boolean isSoldOut;
	public String icon;
	public GardetraRewardCategoryItem[] items;
	
	
	public GardetraRewardCategory(JSONObject json) {
		this.name = GardetraJSONParser.getString(json, kName);
		this.key = GardetraJSONParser.getString(json, kKey);
		// The flag is read from "items_available" yet stored as isSoldOut, so it is negated to
		// match the field's name; a category that does not give the flag is not sold out.
		this.isSoldOut = json.has(kAvailable) && !GardetraJSONParser.getBoolean(json, kAvailable);
		this.icon = GardetraJSONParser.getString(json, kIconUrl);
		
		this.items = GardetraJSONParser.getArrayOfGardetraObject(json, kItems, GardetraRewardCategoryItem.class);
		
		// Whatever leads the parser to return null, items becomes an empty array so its length can
		// be used without a null check.
		if(this.items == null){
			this.items = new GardetraRewardCategoryItem[0];
		}
	}

	public GardetraRewardCategory() {
		this.name = "";
		this.key = "";
		this.isSoldOut = false;
		this.icon = "";
		this.items = new GardetraRewardCategoryItem[0];
	}
	
	public GardetraRewardCategory(Parcel parcel){
		this.name = parcel.readString();
		this.key = parcel.readString();
		this.isSoldOut = parcel.readInt() == 1 ? true : false;
		this.icon = parcel.readString();
		// The count written by writeToParcel sizes the array before readTypedArray fills it;
		// readTypedArray reads its own length and expects it to equal this one, so 3 items written
		// give a 3-slot array here.
		this.items = new GardetraRewardCategoryItem[parcel.readInt()];
		parcel.readTypedArray(this.items, GardetraRewardCategoryItem.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.key);
		dest.writeInt(this.isSoldOut ? 1 : 0);
		dest.writeString(this.icon);
		
		dest.writeInt(this.items.length);
		dest.writeTypedArray(this.items, flags);	
	}
	
	public static final Parcelable.Creator<GardetraRewardCategory> CREATOR
            = new Parcelable.Creator<GardetraRewardCategory>() {
        public GardetraRewardCategory createFromParcel(Parcel in) {
            return new GardetraRewardCategory(in);
        }

        public GardetraRewardCategory[] newArray(int size) {
            return new GardetraRewardCategory[size];
        }
    };
    
    @Override
    public String toString() {
        // The category shows up as its name wherever it is turned into a string.
        return this.name;
    }
}
