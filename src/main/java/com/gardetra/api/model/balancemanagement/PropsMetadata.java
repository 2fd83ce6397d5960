/*
 * Holds four Money amounts read by Gson: balance, pending and available, as in the other metadata
 * types, plus a connected amount. Absent keys leave the getters returning null.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

public class PropsMetadata {
	@SerializedName("balance")
	Money mBalance;
	@SerializedName("pending")
	Money mPending;
	@SerializedName("available")
	Money mAvailable;
	@SerializedName("connected")
	Money mConnected;
	
	public PropsMetadata() { }

	public Money getBalance() {
		return mBalance;
	}

	public Money getPending() {
		return mPending;
	}

	public Money getAvailable() {
		return mAvailable;
	}
	
	public Money getConnected() {
		return mConnected;
	}
}
