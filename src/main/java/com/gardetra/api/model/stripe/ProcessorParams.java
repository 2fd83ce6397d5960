/*
 * Turns a card token and a store-card flag into JSON request bodies; each builder returns null if
 * JSONObject rejects a put.
 */
package com.gardetra.api.model.stripe;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorParams {
    private String mToken;
    private boolean mDoStoreCard;

    public ProcessorParams(String token, boolean doStoreCard){
        mToken = token;
        mDoStoreCard = doStoreCard;
    }

    /**
     * Writes only the token, leaving store_card out even when the flag was set.
     */
    public JSONObject toJsonObjectNoCardPreceeding(){
        JSONObject obj = new JSONObject();

        try {
            obj.put("token", mToken);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject toJsonObject(){
        JSONObject obj = new JSONObject();

        try{
            obj.put("token", mToken);
            obj.put("store_card", mDoStoreCard);
        } catch (JSONException e) {
            return null;
        }

        return obj;
    }
}
