/*
 * Share content for the default service: plain text, a URL, and a combined text with the URL, all
 * read by Gson. toString prints only the text and URL, not the combined string.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;

public class DefaultShareContent extends LTShareContent {

    @SerializedName("text_with_url")
    private String mTextWithUrl;

    @SerializedName("text")
    private String mText;

    @SerializedName("url")
    private String mUrl;

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTextWithUrl() {
        return mTextWithUrl;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("DefaultShareContent, text: ")
                .append(mText).append(", url: ").append(mUrl).toString();
    }
}
