package com.gardetra.api.model.balancemanagement;

/**
 * Adds nothing to the shared item; it serves as the element type that PropsTransactions lists.
 */
public class PropsTransactionItem extends CashTransactionItem {
	
	public PropsTransactionItem() { }

}
