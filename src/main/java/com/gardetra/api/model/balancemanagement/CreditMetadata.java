/*
 * Holds a credit summary read by Gson: total, pending, available and sellable amounts as Money,
 * plus a flag for whether sellable credits are shown.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

public class CreditMetadata {
	/**
	 * This is a boxed Boolean that is null when the key is absent, so unboxing it directly throws
	 * NullPointerException.
	 */
	@SerializedName("show_sellable_credits")
	Boolean mDoShowSellableCredits;
	@SerializedName("balance")
	Money mCreditsBalance;
	@SerializedName("pending")
	Money mPendingCredits;
	@SerializedName("available")
	Money mAvailCredits;
	@SerializedName("sellable_balance")
	Money mSellableCreditsBalance;
	
	public CreditMetadata() {
	}

	public Boolean getDoShowSellableCredits() {
		return mDoShowSellableCredits;
	}

	public Money getCreditsBalance() {
		return mCreditsBalance;
	}

	public Money getPendingCredits() {
		return mPendingCredits;
	}

	public Money getAvailCredits() {
		return mAvailCredits;
	}

	public Money getSellableCreditsBalance() {
		return mSellableCreditsBalance;
	}
}
