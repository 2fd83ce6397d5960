/*
 * Wraps one page of cash transactions: Gson fills the metadata, the results list and the
 * pagination. Callers can replace the pagination with setPagination and append more items with
 * addToList.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.List;

public class CashTransactions {
	@SerializedName("metadata")
	CashMetadata mCashMetadata;
	@SerializedName("results")
	List<CashTransactionItem> mTransactionsList;
	@SerializedName("metadata.pagination")
	Pagination mPagination;
	
	public CashTransactions() { }

	public CashMetadata getCashMetadata() {
		return mCashMetadata;
	}

	public Pagination getPagination() {
		return mPagination;
	}

	public List<CashTransactionItem> getTransactionsList() {
		return mTransactionsList;
	}

	public void setPagination(Pagination pagination) {
		mPagination = pagination;
	}

	/**
	 * Appends in order without removing duplicates. It needs a non-null mTransactionsList, so
	 * results must have been present in the parsed JSON.
	 */
	public void addToList(List<CashTransactionItem> items) {
		mTransactionsList.addAll(items);
	}
}
