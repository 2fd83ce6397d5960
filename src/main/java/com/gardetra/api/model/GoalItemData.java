/*
 * Models a goal with a title and descriptions, a reward given as a Money value plus a badge key,
 * progress against a requirement, completion counts, a start and end time, and prompt text with a
 * link. The JSON constructor maps each key constant to one field. The Parcel constructor and
 * writeToParcel must walk the fields in exactly the same sequence, because a Parcel is read by
 * position. The reward amount is nested as its own Parcelable, and both dates use 0 to mark a
 * missing value.
 */
package com.gardetra.api.model;

import android.os.Parcel;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class GoalItemData extends GardetraDataModel{
	
	private static final String kId = "id";
	private static final String kTitle = "title";
	private static final String kDescription = "description";
	/**
	 * Dotted keys name nested values, here the amount and badge key inside the "rewards" object,
	 * as resolved by GardetraJSONParser.
	 */
	private static final String kRewardAmount = "rewards.amount";
	private static final String kRewardBadgeKey = "rewards.badge_key";
	private static final String kRequirement = "requirement";
	private static final String kProgression = "progress";
	/**
	 * The key held by kTimesCompleteLeft is "times_completed", and it fills timesCompleted.
	 */
	private static final String kTimesCompletable = "times_completable";
	private static final String kTimesCompleteLeft = "times_completed";
	private static final String kStartTime = "starts_at";
	private static final String kEndTime = "ends_at";
	private static final String kImageUrl = "image_url";
	private static final String kShortDescription = "short_description";
	private static final String kRewardText  = "reward_text";
	private static final String kPromptText = "prompt_text";
	private static final String kPromptLink = "prompt_uri";
	
	public int id;
	public String title;
	public String description;
	public Money rewardAmount;
	public String rewardBadgeKey;
	public int requirement;
	public int progression;
	public int timesCompletable;
	public int timesCompleted;
	public Date startTime;
	public Date endTime;
	public String badgeImage;
	public String shortDescription;
	public String rewardText;
	public String promptText;
	public String promptLink;
	
	public GoalItemData(JSONObject item) {
		id = GardetraJSONParser.getInt(item, kId);
		title =  GardetraJSONParser.getString(item, kTitle);
		description = GardetraJSONParser.getString(item, kDescription);
		// The reward is built as a Money object from the value at the dotted key by
		// GardetraJSONParser, not read as a plain number.
		rewardAmount = GardetraJSONParser.getGardetraObject(item, kRewardAmount, Money.class);
		rewardBadgeKey = GardetraJSONParser.getString(item, kRewardBadgeKey);
		requirement = GardetraJSONParser.getInt(item, kRequirement);
		progression = GardetraJSONParser.getInt(item, kProgression);
		timesCompletable = GardetraJSONParser.getInt(item, kTimesCompletable);
		timesCompleted = GardetraJSONParser.getInt(item, kTimesCompleteLeft);
		startTime = GardetraJSONParser.getDate(item, kStartTime);
		endTime = GardetraJSONParser.getDate(item, kEndTime);
		badgeImage = GardetraJSONParser.getString(item, kImageUrl);
		shortDescription = GardetraJSONParser.getString(item, kShortDescription);
		rewardText = GardetraJSONParser.getString(item, kRewardText);
		promptText = GardetraJSONParser.getString(item, kPromptText);
		promptLink = GardetraJSONParser.getString(item, kPromptLink);
	}

	public GoalItemData(Parcel in) {
		id = in.readInt();
		title = in.readString();
		description = in.readString();
		// Money's own class loader is passed so that the nested Parcelable's class can be resolved
		// when it is read back.
		rewardAmount = in.readParcelable(Money.class.getClassLoader());
		rewardBadgeKey = in.readString();
		requirement = in.readInt();
		progression = in.readInt();
		timesCompletable = in.readInt();
		timesCompleted = in.readInt();
		// Follows the same rule as writeToParcel: a stored 0 gives a null Date, and any other
		// value is epoch milliseconds.
		long t = in.readLong();
        startTime = (t == 0)? null : new Date(t);
        t = in.readLong();
        endTime = (t == 0)? null : new Date(t);
        badgeImage = in.readString();
        shortDescription = in.readString();
        rewardText = in.readString();
        promptText = in.readString();
        promptLink = in.readString();
    }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		// The nested Money is written with the same flags, so its data sits inside this object's
		// record between description and rewardBadgeKey.
		dest.writeParcelable(rewardAmount, flags);
		dest.writeString(rewardBadgeKey);
		dest.writeInt(requirement);
		dest.writeInt(progression);
		dest.writeInt(timesCompletable);
		dest.writeInt(timesCompleted);
		
		// startTime is written before endTime, and a null date becomes 0. Swapping these two
		// writes would swap the start and end times when read back.
		dest.writeLong(startTime == null? 0 : startTime.getTime());
        dest.writeLong(endTime == null? 0 : endTime.getTime());
        dest.writeString(badgeImage);
        dest.writeString(shortDescription);
        dest.writeString(rewardText);
        dest.writeString(promptText);
        dest.writeString(promptLink);
	}

	public static final Creator<GoalItemData> CREATOR = new Creator<GoalItemData>() {
        public GoalItemData createFromParcel(Parcel in) {
            return new GoalItemData(in);
        }

        public GoalItemData[] newArray(int size) {
            return new GoalItemData[size];
        }
    };
	
}
