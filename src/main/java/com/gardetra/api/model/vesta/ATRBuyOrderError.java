/*
 * Holds the buy-order part of an error response as four optional message strings, which Gson fills
 * from the keys "exchange", "card", "processor" and "user"; getErrorType reduces them to one
 * category constant.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class ATRBuyOrderError {

    public static final String EXCHANGE_ERROR = "EXCHANGE_ERROR";
    public static final String CARD_ERROR = "CARD_ERROR";
    public static final String PROCESSOR_ERROR = "PROCESSOR_ERROR";
    public static final String USER_ERROR = "USER_ERROR";

    @SerializedName("exchange")
    String mExchangeError;

    @SerializedName("card")
    String mCardError;

    @SerializedName("processor")
    String mProcessError;

    @SerializedName("user")
    String mUserError;

    /**
     * Checks the fields in a fixed priority of card, then processor, then exchange, so a response
     * with both card and exchange messages reports CARD_ERROR; the user message is never tested,
     * and USER_ERROR is returned even when all four are null.
     */
    public String getErrorType() {

        if(mCardError != null) {
            return CARD_ERROR;
        }
        if(mProcessError != null) {
            return PROCESSOR_ERROR;
        }
        if(mExchangeError != null) {
            return EXCHANGE_ERROR;
        }
        return USER_ERROR;
    }

    public String getExchangeError() {
        return mExchangeError;
    }

    public String getCardError() {
        return mCardError;
    }

    public String getProcessorError() {
        return mProcessError;
    }

    public String getUserError() {
        return mUserError;
    }

}
