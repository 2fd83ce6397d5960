/*
 * Holds the current user id together with several cache-key strings read from a JSON object,
 * mostly from its current_user section, and exposes each through a getter and setter.
 * clearCacheKeys clears most of the keys at once, and the object can also be restored from a
 * Parcel or written to one. The Parcel layout is the id followed by five strings in a fixed order.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class HeartbeatData extends GardetraDataModel{
	
	private int mUserId;
	private String mNotificationCacheKey;
	private String mModalNotificationCacheKey;
	private String mNavigationCacheKey;
	private String mTransactionCachKey;
	private String mGardetraPlusCacheKey;
	
	/**
	 * Dotted keys reach inside the current_user object; only the navigation key is read from the
	 * top level.
	 */
	private static final String kUserId = "current_user.id";
	private static final String kNotificationCacheKey = "current_user.notifications_cache_key";
	private static final String kModalNotificationCacheKey = "current_user.modal_notifications_cache_key";
	private static final String kTransactionCachKey = "current_user.wallet_credits_cache_key";
	private static final String kNavigationCacheKey = "extra_navs_cache_key";
	private static final String kGardetraPlusCacheKey = "current_user.credit_subscription_cache_key";
	
	public HeartbeatData (JSONObject data) {
		mUserId = GardetraJSONParser.getInt(data, kUserId);
		mNotificationCacheKey = GardetraJSONParser.getString(data, kNotificationCacheKey);
		mModalNotificationCacheKey = GardetraJSONParser.getString(data, kModalNotificationCacheKey);
		mTransactionCachKey = GardetraJSONParser.getString(data, kTransactionCachKey);
		mNavigationCacheKey = GardetraJSONParser.getString(data, kNavigationCacheKey);
		mGardetraPlusCacheKey = GardetraJSONParser.getString(data, kGardetraPlusCacheKey);
	}
	
	/**
	 * Leaves the user id at 0 and every cache key null until the setters are called.
	 */
	public HeartbeatData() {
		
	}
	
    /**
     * Read order must match writeToParcel: id, notification, modal, transaction, navigation,
     * Gardetra Plus.
     */
    public HeartbeatData(Parcel in){
		mUserId  = in.readInt();
		mNotificationCacheKey = in.readString();
		mModalNotificationCacheKey = in.readString();
		mTransactionCachKey = in.readString();
		mNavigationCacheKey = in.readString();
		mGardetraPlusCacheKey = in.readString();
    }
    
    /**
     * Resets four of the keys to null but keeps the user id and the navigation cache key, so after
     * this call getNavigationCacheKey still returns its last value.
     */
    public void clearCacheKeys(){
    	mNotificationCacheKey = null;
		mModalNotificationCacheKey = null;
		mTransactionCachKey = null;
		mGardetraPlusCacheKey = null;
    }

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public String getNotificationCacheKey() {
		return mNotificationCacheKey;
	}

	public void setNotificationCacheKey(String mNotificationCacheKey) {
		this.mNotificationCacheKey = mNotificationCacheKey;
	}

	public String getModalNotificationCacheKey() {
		return mModalNotificationCacheKey;
	}

	public void setModalNotificationCacheKey(String mModalNotificationCacheKey) {
		this.mModalNotificationCacheKey = mModalNotificationCacheKey;
	}

	public String getNavigationCacheKey() {
		return mNavigationCacheKey;
	}

	public void setNavigationCacheKey(String mNavigationCacheKey) {
		this.mNavigationCacheKey = mNavigationCacheKey;
	}

	public String getTransactionCachKey() {
		return mTransactionCachKey;
	}

	public void setTransactionCachKey(String mTransactionCachKey) {
		this.mTransactionCachKey = mTransactionCachKey;
	}

	public String getGardetraPlusCacheKey() {
		return mGardetraPlusCacheKey;
	}

	public void setGardetraPlusCacheKey(String mGardetraPlusCacheKey) {
		this.mGardetraPlusCacheKey = mGardetraPlusCacheKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Values carry no names in a Parcel, so a new field has to be written here and read in the
		// Parcel constructor at the same position.
		out.writeInt(mUserId);
		out.writeString(mNotificationCacheKey);
		out.writeString(mModalNotificationCacheKey);
		out.writeString(mTransactionCachKey);
		out.writeString(mNavigationCacheKey);
		out.writeString(mGardetraPlusCacheKey);
	}

    /**
     * The platform uses this factory to recreate HeartbeatData, delegating to the Parcel
     * constructor.
     */
    public static final Creator<HeartbeatData> CREATOR = new Creator<HeartbeatData>() {
        public HeartbeatData createFromParcel(Parcel in) {
            return new HeartbeatData(in);
        }

        public HeartbeatData[] newArray(int size) {
            return new HeartbeatData[size];
        }
    };
}
