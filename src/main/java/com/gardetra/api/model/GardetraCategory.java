/*
 * Models a category that may contain child categories, built from a JSON object or from a Parcel.
 * The JSON constructor fills every field, including the child array. The Parcel form carries only
 * the id, name, reference id and shipping flag, and the Parcel constructor sets subcategories to
 * null, so isLeafCategory reports true for a category read back from a Parcel. Both explicit
 * constructors go through setGardetraCategory.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class GardetraCategory extends GardetraDataModel{
	
	private static final String kCategoryId = "id";
	private static final String kCategoryName = "name";
	private static final String kReferenceId = "reference_id";
	private static final String kSubcategories = "sub_categories";
	private static final String kIsSupportShipping = "shipping";
	
	public String categoryName;
	public int categoryId;
	public String referenceId;
	public boolean isSupportShipping;
	public GardetraCategory[] subcategories = null;
	
	public GardetraCategory(int id, String name) {
		setGardetraCategory(id, name, null);
	}
	
	public GardetraCategory(int id, String name, GardetraCategory[] subCategories) {
		setGardetraCategory(id, name, subCategories);
	}
	
	public GardetraCategory(Parcel in) {
		categoryId = in.readInt();
		categoryName = in.readString();
		referenceId = in.readString();
		isSupportShipping = in.readInt() == 1;
        subcategories = null; 
	}
	
	public GardetraCategory(JSONObject category) {
		categoryId = GardetraJSONParser.getInt(category, kCategoryId);
		categoryName = GardetraJSONParser.getString(category, kCategoryName);
		referenceId = GardetraJSONParser.getString(category, kReferenceId);
		isSupportShipping = GardetraJSONParser.getBoolean(category, kIsSupportShipping);
		subcategories = GardetraJSONParser.getArrayOfGardetraObject(category, kSubcategories, GardetraCategory.class);
	}
	
	/**
	 * Stores the child array only when it is non-null and non-empty, so an empty array leaves
	 * subcategories null on a new object, and isLeafCategory treats both cases the same way.
	 */
	public void setGardetraCategory(int id, String name, GardetraCategory[] subCategories ) {
        this.categoryName = name;
        this.categoryId = id;
        if(subCategories != null) {
        	if(subCategories.length>0) {
        		this.subcategories = subCategories;
        	}
        }
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(categoryId);
		dest.writeString(categoryName);
		dest.writeString(referenceId);
		// The boolean travels as an int, 1 for true and 0 for false, and the == 1 test in the
		// Parcel constructor turns it back into a boolean.
		dest.writeInt(isSupportShipping?1:0);
	}
	
	public static final Creator<GardetraCategory> CREATOR = new Creator<GardetraCategory>() {
        public GardetraCategory createFromParcel(Parcel in) {
            return new GardetraCategory(in);
        }

        public GardetraCategory[] newArray(int size) {
            return new GardetraCategory[size];
        }
    };
    
    @Override
    public String toString() {
    	// Returns the bare name, so wherever the object's string form is used, only the category
    	// name shows.
    	return categoryName;
    }
    
    public boolean isLeafCategory (){
    	return subcategories == null || subcategories.length == 0;
    }
}
