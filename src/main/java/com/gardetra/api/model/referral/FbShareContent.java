/*
 * Share content for Facebook, parsed by Gson into a title, a description and a URL. The getters
 * return the strings unchanged, and toString joins the three for logging.
 */
package com.gardetra.api.model.referral;

import com.google.gson.annotations.SerializedName;

public class FbShareContent extends LTShareContent {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDesc;

    @SerializedName("url")
    private String mUrl;

    public String getDesc() {
        return mDesc;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("FbShareContent, title").append(mTitle)
                .append(", desc: ").append(mDesc).append(", url: ").append(mUrl).toString();
    }

}
