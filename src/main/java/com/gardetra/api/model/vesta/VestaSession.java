/*
 * Holds a processor session's ID, account name and charge token URL. Only Gson's annotated keys
 * fill these fields, since no constructor or setter here sets them. toString joins all three into
 * one readable line.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class VestaSession {

    @SerializedName("session_id")
    private String mId;
    @SerializedName("account_name")
    private String mAccountName;
    @SerializedName("charge_token_url")
    private String mChargeTokenUrl;

    public String getId() {
        return mId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getChargeTokenUrl() {
        return mChargeTokenUrl;
    }

    public String toString() {
        String printable = "Session ID: " + mId + ", account name: " + mAccountName + ", charge url: " + mChargeTokenUrl;
        return printable;
    }
}
