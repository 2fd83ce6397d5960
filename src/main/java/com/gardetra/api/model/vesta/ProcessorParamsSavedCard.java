/*
 * Carries the session ID, security code and stored-card ID needed to pay with a card already saved
 * on the processor, and serialises them either through Gson or through toJsonObject.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorParamsSavedCard {
    
    public static final String KEY_SESSION_ID_MAP = "session_id";
    public static final String KEY_CARD_CVN_MAP   = "card_cvn";
    public static final String KEY_CARD_ID_MAP    = "card_id";

    @SerializedName(KEY_SESSION_ID_MAP)
    private String mSessionId;  // Processor session ID.
    @SerializedName(KEY_CARD_CVN_MAP)
    private String mCvn;        // Card's security code.
    @SerializedName(KEY_CARD_ID_MAP)
    private int mCardId;

    public ProcessorParamsSavedCard(String sessionId, String cardCvn, int cardId) {
        mSessionId = sessionId;
        mCvn = cardCvn;
        mCardId = cardId;
    }

    /**
     * card_id goes in as a JSON number; on JSONException the method returns null rather than a
     * partial object.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_SESSION_ID_MAP, mSessionId);
            jsonObject.put(KEY_CARD_CVN_MAP, mCvn);
            jsonObject.put(KEY_CARD_ID_MAP, mCardId);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

}
