/*
 * Packages a new card's details, token and charge amount for a processor payment. Session ID,
 * amount and security code go to CardPaymentParams and the rest is kept here. toJsonObject merges
 * the inherited fields and this class's own into one flat JSON body, with unprefixed card keys,
 * the store-card flag and the amount.
 */
package com.gardetra.api.model.vesta;

import org.json.JSONException;
import org.json.JSONObject;

public class VestaCardPaymentParams extends CardPaymentParams {

    private String mToken;              // Token

    private String mCardLastFour;       // Last four digits of the card.
    private String mCardFirstName;      // Card's first name.
    private String mCardLastName;       // Card's last name.
    private int mCardExpMonth;          // Expiration month.
    private int mCardExpYear;           // Expiration year.
    private String mCardCountryCode;    // Country code.
    private String mCardAddrOne;        // Street address line 1.
    private String mCardAddrTwo;        // Street address line 2.
    private String mCardCity;           // City.
    private String mCardRegion;         // Region code (like the state in the US).
    private String mCardPostal;         // Postal/zip code.
    private int mCardType;              // Card type.

    private boolean mDoStoreCard;       // Saves card info on the processor.

    /**
     * The superclass takes its values in the order session ID, amount, security code, which
     * differs from this constructor's parameter order; cardCvn and amount are stored only in the
     * superclass.
     */
    public VestaCardPaymentParams(String sessionId, String token, String cardLastFour, String cardFirstName,
                                  String cardLastName, String cardCvn, int cardExpMonth, int cardExpYear,
                                  String cardCountryCode, String cardAddrOne, String cardAddrTwo,
                                  String cardCity, String cardRegion, String cardPostal, int cardType,
                                  boolean doStoreCard, int amount) {
        super(sessionId, amount, cardCvn);
        mToken = token;
        mCardLastFour = cardLastFour;
        mCardFirstName = cardFirstName;
        mCardLastName = cardLastName;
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
     * Uses the same key names as ProcessorParams.toJsonObjectNoCardPreceeding, plus store_card and
     * amount. session_id, cvn and amount come from fields held by CardPaymentParams. Numbers stay
     * JSON numbers and store_card is a JSON boolean.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("session_id", mSessionId);
            jsonObject.put("token", mToken);
            jsonObject.put("last4", mCardLastFour);
            jsonObject.put("first_name", mCardFirstName);
            jsonObject.put("last_name", mCardLastName);
            jsonObject.put("cvn", mCvn);
            jsonObject.put("expiration_month", mCardExpMonth);
            jsonObject.put("expiration_year", mCardExpYear);
            jsonObject.put("country_code", mCardCountryCode);
            jsonObject.put("address1", mCardAddrOne);
            jsonObject.put("address2", mCardAddrTwo);
            jsonObject.put("city", mCardCity);
            jsonObject.put("region", mCardRegion);
            jsonObject.put("postal_code", mCardPostal);
            jsonObject.put("type", mCardType);
            jsonObject.put("store_card", mDoStoreCard);
            jsonObject.put("amount", mAmountCents);
        } catch (JSONException e) {
            // Any JSONException discards the partly built object and returns null, which callers
            // have to check.
            return null;
        }
        return jsonObject;
    }

}
