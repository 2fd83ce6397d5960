/*
 * Wraps a saved card's id and writes it as a one-key JSON object under card_id, returning null if
 * the put fails.
 */
package com.gardetra.api.model.stripe;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorParamsSavedCard {

    public static final String KEY_CARD_ID_MAP = "card_id";

    /**
     * Gson and toJsonObject share one constant, so both use card_id.
     */
    @SerializedName(KEY_CARD_ID_MAP)
    private int mCardId;


    public ProcessorParamsSavedCard(int id){
        mCardId = id;
    }

    public JSONObject toJsonObject(){
        JSONObject obj = new JSONObject();

        try {
            obj.put(KEY_CARD_ID_MAP, mCardId);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
