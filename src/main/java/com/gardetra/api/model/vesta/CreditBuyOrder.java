/*
 * Gson model of a placed credit buy order that holds its id plus the refresh_interval and max_wait
 * values sent with it, all ints that stay 0 when absent; toString prints all three.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class CreditBuyOrder {


    @SerializedName("refresh_interval")
    private int mRefreshInterval;

    @SerializedName("max_wait")
    private int mMaxWait;


    @SerializedName("id")
    private int mId;

    @Override
    public String toString() {
        return "id: " + mId + ", refresh interval: " + mRefreshInterval + ", max wait: " + mMaxWait;
    }

    public int getId() {
        return mId;
    }

    public int getMaxWait() {
        return mMaxWait;
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

}
