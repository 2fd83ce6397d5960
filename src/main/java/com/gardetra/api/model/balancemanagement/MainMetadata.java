/*
 * Holds three Money amounts, balance, pending and available, that Gson reads from keys of the same
 * names. Each getter returns null when its key is absent.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

public class MainMetadata {
	@SerializedName("balance")
	Money mBalance;
	@SerializedName("pending")
	Money mPending;
	@SerializedName("available")
	Money mAvailable;
	
	public MainMetadata() {
		
	}

	public Money getBalance() {
		return mBalance;
	}

	public Money getPending() {
		return mPending;
	}

	public Money getAvailable() {
		return mAvailable;
	}
}
