/*
 * Wraps one page of main-balance transactions: Gson fills the metadata, the results list and the
 * pagination. Callers can replace the pagination and append more items with addToList.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.List;

public class MainTransactions {
	@SerializedName("metadata")
	MainMetadata mMainMetada;
	@SerializedName("results")
	List<MainTransactionItem> mTransactionsList;
	@SerializedName("metadata.pagination")
	Pagination mPagination;
	
	public MainTransactions() { }

	public MainMetadata getMainMetadata() {
		return mMainMetada;
	}

	public Pagination getPagination() {
		return mPagination;
	}

	public List<MainTransactionItem> getTransactionsList() {
		return mTransactionsList;
	}

	public void setPagination(Pagination pagination) {
		mPagination = pagination;
	}

	/**
	 * Appends in order without removing duplicates. It needs a non-null mTransactionsList, so
	 * results must have been present in the parsed JSON.
	 */
	public void addToList(List<MainTransactionItem> items) {
		mTransactionsList.addAll(items);
	}

}
