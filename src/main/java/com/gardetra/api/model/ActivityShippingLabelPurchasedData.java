/*
 * Shipping-label activity record that does not extend ActivityData, so it repeats the common
 * fields itself and adds a PDF link and a confirmation number. Unlike ActivityData, its id comes
 * from the top-level id key while type comes from object.type. The Parcel constructor and
 * writeToParcel share one field order, with createdAt stored as a long in which 0 means null.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.android.utils.DateUtils;
import com.gardetra.api.GardetraJSONParser;

import java.util.Date;

import org.json.JSONObject;

public class ActivityShippingLabelPurchasedData extends GardetraDataModel {

    /**
     * The keys are public here, unlike the private keys in ActivityData, so other code can use the
     * same paths.
     */
    public static final String kType = "object.type";
    public static final String kId = "id";
    public static final String kUserId = "object.user_id";
    public static final String kText = "object.text";
    public static final String kPdfUrl = "object.pdf_url";
    public static final String kConfirmationNumber = "object.confirmation_number";
    public static final String kCreatedAt = "object.created_at";

    public String mType, mText, mPdfUrl, mConfirmationNumber;
    public int mId, mUserId;
    public Date mCreatedAt;

    public ActivityShippingLabelPurchasedData(JSONObject json) {
        mType = GardetraJSONParser.getString(json, kType);
        mId = GardetraJSONParser.getInt(json, kId);
        mUserId = GardetraJSONParser.getInt(json, kUserId);
        mText = GardetraJSONParser.getString(json, kText);
        mPdfUrl = GardetraJSONParser.getString(json, kPdfUrl);
        mConfirmationNumber = GardetraJSONParser.getString(json, kConfirmationNumber);
        mCreatedAt = GardetraJSONParser.getDate(json, kCreatedAt);
    }

    public ActivityShippingLabelPurchasedData(Parcel in) {
        mType = in.readString();
        mId = in.readInt();
        mUserId = in.readInt();
        mText = in.readString();
        mPdfUrl = in.readString();
        mConfirmationNumber = in.readString();
        // Zero means no date, so an epoch-zero createdAt would also read back as null.
        long date = in.readLong();
        mCreatedAt = (date == 0 ? null : new Date(date));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeInt(mId);
        dest.writeInt(mUserId);
        dest.writeString(mText);
        dest.writeString(mPdfUrl);
        dest.writeString(mConfirmationNumber);
        // A null date is written as 0 to match the check in the Parcel constructor.
        dest.writeLong(mCreatedAt == null ? 0 : mCreatedAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDateString() {
        return DateUtils.getDateTimeString(mCreatedAt);
    }

    @Override
    public String toString() {
        // Null fields print as the word null, and createdAt uses Date's default text rather than
        // the DateUtils format used by getDateString.
        return "type: " + mType + ", id: " + mId + ", userId: " + mUserId + ", text: " + mText
                + ", pdfUrl: " + mPdfUrl + ", conf num: " + mConfirmationNumber
                + ", created at: " + mCreatedAt;
    }

    public static final Parcelable.Creator<ActivityShippingLabelPurchasedData> CREATOR
            = new Parcelable.Creator<ActivityShippingLabelPurchasedData>() {
        public ActivityShippingLabelPurchasedData createFromParcel(Parcel in) {
            return new ActivityShippingLabelPurchasedData(in);
        }

        public ActivityShippingLabelPurchasedData[] newArray(int size) {
            return new ActivityShippingLabelPurchasedData[size];
        }
    };
}
