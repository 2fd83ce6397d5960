/*
 * Holds one card's details together with a processor session and token, all set once through the
 * constructor, and turns them into a JSONObject in one of two key layouts.
 * toJsonObjectNoCardPreceeding writes plain keys such as last4 and cvn and leaves out the
 * store-card flag. toJsonObject puts card_ in front of each card key and adds store_card. No
 * method here changes the fields after construction, so both outputs from one instance carry the
 * same values.
 */
package com.gardetra.api.model.vesta;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorParams {

    private String mSessionId;          // Processor session ID.
    private String mToken;              // Token

    private String mCardLastFour;       // Last four digits of the card.
    private String mCardFirstName;      // Card's first name.
    private String mCardLastName;       // Card's last name.
    private String mCardCvn;            // Card's security code.
    private int mCardExpMonth;          // Expiration month.
    private int mCardExpYear;           // Expiration year.
    private String mCardCountryCode;    // Country code.
    private String mCardAddrOne;        // Street address line 1.
    private String mCardAddrTwo;        // Street address line 2.
    private String mCardCity;           // City.
    private String mCardRegion;         // Region code (like the state in the US).
    private String mCardPostal;         // Postal/zip code.
    private int mCardType;              // Card type.

    /**
     * Read only by toJsonObject, where it becomes store_card; the unprefixed layout never sends
     * it.
     */
    private boolean mDoStoreCard;   // Saves card info on the processor.

    /**
     * Every value is taken by position. Neighbouring String parameters, and the int expiry month,
     * year and card type, can be swapped without a compile error, and a swap shows only in the
     * output JSON.
     */
    public ProcessorParams(String sessionId, String token, String cardLastFour, String cardFirstName,
                           String cardLastName, String cardCvn, int cardExpMonth, int cardExpYear,
                           String cardCountryCode, String cardAddrOne, String cardAddrTwo,
                           String cardCity, String cardRegion, String cardPostal, int cardType, boolean doStoreCard) {
        mSessionId = sessionId;
        mToken = token;
        mCardLastFour = cardLastFour;
        mCardFirstName = cardFirstName;
        mCardLastName = cardLastName;
        mCardCvn = cardCvn;
        mCardExpMonth = cardExpMonth;
        mCardExpYear = cardExpYear;
        mCardCountryCode = cardCountryCode;
        mCardAddrOne = cardAddrOne;
        mCardAddrTwo = cardAddrTwo;
        mCardCity = cardCity;
        mCardRegion = cardRegion;
        mCardPostal = cardPostal;
        mCardType = cardType;
        mDoStoreCard = doStoreCard;
    }

    /**
     * Builds the unprefixed layout, e.g. last4 and expiration_month rather than card_last4 and
     * card_expiration_month. Month, year and type go in as JSON numbers, not strings. A null
     * String field leaves its key out, because JSONObject.put with a null value removes that key.
     */
    public JSONObject toJsonObjectNoCardPreceeding() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_id", mSessionId);
            jsonObject.put("token", mToken);
            jsonObject.put("last4", mCardLastFour);
            jsonObject.put("first_name", mCardFirstName);
            jsonObject.put("last_name", mCardLastName);
            jsonObject.put("cvn", mCardCvn);
            jsonObject.put("expiration_month", mCardExpMonth);
            jsonObject.put("expiration_year", mCardExpYear);
            jsonObject.put("country_code", mCardCountryCode);
            jsonObject.put("address1", mCardAddrOne);
            jsonObject.put("address2", mCardAddrTwo);
            jsonObject.put("city", mCardCity);
            jsonObject.put("region", mCardRegion);
            jsonObject.put("postal_code", mCardPostal);
            jsonObject.put("type", mCardType);
        } catch (JSONException e) {
            // Any JSONException makes the whole result null rather than a partly filled object, so
            // callers must check for null.
            return null;
        }
        return jsonObject;
    }

    /**
     * Writes the same fifteen values as the method above, with session_id and token unprefixed and
     * every card key under card_. It adds store_card as a JSON boolean and returns null on
     * JSONException.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_id", mSessionId);
            jsonObject.put("token", mToken);
            jsonObject.put("card_last4", mCardLastFour);
            jsonObject.put("card_first_name", mCardFirstName);
            jsonObject.put("card_last_name", mCardLastName);
            jsonObject.put("card_cvn", mCardCvn);
            jsonObject.put("card_expiration_month", mCardExpMonth);
            jsonObject.put("card_expiration_year", mCardExpYear);
            jsonObject.put("card_country_code", mCardCountryCode);
            jsonObject.put("card_address1", mCardAddrOne);
            jsonObject.put("card_address2", mCardAddrTwo);
            jsonObject.put("card_city", mCardCity);
            jsonObject.put("card_region", mCardRegion);
            jsonObject.put("card_postal_code", mCardPostal);
            jsonObject.put("card_type", mCardType);
            jsonObject.put("store_card", mDoStoreCard);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

}
