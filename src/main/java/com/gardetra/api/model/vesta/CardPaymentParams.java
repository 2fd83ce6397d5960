/*
 * Holds the session id, amount in cents and CVN for a card payment, alongside string constants
 * that name the keys of a card or payment parameter map. The class only stores the three
 * constructor values and has no getters, so subclasses or code in the same package read the
 * protected fields directly.
 */
package com.gardetra.api.model.vesta;

public class CardPaymentParams {

	// CARD KEYS
	public static final String KEY_CARD_ID_MAP = "card_id";
	public static final String KEY_TOKEN_MAP = "token";
	public static final String KEY_LAST_FOUR_MAP = "last4";
	public static final String KEY_ADDRESS_ONE_MAP = "address1";
	public static final String KEY_ADDRESS_TWO_MAP = "address2";
	public static final String KEY_CITY_MAP = "city";
	public static final String KEY_REGION_MAP = "region";
	public static final String KEY_POSTAL_MAP = "postal_code";
	public static final String KEY_COUNTRY_CODE_MAP = "country_code";
	public static final String KEY_FIRST_NAME_MAP = "first_name";
	public static final String KEY_LAST_NAME_MAP = "last_name";
	public static final String KEY_CARD_TYPE_MAP = "type";
	public static final String KEY_EXP_MONTH_MAP = "expiration_month";
	public static final String KEY_EXP_YEAR_MAP = "expiration_year";

	public static final String KEY_SESSION_ID_MAP = "session_id";
	public static final String KEY_AMOUNT_CENT_MAP = "amount";
	public static final String KEY_CVN_MAP = "cvn";
	/**
	 * Has the same value as KEY_CVN_MAP, so both names refer to the same map entry.
	 */
	public static final String KEY_CARD_CVN_MAP = "cvn";
	public static final String KEY_STORE_CARD_MAP = "store_card";

	protected String mSessionId;
	protected int mAmountCents;

	protected String mCvn;

	public CardPaymentParams(String sessionId , int amountCent, String cvn) {
		mSessionId = sessionId;
		mAmountCents = amountCent;
		mCvn = cvn;

	}
}
