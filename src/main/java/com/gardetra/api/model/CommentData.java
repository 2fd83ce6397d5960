/*
 * Holds one comment with its author details, its like and flag state, and an optional reply that
 * is itself a CommentData, so comments can nest. The JSON constructor fills the fields from flat
 * and dotted keys and asks for the reply as the same class. writeToParcel and the Parcel
 * constructor move the fields in one shared order and end with the reply as a tagged value, so a
 * missing reply comes back as null. getDateString formats the creation date through DateUtils.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

/**
 * Comment data
 */
public class CommentData extends GardetraDataModel {
    
    /** Comment ID */
    public int commentId;
    
    /** Comment content */
    public String comment;
    
    /** Comment created at Date */
    public Date createdAt;
    
    /** Comment poster's ID */
    public int commenterId;
    
    /** Login name of the person posting the comment */
    public String commenterLogin;
    
    /** Url of commenter's thumbnail avatar profile image */
    public String commenterAvatar;
    
    /** If commenter is a moderator */
    public boolean isCommenterModerator;
    
    /** User's awarded Props level */
    public int commenterPropsLevel;
    
    /** Number of Comment Likes */
    public int likeCount;
    
    /** If the Comment has been Liked by the user */
    public boolean isLikedByViewer;
    
    /** If the Comment has been reported by the viewer */
    public boolean isFlaggedByViewer;
    
    /** If the Comment is hidden from the user */
    public boolean isHidden;
    
    /** The Comment reply */
    public CommentData reply;
    
      
    
    /**
     * Commenter details use dotted keys such as "commenter.id", which are given to
     * GardetraJSONParser as they stand.
     */
    private static final String kCommentId = "id";
    private static final String kComment = "comment";
    private static final String kCreatedAt = "created_at";
    private static final String kCommenterId = "commenter.id";
    private static final String kCommenterLogin = "commenter.login";
    private static final String kCommenterAvatar = "commenter.image_url";
    private static final String kIsCommenterModerator = "commenter.moderator";
    private static final String kCommenterPropsLevel = "commenter.props_level";
    private static final String kLikeCount = "likes_count";
    private static final String kIsLiked = "liked";
    private static final String kIsFlagged = "flagged";
    private static final String kIsHidden = "hidden";
    private static final String kReply = "reply";
    
    public CommentData(JSONObject json) {
        commentId = GardetraJSONParser.getInt(json, kCommentId);
        comment = GardetraJSONParser.getString(json, kComment);
        createdAt = GardetraJSONParser.getDate(json, kCreatedAt);
        commenterId = GardetraJSONParser.getInt(json, kCommenterId);
        commenterLogin = GardetraJSONParser.getString(json, kCommenterLogin);
        commenterAvatar = GardetraJSONParser.getString(json, kCommenterAvatar);
        isCommenterModerator = GardetraJSONParser.getBoolean(json, kIsCommenterModerator);
        commenterPropsLevel = GardetraJSONParser.getInt(json, kCommenterPropsLevel);
        likeCount = GardetraJSONParser.getInt(json, kLikeCount);
        isLikedByViewer = GardetraJSONParser.getBoolean(json, kIsLiked);
        isFlaggedByViewer = GardetraJSONParser.getBoolean(json, kIsFlagged);
        isHidden = GardetraJSONParser.getBoolean(json, kIsHidden);
        // Asks the parser for a CommentData under "reply", so a nested reply is built by this same
        // class and may carry its own reply in turn.
        reply = GardetraJSONParser.getGardetraObject(json, kReply, CommentData.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commentId);
        dest.writeString(comment);
        // A null createdAt is stored as 0, and the Parcel constructor turns 0 back into null.
        dest.writeLong( createdAt == null ? 0 : createdAt.getTime() );
        dest.writeInt(commenterId);
        dest.writeString(commenterLogin);
        dest.writeString(commenterAvatar);
        dest.writeInt(isCommenterModerator ? 1 : 0);
        
        dest.writeInt(commenterPropsLevel);
        dest.writeInt(likeCount);
        dest.writeInt(isLikedByViewer ? 1 : 0);
        dest.writeInt(isFlaggedByViewer ? 1 : 0);
        dest.writeInt(isHidden ? 1 : 0);
        
        // writeValue records a type tag first. A null reply is written as just a null marker, and
        // a present reply is written with its class name followed by its own fields, recursing
        // through any nested replies.
        dest.writeValue(reply);
    }

    public static final Parcelable.Creator<CommentData> CREATOR = new Parcelable.Creator<CommentData>() {
        public CommentData createFromParcel(Parcel in) {
            return new CommentData(in);
        }
        public CommentData[] newArray(int size) {
            return new CommentData[size];
        }
    };
    /**
     * Reads fields in exactly the order writeToParcel wrote them; a boolean is true only when the
     * stored int is 1.
     */
    public CommentData(Parcel in) {
        commentId = in.readInt();
        comment = in.readString();
        long time = in.readLong();
        createdAt =  time == 0 ? null : new Date(time);
        commenterId = in.readInt();
        commenterLogin = in.readString();
        commenterAvatar = in.readString();
        isCommenterModerator = (in.readInt() == 1);
        
        commenterPropsLevel = in.readInt();
        likeCount = in.readInt();
        isLikedByViewer = (in.readInt() == 1);
        isFlaggedByViewer = (in.readInt() == 1);
        isHidden = (in.readInt() == 1);
        
        // readValue reads the tag that writeValue wrote. The class loader lets it find CommentData
        // when the tag names a Parcelable, and a null tag yields null.
        reply = (CommentData) in.readValue(CommentData.class.getClassLoader());
    }
    
    public String getDateString() {
        return DateUtils.getDateTimeString(createdAt);
    }
}
