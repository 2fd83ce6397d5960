package com.gardetra.api.model.balancemanagement;

/**
 * Adds nothing to the shared item; it serves as the element type that MainTransactions lists.
 */
public class MainTransactionItem extends CashTransactionItem {
	
	public MainTransactionItem() { }

}
