/*
 * Top-level Gson model of a response with an id, message, state and an optional nested ATRError;
 * the three constants are state strings that callers can compare getState against.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class ATRResponse {

    public static final String ATR_RESPONSE_SUCCESS = "success";
    public static final String ATR_RESPONSE_PROCESSING = "processing";
    public static final String ATR_RESPONSE_ERROR = "error";

    @SerializedName("errors")
    ATRError mError;

    /**
     * When the "id" key is absent, this int stays at its default of 0.
     */
    @SerializedName("id")
    int mId;

    @SerializedName("message")
    String mMessage;

    @SerializedName("state")
    String mState;

    public ATRError getError() {
        return mError;
    }

    public int getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getState() {
        return mState;
    }

}
