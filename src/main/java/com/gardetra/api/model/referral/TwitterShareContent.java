/*
 * Share content for Twitter: one message string read by Gson from the message key, returned by
 * getMsg and printed by toString.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;

public class TwitterShareContent extends LTShareContent {

    @SerializedName("message")
    private String mMsg;

    public String getMsg() {
        return mMsg;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("TwitterShareContent, msg: ")
                .append(mMsg).toString();
    }

}
