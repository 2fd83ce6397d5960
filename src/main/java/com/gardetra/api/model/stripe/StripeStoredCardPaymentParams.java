/*
 * Charge request for a previously saved card, identified by its id, with the inherited amount in
 * cents.
 */
package com.gardetra.api.model.stripe;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeStoredCardPaymentParams extends CardPaymentParams{
    private int mCardId;

    public StripeStoredCardPaymentParams(int cardId, int amountCents) {
        super(amountCents);
        mCardId = cardId;
    }

    /**
     * Produces only card_id and amount, with no token; a JSONException returns null.
     */
    public JSONObject toJsonObject(){
        JSONObject obj = new JSONObject();

        try {
            obj.put(KEY_CARD_ID_MAP, mCardId);
            obj.put(KEY_AMOUNT_CENT_MAP, mAmountCents);
        } catch (JSONException e) {
            return null;
        }

        return obj;
    }
}
