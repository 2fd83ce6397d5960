/*
 * Wraps one page of credit transactions: Gson fills the credit metadata, the results list and the
 * pagination. Callers can replace the pagination and append more items with addToList.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.List;

public class CreditTransactions {
	@SerializedName("metadata")
	CreditMetadata mCreditMetada;
	@SerializedName("results")
	List<CreditTransactionItem> mTransactionsList;
	@SerializedName("metadata.pagination")
	Pagination mPagination;
	
	public CreditTransactions() { }

	public CreditMetadata getCreditMetada() {
		return mCreditMetada;
	}

	public Pagination getPagination() {
		return mPagination;
	}

	public List<CreditTransactionItem> getTransactionsList() {
		return mTransactionsList;
	}

	public void setPagination(Pagination pagination) {
		mPagination = pagination;
	}

	/**
	 * Appends in order without removing duplicates. It throws NullPointerException if results was
	 * absent and mTransactionsList is still null.
	 */
	public void addToList(List<CreditTransactionItem> items) {
		mTransactionsList.addAll(items);
	}
}
