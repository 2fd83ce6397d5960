/*
 * Wraps one page of store-credit transactions: Gson fills the metadata, the results list and the
 * pagination. With no explicit constructor, the default one is used. Callers can replace the
 * pagination and append items.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.List;

public class StoreCreditTransactions {
	@SerializedName("metadata")
	StoreCreditMetadata mStoreCreditMetada;
	@SerializedName("results")
	List<StoreCreditTransactionItem> mTransactionsList;
	@SerializedName("metadata.pagination")
	Pagination mPagination;
	

	public StoreCreditMetadata getStoreCreditMetada() {
		return mStoreCreditMetada;
	}

	public Pagination getPagination() {
		return mPagination;
	}

	public List<StoreCreditTransactionItem> getTransactionsList() {
		return mTransactionsList;
	}

	public void setPagination(Pagination pagination) {
		mPagination = pagination;
	}

	/**
	 * Appends in order without removing duplicates. It needs a non-null mTransactionsList, so
	 * results must have been present.
	 */
	public void addToList(List<StoreCreditTransactionItem> items) {
		mTransactionsList.addAll(items);
	}
}
