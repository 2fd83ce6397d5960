/*
 * Groups the error details Gson reads from an error response: a nested buy-order error object
 * under "buy_order" and a plain string under "cash_gin".
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class ATRError {

    @SerializedName("buy_order")
    ATRBuyOrderError mBuyOrderError;

    @SerializedName("cash_gin")
    String mCashGinError;

    public ATRBuyOrderError getBuyOrderError() {
        return mBuyOrderError;
    }

    public String getCashGinError() {
        return mCashGinError;
    }

}
