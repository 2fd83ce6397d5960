/*
 * Groups an offers response: a promote-plus flag, recent earnings as Money, and two OfferItem
 * lists, featured ones under featured_offers and the rest under offers.
 */
package com.gardetra.api.model.offer;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

import java.util.List;

public class Offers {
	@SerializedName("promote_plus")
	private Boolean mPromotePlus;
	@SerializedName("recent_earnings")
	private Money mRecentEarnings;
	@SerializedName("featured_offers")
	private List<OfferItem> mFeaturedOffersList;
	@SerializedName("offers")
	private List<OfferItem> mOtherOffersList;
	
	public Boolean getPromotePlus() {
		return mPromotePlus;
	}
	
	public Money getRecentEarnings() {
		return mRecentEarnings;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller are visible here.
	 * It is null when the key is absent.
	 */
	public List<OfferItem> getFeaturedOffersList() {
		return mFeaturedOffersList;
	}
	
	public List<OfferItem> getOtherOffersList() {
		return mOtherOffersList;
	}
}
