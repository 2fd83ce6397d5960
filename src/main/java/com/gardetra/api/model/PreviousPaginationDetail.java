/*
 * Holds previous-page pagination values that Gson fills from the JSON names in the annotations,
 * with read-only getters and a readable toString.
 */
package com.gardetra.api.model;

import com.google.gson.annotations.SerializedName;

public class PreviousPaginationDetail{
    @SerializedName("_cache_key")
    String mCacheKey;

    @SerializedName("limit")
    int mLimit;

    /**
     * Filled from _back_offset, not from a plain offset key.
     */
    @SerializedName("_back_offset")
    int mOffset;

    @Override
    public String toString() {
        return "Previous Page cache key: "+mCacheKey+", Previous Page offset: "+mOffset+", Previous Page limit: "+ mLimit;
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
