package com.gardetra.api.error;

/**
 * No data was returned from the server for some property, an action attempted with missing properties, or an action attempted with an invalid value.
 */
public class ValidationError extends RequestError {
    /**
     * Error type names expected from the server for validation failures; they must match its
     * strings exactly.
     */
    public static final String ERROR_TYPE_SAVED_CARD = "vesta_stored_card";
    public static final String ERROR_TYPE_VESTA_CARD = "vesta_card";
    public static final String ERROR_TYPE_STRIPE_SAVED_CARD = "stripe_stored_card";
    public static final String ERROR_TYPE_STRIPE_CARD = "stripe_card";
    public static final String ERROR_TYPE_CASH = "cash";
    public static final String ERROR_TYPE_CREDITS = "credits";
    public static final String ERROR_TYPE_ITEM = "item";

    private ErrorDescriptions mErrorDescriptions;

    /**
     * Keeps the reference as given; later changes to the descriptions object show through this
     * error.
     */
    public ValidationError(ErrorDescriptions errorDescriptions) {
        mErrorDescriptions = errorDescriptions;
    }

    public ErrorDescriptions getErrorDescriptions() {
        return mErrorDescriptions;
    }

    // 422 -- Unprocessable Entity
}
