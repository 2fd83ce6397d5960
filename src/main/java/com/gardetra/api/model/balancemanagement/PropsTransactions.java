/*
 * Wraps one page of props transactions: Gson fills the metadata, the results list and the
 * pagination. Callers can replace the pagination and append more items with addToList.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.List;

public class PropsTransactions {
	@SerializedName("metadata")
	PropsMetadata mPropsMetadata;
	@SerializedName("results")
	List<PropsTransactionItem> mTransactionsList;
	@SerializedName("metadata.pagination")
	Pagination mPagination;
	
	public PropsTransactions() {
	}

	public PropsMetadata getPropsMetadata() {
		return mPropsMetadata;
	}

	public Pagination getPagination() {
		return mPagination;
	}

	public List<PropsTransactionItem> getTransactionsList() {
		return mTransactionsList;
	}

	public void setPagination(Pagination pagination) {
		mPagination = pagination;
	}

	/**
	 * Appends in order without removing duplicates. It throws NullPointerException if results was
	 * absent and mTransactionsList is still null.
	 */
	public void addToList(List<PropsTransactionItem> items) {
		mTransactionsList.addAll(items);
	}

}
