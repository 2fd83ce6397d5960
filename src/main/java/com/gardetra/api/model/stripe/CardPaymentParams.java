/*
 * Base for charge requests: holds the amount in cents and the JSON key names that subclasses use
 * when building request bodies.
 */
package com.gardetra.api.model.stripe;

/**
 * Required params for charging a customer a dollar amount.
 *
 */

public class CardPaymentParams {

    public static final String KEY_AMOUNT_CENT_MAP = "amount";
    public static final String KEY_TOKEN_MAP = "token";
    public static final String KEY_CARD_ID_MAP = "card_id";
    public static final String KEY_STORE_CARD_MAP = "store_card";

    protected int mAmountCents;

    public CardPaymentParams(int amountCents){
        mAmountCents = amountCents;
    }

}
