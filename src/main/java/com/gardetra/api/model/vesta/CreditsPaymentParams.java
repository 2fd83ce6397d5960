/*
 * Wraps an amount of credits and turns it into a JSON body under the key "amount"; if the put
 * fails, the error is printed and the empty object is still returned.
 */
package com.gardetra.api.model.vesta;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsPaymentParams {

    public static final String KEY_CREDITS_MAP = "amount";

    private int mAmountCredits;

    public CreditsPaymentParams(int amountCredits) {
        mAmountCredits = amountCredits;
    }

    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_CREDITS_MAP, mAmountCredits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
