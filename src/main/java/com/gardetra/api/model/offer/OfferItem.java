/*
 * Describes one offer as six strings read by Gson: slug, name, description, link and two image
 * links. There are no setters, so Gson sets the fields directly and callers only read them through
 * the getters, which return null for absent keys.
 */
package com.gardetra.api.model.offer;

import com.google.gson.annotations.SerializedName;

public class OfferItem {
	@SerializedName("slug")
	private String mSlug;
	@SerializedName("name")
	private String mName;
	@SerializedName("description")
	private String mDescription;
	@SerializedName("url")
	private String mUrl;
	@SerializedName("image_url")
	private String mImageUrl;
	@SerializedName("featured_image_url")
	private String mFeaturedImageUrl;
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getFeaturedImageUrl() {
		return mFeaturedImageUrl;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getSlug() {
		return mSlug;
	}
	
	public String getUrl() {
		return mUrl;
	}
}
