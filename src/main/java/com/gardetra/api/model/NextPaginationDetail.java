/*
 * Holds the next-page cursor Gson reads from a paginated response and turns it back into request
 * parameters for fetching that page.
 */
package com.gardetra.api.model;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;

public class NextPaginationDetail {

    @SerializedName("_cache_key")
    String mCacheKey;

    @SerializedName("_offset")
    int mOffset;

    @SerializedName("limit")
    int mLimit;

    /**
     * Sends the three values under the same keys the server used, with numbers as strings; e.g.
     * offset 40 and limit 20 become "_offset"="40" and "limit"="20".
     */
    public RequestParams getRequestParams() {
        RequestParams nextPageDetail = new RequestParams();

        nextPageDetail.put("_cache_key", getCacheKey());
        nextPageDetail.put("_offset", getOffset() + "");
        nextPageDetail.put("limit", getLimit() + "");

        return nextPageDetail;
    }

    public String toString() {
        return "Next Page cache key: " + mCacheKey + ", Next Page offset: " + mOffset + ", Next Page limit: " + mLimit;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLimit() {
        return mLimit;
    }
}
