/*
 * Share content for email, parsed by Gson into a subject plus the body in two forms, HTML and
 * plain text. The getters return the raw strings, so choosing a body format is up to the caller;
 * toString lists all three.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;

public class EmailShareContent extends LTShareContent {

    @SerializedName("subject")
    private String mSubject;

    @SerializedName("html_body")
    private String mHtmlBody;

    @SerializedName("text_body")
    private String mTextBody;

    public String getHtmlBody() {
        return mHtmlBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getTextBody() {
        return mTextBody;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("EmailShareContent, html body: ")
                .append(mHtmlBody).append(", subject: ").append(mSubject)
                .append(", text body: ").append(mTextBody).toString();
    }

}
