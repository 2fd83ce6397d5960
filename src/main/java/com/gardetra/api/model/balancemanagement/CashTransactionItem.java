/*
 * Describes one balance transaction parsed by Gson: amount, running balance, text fields, id,
 * links and a finalized timestamp string. The Credit, Main, Props and StoreCredit item types
 * extend it and share these protected fields.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.model.Money;

import java.util.Date;
import java.util.List;

public class CashTransactionItem {
	@SerializedName("amount")
	protected Money mAmount;
	@SerializedName("balance")
	protected Money mBalance;
	@SerializedName("description")
	protected String mDescription;
	@SerializedName("finalized_at")
	protected String mFinalizedTime;
	@SerializedName("id")
	protected Integer mId;
	@SerializedName("title")
	protected String mTitle;
	@SerializedName("uris")
	protected List<String> mUris;
	protected Date mDate;
	
	public CashTransactionItem() { }

	public Money getAmount() {
		return mAmount;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getFinalizedTime() {
		return mFinalizedTime;
	}

	public Integer getId() {
		return mId;
	}
	
	/**
	 * Depends only on whether the timestamp is present: a null finalized_at means not finalized,
	 * and any non-null string counts as finalized.
	 */
	public Boolean isFinalized() {
		return mFinalizedTime != null;
	}

	public String getTitle() {
		return mTitle;
	}

	public List<String> getUris() {
		return mUris;
	}

	public Money getBalance() {
		return mBalance;
	}

	/**
	 * Parses the timestamp on the first call and caches the result in mDate. If parsing yields
	 * null, the parse runs again on every later call.
	 */
	public Date getDate() {
		if (mDate == null) {
			mDate = GardetraJSONParser.getDate(mFinalizedTime);
		}
		
		return mDate;
	}
}
