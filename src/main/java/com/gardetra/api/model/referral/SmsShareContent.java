/*
 * Share content for SMS: one message string read by Gson from the message key, returned by getMsg
 * and printed by toString.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;

public class SmsShareContent extends LTShareContent {

    @SerializedName("message")
    private String mMsg;

    public String getMsg() {
        return mMsg;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SmSShareContent, msg: ")
                .append(mMsg).toString();
    }

}
