/*
 * Holds the pagination block Gson reads from a list response: cursors for the previous and next
 * pages, result totals and a flag for whether the results changed. The fields are package-private
 * with no setters, so only deserialization fills them.
 */
package com.gardetra.api.model;

import com.google.gson.annotations.SerializedName;

public class Pagination {
    @SerializedName("previous")
    PreviousPaginationDetail mPreviousPaginationDetail;

    @SerializedName("next")
    NextPaginationDetail mNextPaginationDetail;

    @SerializedName("total")
    int mTotalResults;

    @SerializedName("next_total")
    int mNextTotalResults;

    @SerializedName("previous_total")
    int mPrevTotalResults;

    @SerializedName("results_changed")
    boolean mIsResultChanged;

    public String toString() {
        return "prev Page: " + mPreviousPaginationDetail + ", next Page: " + mNextPaginationDetail + ", total: " + mTotalResults + ", next total: " + mNextTotalResults + ", prev total: "
                + mPrevTotalResults + ", results changed: " + mIsResultChanged;
    }

    public PreviousPaginationDetail getPreviousPaginationDetail() {
        return mPreviousPaginationDetail;
    }

    /**
     * Null when the response has no "next" object, because Gson leaves absent fields unset;
     * otherwise its getRequestParams builds the next request.
     */
    public NextPaginationDetail getNextPaginationDetail() {
        return mNextPaginationDetail;
    }

    public int getTotalResults() {
        return mTotalResults;
    }

    public int getNextTotalResults() {
        return mNextTotalResults;
    }

    public int getPrevTotalResults() {
        return mPrevTotalResults;
    }

    public boolean IsResultChanged() {
        return mIsResultChanged;
    }
}
