/*
 * Holds a cash summary that Gson fills from JSON: the available and pending-withdrawal amounts as
 * Money, plus a count of open sell orders.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

public class CashMetadata {
	@SerializedName("available")
	Money mAvailable;
	@SerializedName("pending_withdrawal")
	Money mPendingWithdrawal;
	/**
	 * This is a boxed Integer, so an absent key leaves it null rather than zero; check it before
	 * unboxing.
	 */
	@SerializedName("open_sell_orders_count")
	Integer mOpenSellOrdersCount;
	
	public CashMetadata() {
	}

	public Money getAvailable() {
		return mAvailable;
	}

	public Money getPendingWithdrawal() {
		return mPendingWithdrawal;
	}

	public Integer getOpenSellOrdersCount() {
		return mOpenSellOrdersCount;
	}
}
