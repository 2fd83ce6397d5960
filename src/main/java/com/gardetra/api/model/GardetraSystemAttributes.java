/*
 * Gathers reference lists, namely categories, locations, phone countries, extra navigations,
 * auction flag reasons, shipping carriers and buyer and seller dispute reasons, plus a JSON object
 * of constants. The JSON constructor fills every array through GardetraJSONParser and keeps the
 * constants object as it is, and getStringConstant and getMoneyConstant later look values up in it
 * by key. writeToParcel writes each of the eight arrays as a count followed by its elements, then
 * the constants as a JSON string. The Parcel constructor reads them back in exactly that order.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GardetraSystemAttributes extends GardetraDataModel
{
	private static final String kCategories = "categories";
	private static final String kLocations = "locations";
	private static final String kPhoneCountries = "phone_countries";
	private static final String kExtraNavs = "extra_navs";
	private static final String kStringConstants = "constants";
	private static final String kAuctionFlagReasons = "auction_flag_reasons";
	private static final String kShippingCarriers = "shipping_carriers";
	/**
	 * Dotted keys point at nested fields; how they are resolved is up to GardetraJSONParser.
	 */
	private static final String kBuyerDisputeRequestReasons = "dispute_request_reasons.buyer";
	private static final String kSellerDisputeRequestReasons = "dispute_request_reasons.seller";
	
	/**
	 * Any of these arrays may be null: after a Parcel round trip an empty array comes back as
	 * null, and from JSON they hold whatever GardetraJSONParser returns.
	 */
	public GardetraCategory[] categories;
	public GardetraDestination[] locations;
	public GardetraPhoneCountry[] phoneCountries;
	public GardetraNavigation[] extraNavigations;
	public GardetraNameValueObject[] auctionFlagReasons;
	public GardetraNameValueObject[] shippingCarriers;
	public GardetraNameValueObject[] buyerDisputeRequestReasons;
	public GardetraNameValueObject[] sellerDisputeRequestReasons;
	
	/**
	 * Held as a raw JSON object and queried per key by getStringConstant and getMoneyConstant; it
	 * is null when it could not be rebuilt from a Parcel.
	 */
	private JSONObject stringConstants;
	
	public GardetraSystemAttributes(JSONObject json) {
		this.categories = GardetraJSONParser.getArrayOfGardetraObject(json, kCategories, GardetraCategory.class);
		this.locations = GardetraJSONParser.getArrayOfGardetraObject(json, kLocations, GardetraDestination.class);
		this.phoneCountries = GardetraJSONParser.getArrayOfGardetraObject(json, kPhoneCountries, GardetraPhoneCountry.class);
		this.auctionFlagReasons = GardetraJSONParser.getArrayOfGardetraObject(json, kAuctionFlagReasons, GardetraNameValueObject.class);
		this.shippingCarriers = GardetraJSONParser.getArrayOfGardetraObject(json, kShippingCarriers, GardetraNameValueObject.class);
		this.buyerDisputeRequestReasons = GardetraJSONParser.getArrayOfGardetraObject(json, kBuyerDisputeRequestReasons, GardetraNameValueObject.class);
		this.sellerDisputeRequestReasons = GardetraJSONParser.getArrayOfGardetraObject(json, kSellerDisputeRequestReasons, GardetraNameValueObject.class);
		this.extraNavigations = GardetraJSONParser.getArrayOfGardetraObject(json, kExtraNavs, GardetraNavigation.class);
		
		this.stringConstants = GardetraJSONParser.getGardetraObject(json, kStringConstants, JSONObject.class);
	}
	
	public GardetraSystemAttributes(Parcel parcel){
		// Each array is preceded by its count. A count of 0 means nothing else was written for it,
		// so no array is read and the field is set to null. For example, 5 categories give 5 here,
		// and readTypedArray then consumes the five elements.
		int leng = parcel.readInt();
		
		if(leng == 0){
			this.categories = null;
		}
		else{
			this.categories = new GardetraCategory[leng];
			parcel.readTypedArray(this.categories, GardetraCategory.CREATOR);
		}
		
		// The eight blocks must stay in the order writeToParcel uses: categories, locations, phone
		// countries, extra navigations, auction flag reasons, shipping carriers, then buyer and
		// then seller dispute reasons.
		int leng2 = parcel.readInt();
		
		if(leng2 == 0){
			this.locations = null;
		}
		else{
			this.locations = new GardetraDestination[leng2];
			parcel.readTypedArray(this.locations, GardetraDestination.CREATOR);
		}
		
		int leng3 = parcel.readInt();
		
		if(leng3 == 0){
			this.phoneCountries = null;
		}
		else{
			this.phoneCountries = new GardetraPhoneCountry[leng3];
			parcel.readTypedArray(this.phoneCountries, GardetraPhoneCountry.CREATOR);
		}
		
		int leng4 = parcel.readInt();
		
		if(leng4 == 0){
			this.extraNavigations = null;
		}
		else{
			this.extraNavigations = new GardetraNavigation[leng4];
			parcel.readTypedArray(this.extraNavigations, GardetraNavigation.CREATOR);
		}
		
		int leng5 = parcel.readInt();
		
		if(leng5 == 0){
			this.auctionFlagReasons = null;
		}
		else{
			this.auctionFlagReasons = new GardetraNameValueObject[leng5];
			parcel.readTypedArray(this.auctionFlagReasons, GardetraNameValueObject.CREATOR);
		}
		
		int leng6 = parcel.readInt();
		
		if(leng6 == 0){
			this.shippingCarriers = null;
		}
		else{
			this.shippingCarriers = new GardetraNameValueObject[leng6];
			parcel.readTypedArray(this.shippingCarriers, GardetraNameValueObject.CREATOR);
		}
		
		int leng7 = parcel.readInt();
		
		if(leng7 == 0){
			this.buyerDisputeRequestReasons = null;
		}
		else{
			this.buyerDisputeRequestReasons = new GardetraNameValueObject[leng7];
			parcel.readTypedArray(this.buyerDisputeRequestReasons, GardetraNameValueObject.CREATOR);
		}
		
		int leng8 = parcel.readInt();
		
		if(leng8 == 0){
			this.sellerDisputeRequestReasons = null;
		}
		else{
			this.sellerDisputeRequestReasons = new GardetraNameValueObject[leng8];
			parcel.readTypedArray(this.sellerDisputeRequestReasons, GardetraNameValueObject.CREATOR);
		}
		
		// The constants come last as a JSON string. A null object was written as an empty string,
		// which JSONObject cannot parse, so the catch sets the field back to null.
		String temp = parcel.readString();
		
		try {
			this.stringConstants = new JSONObject(temp);
		} catch (JSONException e) {
			this.stringConstants = null;
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null and empty both write just 0 and no element data, which is what the Parcel
		// constructor expects when it sees 0. A non-empty array writes its length, then
		// writeTypedArray adds its own length and the elements, and readTypedArray checks that
		// second length against the array sized from the first.
		if(this.categories == null || this.categories.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.categories.length);
			dest.writeTypedArray(this.categories, flags);	
		}
		
		if(this.locations == null || this.locations.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.locations.length);
			dest.writeTypedArray(this.locations, flags);	
		}
		
		if(this.phoneCountries == null || this.phoneCountries.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.phoneCountries.length);
			dest.writeTypedArray(this.phoneCountries, flags);	
		}
		
		if(this.extraNavigations == null || this.extraNavigations.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.extraNavigations.length);
			dest.writeTypedArray(this.extraNavigations, flags);	
		}
		
		if(this.auctionFlagReasons == null || this.auctionFlagReasons.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.auctionFlagReasons.length);
			dest.writeTypedArray(this.auctionFlagReasons, flags);	
		}
		
		if(this.shippingCarriers == null || this.shippingCarriers.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.shippingCarriers.length);
			dest.writeTypedArray(this.shippingCarriers, flags);	
		}
		
		if(this.buyerDisputeRequestReasons == null || this.buyerDisputeRequestReasons.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.buyerDisputeRequestReasons.length);
			dest.writeTypedArray(this.buyerDisputeRequestReasons, flags);	
		}
		
		if(this.sellerDisputeRequestReasons == null || this.sellerDisputeRequestReasons.length == 0){
			dest.writeInt(0);
		}
		else{
			dest.writeInt(this.sellerDisputeRequestReasons.length);
			dest.writeTypedArray(this.sellerDisputeRequestReasons, flags);	
		}
		
		// Written after all arrays to match the read order; an absent constants object goes out as
		// an empty string.
		dest.writeString(this.stringConstants != null ? this.stringConstants.toString() : "");
	}
	
	/**
	 * Looks the key up in the constants object; the result for a missing key or a null object is
	 * whatever GardetraJSONParser.getString returns.
	 */
	public String getStringConstant(String key){
		return GardetraJSONParser.getString(this.stringConstants, key);
	}
	
	/**
	 * Reads the value at key as a Money object through the same parser helper used for nested
	 * objects.
	 */
	public Money getMoneyConstant(String key){
		return GardetraJSONParser.getGardetraObject(this.stringConstants, key, Money.class);
	}
	
	public static final Parcelable.Creator<GardetraSystemAttributes> CREATOR
            = new Parcelable.Creator<GardetraSystemAttributes>() {
        public GardetraSystemAttributes createFromParcel(Parcel in) {
            return new GardetraSystemAttributes(in);
        }

        public GardetraSystemAttributes[] newArray(int size) {
            return new GardetraSystemAttributes[size];
        }
    };
}
