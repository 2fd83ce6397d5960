/*
 * Holds server error messages grouped by key and sorts them into three priority tiers. Tier one
 * returns the first of four account-level keys that is present, checked in a fixed order, and tier
 * three does the same for four payment and limit keys. Tier two returns any key that is not one of
 * the tier-three keys. The boolean checks each accept either of two keys for the same condition.
 * Callers fill the map through addMessages before querying it.
 */
package com.gardetra.api.error;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorDescriptions {
    public static final String TAG = ErrorDescriptions.class.getSimpleName();

    /**
     * Keys map to their message lists; adding an existing key replaces its earlier list, and an
     * empty map makes every tier method return null.
     */
    private Map<String, List<String>> mErrorMessagesMap = new HashMap<String, List<String>>();

    public Map<String, List<String>> getErrorMessagesMap() {
        return mErrorMessagesMap;
    }

    public void addMessages(String key, List<String> errorMessages) {
        mErrorMessagesMap.put(key, errorMessages);
    }

    /**
     * The order of the checks sets the priority: if both suspended and blocked are present,
     * suspended is returned.
     */
    public String getTierOneError() {
        String firstKey = null;
        if (mErrorMessagesMap.containsKey("suspended")) {
            firstKey = "suspended";
        } else if (mErrorMessagesMap.containsKey("blocked")) {
            firstKey = "blocked";
        } else if (mErrorMessagesMap.containsKey("unpaid_items")) {
            firstKey = "unpaid_items";
        } else if (mErrorMessagesMap.containsKey("limit_reached")) {
            firstKey = "limit_reached";
        }
        return firstKey;
    }

    public String getTierThreeError() {
        String firstKey = null;
        if (mErrorMessagesMap.containsKey("card_required")) {
            firstKey = "card_required";
        } else if (mErrorMessagesMap.containsKey("bid_exceeds_limit")) {
            firstKey = "bid_exceeds_limit";
        } else if (mErrorMessagesMap.containsKey("credit_purchase_required")) {
            firstKey = "credit_purchase_required";
        } else if (mErrorMessagesMap.containsKey("additional_balance_required")) {
            firstKey = "additional_balance_required";
        }
        return firstKey;
    }

    /**
     * HashMap iteration order is unspecified, so when several keys qualify any one of them may be
     * returned; tier-one keys such as suspended also qualify here.
     */
    public String getTierTwoError() {
        String firstKey = null;
        for (String key : mErrorMessagesMap.keySet()) {
            if (!key.equals("card_required") && !key.equals("bid_exceeds_limit") && !key.equals("credit_purchase_required") && !key.equals("additional_balance_required")) {
                firstKey = key;
                break;
            }
        }
        return firstKey;
    }

    /**
     * True when either key is present, so callers need not check both names.
     */
    public boolean isBidExceedLimitError() {
        return mErrorMessagesMap.containsKey("bid_exceeds_limit") || mErrorMessagesMap.containsKey("maximum_bid");
    }

    public boolean isCreditRequiredError() {
        return mErrorMessagesMap.containsKey("credit_purchase_required") || mErrorMessagesMap.containsKey("credits_needed");
    }

    public boolean isAdditionalBalanceRequiredError() {
        return mErrorMessagesMap.containsKey("additional_balance_required") || mErrorMessagesMap.containsKey("balance_needed");
    }
}
