/*
 * Carries withdrawal limits: a minimum and the available cash, both in integer cents, plus an
 * email. It can be built directly or filled by Gson from the annotated keys.
 */
package com.gardetra.api.model.balancemanagement;

import com.google.gson.annotations.SerializedName;

public class WithdrawalData {
	@SerializedName("minimum_withdrawal_cents")
	private Integer mMinWithdrawalCents;
	@SerializedName("cash_available_cents")
	private Integer mAvailCashCents;
	@SerializedName("email")
	private String mEmail;
	
	/**
	 * The int arguments are autoboxed into the Integer fields, so an object built here never holds
	 * null for either amount.
	 */
	public WithdrawalData(int minWithdrawalCents, String email, int availCashCents) {
		mMinWithdrawalCents = minWithdrawalCents;
		mEmail = email;
		mAvailCashCents = availCashCents;
	}
	
	/**
	 * For example, new WithdrawalData(500, e, 1200) prints "Min withdrawal cents: 500, email: e,
	 * avail cash cents: 1200".
	 */
	public String toString() {
		return "Min withdrawal cents: " + mMinWithdrawalCents +
			   ", email: " + mEmail + ", avail cash cents: " + mAvailCashCents;
	}

	public Integer getAvailCashCents() {
		return mAvailCashCents;
	}

	public String getEmail() {
		return mEmail;
	}

	public Integer getMinWithdrawalCents() {
		return mMinWithdrawalCents;
	}
}
