/*
 * Represents a message conversation: subject, timestamps, read and limit flags, participants,
 * messages, optional auction details and whether it can be messaged. The JSON constructor reads
 * the keys, turns the participant and message arrays into model objects, and derives isAuction
 * from the auction id. writeToParcel and the Parcel constructor move every field in one fixed
 * order and send each array as a count followed by typed elements. A change to either method must
 * be mirrored in the other.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

/**
 * Conversation data
 */
public class ConversationData extends GardetraDataModel {
    
    /** Conversation ID */
    public int conversationId;
    
    /** Conversation subject */
    public String subject;
    
    /** Conversation updated at Date */
    public Date updatedAt;
    
    /** Conversation created at Date */
    public Date createdAt;
    
    /** Overview thumbnail URL of Conversation */
    public String thumb;
    
    /** If read by current logged in user */
    public boolean isRead;
    
    /** If messaging in the Conversation is currently limited */ 
    public boolean isMsgLimited;
    
    /** If the Conversation is dispute related */
    public boolean isDisputeAssigned;
    
    /** List of Conversation participants */
    public MsgParticipantData[] participants;
    
    /** List of Conversation messages */
    public MessageData[] messages;
    
    /** If the Conversation is related to an auction */
    public boolean isAuction;
    
    /** ID of the related auction */
    public int auctionId;
    
    /** Title of the related auction */
    public String auctionTitle;
    
    /** Winning bid of the related auction */
    public int auctionWinningBid;
    
    /** If the Conversation can be messaged */
    public boolean messageable;
    
    /**
     * Dotted keys such as "dispute.assigned" and "auction.id" are handed to GardetraJSONParser as
     * they stand; subject is read from "topic" and thumb from "image_url".
     */
    private static final String kId = "id";
    private static final String kTopic = "topic";
    private static final String kUpdatedAt = "updated_at";
    private static final String kCreatedAt = "created_at";
    private static final String kThumb = "image_url";
    private static final String kRead = "read";
    private static final String kMsgLimited = "messaging_limited";
    private static final String kDisputeAssigned = "dispute.assigned";
    private static final String kParticipants = "participants";
    private static final String kMessages = "messages";
    private static final String kAuctionId = "auction.id";
    private static final String kAuctionTitle = "auction.title";
    private static final String kAuctionWinningBid = "auction.winning_bid";
    
    private static final String kMessageable = "messageable";
    
    public ConversationData(JSONObject json) {
        conversationId = GardetraJSONParser.getInt(json, kId);
        subject = GardetraJSONParser.getString(json, kTopic);
        updatedAt = GardetraJSONParser.getDate(json, kUpdatedAt);
        createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
        thumb = GardetraJSONParser.getString(json, kThumb);
        isRead = GardetraJSONParser.getBoolean(json, kRead);
        isMsgLimited = GardetraJSONParser.getBoolean(json, kMsgLimited);
        isDisputeAssigned = GardetraJSONParser.getBoolean(json, kDisputeAssigned);
        
        // Each array element is built as the given model class; writeToParcel later passes these
        // arrays to writeTypedArray, which needs Parcelable element types.
        participants = GardetraJSONParser.getArrayOfGardetraObject(json, kParticipants, MsgParticipantData.class);
        messages = GardetraJSONParser.getArrayOfGardetraObject(json, kMessages, MessageData.class);
        
        auctionId = GardetraJSONParser.getInt(json, kAuctionId);
        // isAuction is not read from JSON but derived: an auction id of 0 means no auction, while
        // an id of 4512, for example, gives true.
        isAuction = (auctionId != 0);
        auctionTitle = GardetraJSONParser.getString(json, kAuctionTitle);
        auctionWinningBid = GardetraJSONParser.getInt(json, kAuctionWinningBid);
        
        messageable = GardetraJSONParser.getBoolean(json, kMessageable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(conversationId);
        dest.writeString(subject);
        // Dates are written as millisecond longs, with 0 standing for null, updatedAt before
        // createdAt; the reader uses the same order.
        dest.writeLong( updatedAt == null ? 0 : updatedAt.getTime() );
        dest.writeLong( createdAt == null ? 0 : createdAt.getTime() );
        dest.writeString(thumb);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeInt(isMsgLimited ? 1 : 0);
        dest.writeInt(isDisputeAssigned ? 1 : 0);
        
        // The length is written first so the reader can allocate an array of exactly that size,
        // which readTypedArray requires. Null and empty arrays both become 0 with no elements, and
        // both read back as null.
        if (participants == null || participants.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(participants.length);
            dest.writeTypedArray(participants, flags);
        }
        
        if (messages == null || messages.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(messages.length);
            dest.writeTypedArray(messages, flags);
        }
        
        // isAuction is written as stored rather than recomputed, so the Parcel constructor
        // restores it without checking auctionId.
        dest.writeInt(isAuction ? 1 : 0);
        dest.writeInt(auctionId);
        dest.writeString(auctionTitle);
        dest.writeInt(auctionWinningBid);
        
        dest.writeInt(messageable ? 1 : 0);
    }

    public static final Parcelable.Creator<ConversationData> CREATOR = new Parcelable.Creator<ConversationData>() {
        public ConversationData createFromParcel(Parcel in) {
            return new ConversationData(in);
        }
        public ConversationData[] newArray(int size) {
            return new ConversationData[size];
        }
    };
    /**
     * Mirrors writeToParcel field for field; the local time is reused for both dates, and
     * updatedAt is read first.
     */
    public ConversationData(Parcel in) {
        conversationId = in.readInt();
        subject = in.readString();
        long time = in.readLong();
        updatedAt =  time == 0 ? null : new Date(time);
        time = in.readLong();
        createdAt =  time == 0 ? null : new Date(time);
        thumb = in.readString();
        isRead = (in.readInt() == 1);
        isMsgLimited = (in.readInt() == 1);
        isDisputeAssigned = (in.readInt() == 1);
        
        int size = in.readInt();
        if (size == 0) {
            participants = null;
        } else {
            participants = new MsgParticipantData[size];
            // MsgParticipantData.CREATOR builds each element; readTypedArray fails if the array
            // length does not match the written count.
            in.readTypedArray(participants, MsgParticipantData.CREATOR);
        }
        
        size = in.readInt();
        // A zero count means no elements follow, so the next int read is the isAuction flag.
        if (size == 0) {
            messages = null;
        } else {
            messages = new MessageData[size];
            in.readTypedArray(messages, MessageData.CREATOR);
        }
        
        isAuction = (in.readInt() == 1);
        auctionId = in.readInt();
        auctionTitle = in.readString();
        auctionWinningBid = in.readInt();
        
        messageable = (in.readInt() == 1);
    }
}
