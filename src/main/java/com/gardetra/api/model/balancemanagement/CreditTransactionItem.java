/*
 * Extends the shared transaction item with two sellable amounts that Gson reads under their own
 * keys.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Money;

public class CreditTransactionItem extends CashTransactionItem {
	@SerializedName("effective_sellable_amount")
	Money mEffectiveSellableAmount;
	@SerializedName("sellable_balance")
	Money mSellableBalance;
	
	public CreditTransactionItem() { }

	/**
	 * Both overrides return the inherited fields unchanged, so they behave exactly like the parent
	 * getters.
	 */
	public Money getAmount() {
		return mAmount;
	}
	
	public Money getBalance() {
		return mBalance;
	}

	public Money getEffectiveSellableAmount() {
		return mEffectiveSellableAmount;
	}

	public Money getSellableBalance() {
		return mSellableBalance;
	}
}
