/*
 * Wraps a cash amount in cents and turns it into a JSON body with the single key "amount_cents";
 * if the put fails, the error is printed and the empty object is still returned.
 */
package com.gardetra.api.model.vesta;

import org.json.JSONException;
import org.json.JSONObject;

public class CashPaymentParams {

    public static final String KEY_AMOUNT_CENT_MAP = "amount_cents";

    private int mAmountCents;

    public CashPaymentParams(int amountCents) {
        mAmountCents = amountCents;
    }

    public JSONObject toJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_AMOUNT_CENT_MAP, mAmountCents);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
