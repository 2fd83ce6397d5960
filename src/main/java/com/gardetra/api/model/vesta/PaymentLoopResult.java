/*
 * Carries one int status code, set at construction and returned by getLoopingStatus.
 */
package com.gardetra.api.model.vesta;

public class PaymentLoopResult {

    protected int mStatus;

    public PaymentLoopResult(int status) {
        mStatus = status;
    }

    public int getLoopingStatus() {
        return mStatus;
    }

}
