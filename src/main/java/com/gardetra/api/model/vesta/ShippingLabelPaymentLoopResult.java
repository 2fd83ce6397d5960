/*
 * Adds the shipping label's tracking number and PDF address to the payment loop result code; both
 * are fixed at construction and exposed only through getters.
 */
package com.gardetra.api.model.vesta;

public class ShippingLabelPaymentLoopResult extends PaymentLoopResult {

    private String mTrackNumber;
    private String mPdfUrl;

    public ShippingLabelPaymentLoopResult(int resultCode, String trackNumber, String pdfUrl) {
        super(resultCode);
        mTrackNumber = trackNumber;
        mPdfUrl = pdfUrl;
    }

    public String getTrackingNumber() {
        return mTrackNumber;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }
}
