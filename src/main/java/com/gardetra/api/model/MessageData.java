/*
 * Holds a single message: its id, creation time, body, format, conversation id, author login,
 * thumbnail, id and moderator flag, and whether messaging is limited. The JSON constructor reads
 * the author fields from keys under "author.". The Parcel constructor and writeToParcel move the
 * same ten fields in their own fixed order, which differs from the JSON order and must stay
 * identical on both sides. getDateString and getRelativeDateString format createdAt through
 * DateUtils.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class MessageData extends GardetraDataModel {
	private static final String kId = "id";
	private static final String kCreatedAt = "created_at";
	private static final String kBody = "body";
	private static final String kFormat = "format";
	private static final String kConversationId = "conversation_id";
	private static final String kAuthorLogin = "author.login";
	private static final String kAuthorThumb = "author.image_url";
	private static final String kAuthorId = "author.id";
	private static final String kAuthorModerator = "author.moderator";
	private static final String kMsgLimited = "messaging_limited";
	
	public int messageId;
	public Date createdAt;
	public String message;
	public String format;
	public int conversationId;
	public String messagerLogin;
	public String messagerThumbUrl;
	public int messagerId;
	public boolean isMessagerModerator;
	public boolean isMessagingLimited;
	
	public MessageData(JSONObject json) {
		this.messageId = GardetraJSONParser.getInt(json, kId);
		this.createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
		this.message = GardetraJSONParser.getString(json, kBody);
		this.format = GardetraJSONParser.getString(json, kFormat);
		
		this.messagerLogin = GardetraJSONParser.getString(json, kAuthorLogin);
		this.messagerThumbUrl = GardetraJSONParser.getString(json, kAuthorThumb);
		this.messagerId = GardetraJSONParser.getInt(json, kAuthorId);
		this.isMessagerModerator = GardetraJSONParser.getBoolean(json, kAuthorModerator);
		this.conversationId = GardetraJSONParser.getInt(json, kConversationId);
		
		this.isMessagingLimited = GardetraJSONParser.getBoolean(json, kMsgLimited);
	}
		
	/**
	 * Blank message: the strings default to empty and format to "text", while the ids stay 0,
	 * createdAt stays null and both flags stay false.
	 */
	public MessageData() {
		this.message = "";
		this.format = "text";
		this.messagerLogin = "";
		this.messagerThumbUrl = "";
	}
	
	public MessageData(Parcel parcel){
		this.messageId = parcel.readInt();
		this.message = parcel.readString();
		this.format = parcel.readString();
		this.conversationId = parcel.readInt();
		this.messagerId = parcel.readInt();
		this.messagerLogin = parcel.readString();
		this.messagerThumbUrl = parcel.readString();
		// createdAt travels as epoch milliseconds, with 0 standing for null, so a date exactly at
		// 0 ms reads back as null.
		long datetime = parcel.readLong();
		this.createdAt = datetime == 0 ? null : new Date(datetime);
		this.isMessagerModerator = parcel.readInt() == 1 ? true : false;
		this.isMessagingLimited = parcel.readInt() == 1 ? true : false;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.messageId);
		dest.writeString(this.message);
		dest.writeString(this.format);
		dest.writeInt(this.conversationId);
		dest.writeInt(this.messagerId);
		dest.writeString(this.messagerLogin);
		dest.writeString(this.messagerThumbUrl);
		// Null dates are written as 0 so the reader can restore null. The long sits between the
		// strings and the two flag ints, in the same slot where the reader expects it.
		dest.writeLong(this.createdAt == null ? 0 : this.createdAt.getTime());
		dest.writeInt(this.isMessagerModerator ? 1 : 0);
		dest.writeInt(this.isMessagingLimited ? 1 : 0);
	}
	
	public String getDateString(){
		// How a null createdAt is formatted is left to DateUtils.
		return DateUtils.getDateTimeString(this.createdAt);
	}
	
	public String getRelativeDateString(){
		return DateUtils.getRelativeDateTimeString(this.createdAt);
	}
	
	public static final Parcelable.Creator<MessageData> CREATOR
            = new Parcelable.Creator<MessageData>() {
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }

        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    };
}
