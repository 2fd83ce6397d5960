/*
 * Holds one message participant's numeric id, login and moderator flag, filled from an org.json
 * object or a Parcel and written back to a Parcel.
 */
package com.gardetra.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardetra.api.GardetraJSONParser;

import org.json.JSONObject;

public class MsgParticipantData extends GardetraDataModel {

    private static final String kId = "id";
    private static final String kLogin = "login";
    private static final String kModerator = "moderator";

    public int id;
    public String login;
    public boolean isModerator;

    /**
     * Defaults login to an empty string; id stays 0 and isModerator false.
     */
    public MsgParticipantData() {
        login = "";
    }

    public MsgParticipantData(JSONObject jsonObj) {
        id = GardetraJSONParser.getInt(jsonObj, kId);
        login = GardetraJSONParser.getString(jsonObj, kLogin);
        isModerator = GardetraJSONParser.getBoolean(jsonObj, kModerator);
    }

    /**
     * Order must match writeToParcel: id, login, then the moderator flag stored as an int, where
     * only 1 reads as true.
     */
    public MsgParticipantData(Parcel in) {
        id = in.readInt();
        login = in.readString();
        isModerator = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(login);
        out.writeInt(isModerator ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MsgParticipantData> CREATOR = new Parcelable.Creator<MsgParticipantData>() {
        @Override
        public MsgParticipantData createFromParcel(Parcel in) {
            return new MsgParticipantData(in);
        }

        @Override
        public MsgParticipantData[] newArray(int size) {
            return new MsgParticipantData[size];
        }
    };

}
