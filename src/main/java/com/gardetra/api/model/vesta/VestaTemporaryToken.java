/*
 * Holds a temporary charge token together with the account's last four digits and a numeric card
 * type. Gson fills the package-private fields from the capitalised keys in the annotations, and
 * the constructor builds an instance directly. toString prints all three values on one line.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;

public class VestaTemporaryToken {

    @SerializedName("ChargeAccountNumberToken")
    String mTempToken;
    @SerializedName("PaymentDeviceLast4")
    String mAccountLastFour;
    @SerializedName("PaymentDeviceTypeCD")
    int mCardType;

    public VestaTemporaryToken(String tempToken, String accountLastFour, int cardType) {
        this.mTempToken = tempToken;
        this.mAccountLastFour = accountLastFour;
        this.mCardType = cardType;
    }

    public String toString() {
        String printable = "Temp Token: " + mTempToken + ", last4: " + mAccountLastFour + ", card type: " + mCardType;
        return printable;
    }

    public String getTempToken() { return mTempToken; }
    public String getAccountLastFour() { return mAccountLastFour; }
    public int getCardType() { return mCardType; }
}
