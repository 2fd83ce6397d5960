/*
 * Builds the payment body for a card already stored on the processor. It sends the card ID along
 * with the inherited session ID, security code and amount.
 */
package com.gardetra.api.model.vesta;

import org.json.JSONException;
import org.json.JSONObject;

public class VestaStoredCardPaymentParams extends CardPaymentParams {

    private int mCardId;

    public VestaStoredCardPaymentParams(String sessionId, String cardCvn, int cardId, int amount) {
        super(sessionId, amount, cardCvn);
        mCardId = cardId;
    }

    /**
     * Writes the code under cvn rather than the card_cvn key used by ProcessorParamsSavedCard;
     * returns null on JSONException.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_id", mSessionId);
            jsonObject.put("cvn", mCvn);
            jsonObject.put("card_id", mCardId);
            jsonObject.put("amount", mAmountCents);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }
}
