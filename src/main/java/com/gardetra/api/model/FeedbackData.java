/*
 * Holds one feedback entry: its creation time, comment text, rating, and a flag read from
 * "current_owner" that marks the current user's own entry. Rating strings become FeedbackRating
 * values through a lookup table built on first use. A null or unmatched string becomes UNKNOWN, so
 * the rating field is never null after either constructor runs. In the Parcel form, the date is
 * stored as milliseconds with 0 for null, the rating as its description, and the flag as an int.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackData extends GardetraDataModel {
	public static enum FeedbackRating {
		UNKNOWN(0, null),
		POSITIVE(1, "positive"),
		NEUTRAL(2, "neutral"),
		NEGATIVE(3, "negative");
		
		/**
		 * Maps each description to its constant, filled by initMapping the first time
		 * getRatingFromDescription runs.
		 */
		private static Map<String, FeedbackRating> ratingMapping;
		
		public static FeedbackRating getRatingFromDescription(String description) {
			if (ratingMapping == null)
				initMapping();
			
			// A null description returns UNKNOWN directly. A string with no entry gets null from
			// the map and also falls back to UNKNOWN. Matching is exact, so "Positive" does not
			// match; callers lower-case the string first.
			FeedbackRating rating = description != null ? ratingMapping.get(description) : UNKNOWN;
			return rating != null ? rating: UNKNOWN;
		}
		
		private static void initMapping() {
			ratingMapping = new HashMap<String, FeedbackRating>();
			for(FeedbackRating r : FeedbackRating.values()) {
				// UNKNOWN's null description is stored as a null key, which HashMap allows.
				// Lookups never use it, since null is handled before the map.
				ratingMapping.put(r.ratingDescription, r);
			}
		}
		
		private int ratingCode;
		private String ratingDescription;
		
		private FeedbackRating(int ratingCode, String ratingDescription) {
			this.ratingCode = ratingCode;
			this.ratingDescription = ratingDescription;
		}
		
		public int getRatingCode() {
			return ratingCode;
		}
		
		public String getRatingDescription() {
			return ratingDescription;
		}
	}

	public Date createdAt;
	public String comment;
	
	public FeedbackRating rating;
	
	public boolean isOwnComment;
	
	private static final String kCreatedAt = "created_at";
	private static final String kComment = "comment";	
	private static final String kRating = "rating";
	private static final String kIsOwnComment = "current_owner";
	
	public static final Parcelable.Creator<FeedbackData> CREATOR = new Parcelable.Creator<FeedbackData>() {
        public FeedbackData createFromParcel(Parcel in) {
            return new FeedbackData(in); 
        }

        public FeedbackData[] newArray(int size) {
            return new FeedbackData[size];
        }
    };
    
    public FeedbackData (Parcel in) {    	
    	long date = in.readLong();
    	this.createdAt = date == 0l ? null : new Date(date);
    	this.comment = in.readString();
    	// UNKNOWN is written as a null description
    	String description = in.readString();
    	// Locale.US keeps lower-casing independent of the device language. Under a Turkish locale,
    	// "POSITIVE" would lower-case with a dotless i and would miss its entry.
    	this.rating = FeedbackRating.getRatingFromDescription(description != null ? description.toLowerCase(Locale.US) : null);
    	// Only 1 is read as true, matching the 1/0 that writeToParcel writes.
    	this.isOwnComment = in.readInt() == 1;
    	
	}

	public FeedbackData(JSONObject jsonObject) {
		this.createdAt = GardetraJSONParser.getDate(jsonObject, kCreatedAt);
		this.comment = GardetraJSONParser.getString(jsonObject, kComment);
		String rating = GardetraJSONParser.getString(jsonObject, kRating);
		
		// When the rating is absent, the value passed matches no description, so the result is
		// UNKNOWN.
		this.rating = FeedbackRating.getRatingFromDescription(rating != null ? rating.toLowerCase(Locale.US) : "");
		
		this.isOwnComment = GardetraJSONParser.getBoolean(jsonObject, kIsOwnComment);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(createdAt == null ? 0 : createdAt.getTime());
		dest.writeString(comment);
		// rating is non-null here because both constructors assign it from
		// getRatingFromDescription. UNKNOWN writes null, which the Parcel constructor maps back to
		// UNKNOWN.
		dest.writeString(rating.getRatingDescription());
		dest.writeInt(isOwnComment ? 1 : 0);
	}
	
}
