package com.gardetra.api.model.balancemanagement;

/**
 * Adds nothing to the shared item; it serves as the element type that StoreCreditTransactions
 * lists.
 */
public class StoreCreditTransactionItem extends CashTransactionItem {
	
	public StoreCreditTransactionItem() { }
}
