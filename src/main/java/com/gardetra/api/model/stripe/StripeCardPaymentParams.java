/*
 * Charge request for a new card: adds a token and a store-card flag to the inherited amount in
 * cents.
 */
package com.gardetra.api.model.stripe;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeCardPaymentParams extends CardPaymentParams {

    private String mToken;
    private boolean mDoStoreCard;

    public StripeCardPaymentParams(String token, boolean doStore, int amountCents) {
        super(amountCents);
        mToken = token;
        mDoStoreCard = doStore;
    }

    /**
     * Writes token, store_card and amount with the key constants from CardPaymentParams; any
     * JSONException yields null rather than a partial object.
     */
    public JSONObject toJsonObject(){
        JSONObject obj = new JSONObject();

        try {
            obj.put(KEY_TOKEN_MAP, mToken);
            obj.put(KEY_STORE_CARD_MAP, mDoStoreCard);
            obj.put(KEY_AMOUNT_CENT_MAP, mAmountCents);
        } catch (JSONException e) {
            return null;
        }

        return obj;
    }

}
