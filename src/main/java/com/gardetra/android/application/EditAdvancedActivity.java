/*
 * Shows a listing's advanced options as a grouped list and returns the user's choices to the
 * caller. State comes from the launch extras, or from the saved instance state after a restart.
 * Missing fee schemes fall back to the current user's profile. computeFees turns the amounts and
 * schemes into four fee fields, and createViewModel rebuilds the row list from all of this. The
 * adapter draws those rows, and a tap calls the row's selector method by name. Each selector edits
 * one field, recomputes the fees where amounts change, and rebuilds the model, until
 * saveAdvancedOptions packs the result and finishes.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GinData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.StartBidData;
import com.gardetra.api.model.UserProfileData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A listing's advanced options, opened by ListActivity with request code 112: auto relist, the
 * number of days and, for auctions, the start bid and the Get It Now price with the fees they
 * cost. Save returns RESULT_OK with "autoRelist" and "numberOfDays", and for auctions also
 * "startBid", "gin" and the four fees as BigInteger; back returns nothing.
 */
public class EditAdvancedActivity extends GardetraBaseActivity {

	/**
	 * Used as the prefix of the labels passed to the inflation helpers, so a failing inflation can
	 * be told apart by call site.
	 */
	private static final String TAG = "EditAdvancedActivity";

	/**
	 * Closing fees in XNK-style currencies are rounded down to whole units of this many fractional
	 * units, as ListActivity rounds the fixed-price fee; credits are whole numbers already.
	 */
	static final BigInteger FEE_ROUNDING_UNIT = new BigInteger("1000000000000000000");

	/**
	 * The adapter uses each constant's ordinal as the list view type, so adding, removing or
	 * reordering constants changes the view type numbers used for recycling.
	 */
	public enum TableCellViewType {
		VIEW_TYPE_SECTION_TITLE,
		VIEW_TYPE_CHECK,
		VIEW_TYPE_OPTION,
		VIEW_TYPE_INFO,
		VIEW_TYPE_SAVE
	};

	/**
	 * Model keys: "title", "text" (the option's value), "list" (grouped background), "enabled"
	 * ("true"/"false", check rows) and "selector" (a public no-argument method run on a tap of an
	 * option or check row).
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};

	/**
	 * Replaced as a whole by createViewModel rather than edited in place. The adapter reads it on
	 * every call, so it must stay non-null once the adapter is attached.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;
	EditAdvancedAdapter adapter;
	GardetraListView list;

	int auctionId;
	boolean isEditing;
	boolean isAutoRelist;
	boolean isAuction;
	boolean bidAvailable;
	boolean ginAvailable;
	int numberOfDays;
	/**
	 * Amounts are in the fractional units of the scheme's currency. A zero gin means Get It Now is
	 * off.
	 */
	BigInteger startBid = BigInteger.ZERO;
	BigInteger gin = BigInteger.ZERO;
	StartBidData startBidData;
	GinData ginData;

	/**
	 * All four fees are derived values, overwritten by computeFees each time an amount or
	 * availability changes.
	 */
	BigInteger bidStartingFee = BigInteger.ZERO;
	BigInteger bidClosingFee = BigInteger.ZERO;
	BigInteger ginStartingFee = BigInteger.ZERO;
	BigInteger ginClosingFee = BigInteger.ZERO;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the base layout there is no list to show, so the activity closes at once instead
		// of running on with a null view.
		View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
		if (v == null) {
			finish();
			return;
		}
		drawer.addView(v, 0);

		// A restart takes its state from the saved bundle, whose keys differ from the launch
		// extras (for example "isEditing" against "editing"). The two sets of keys must not be
		// mixed.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				auctionId = extras.getInt("auctionId");
				isEditing = extras.getBoolean("editing", false);
				isAutoRelist = extras.getBoolean("autoRelist", false);
				isAuction = extras.getBoolean("isAuction", false);
				bidAvailable = extras.getBoolean("bidAvailable", false);
				ginAvailable = extras.getBoolean("ginAvailable", false);
				numberOfDays = extras.getInt("numberOfDays", 0);
				BigInteger extraStartBid = (BigInteger) extras.getSerializable("startBid");
				BigInteger extraGin = (BigInteger) extras.getSerializable("gin");
				// A missing amount becomes zero, so later compareTo calls never see null.
				startBid = extraStartBid != null ? extraStartBid : BigInteger.ZERO;
				gin = extraGin != null ? extraGin : BigInteger.ZERO;
				startBidData = extras.getParcelable("startBidData");
				ginData = extras.getParcelable("ginData");
			}
		}

		// ListActivity sends schemes only for a relisted auction; a new listing's are the user's
		// listing permissions, where ListActivity also reads its start bid.
		UserProfileData profile = GardetraUserManager.getInstance().getCurrentUserProfile();
		// This fallback runs after restore too, so a restored activity with no schemes still picks
		// them up from the profile.
		if (startBidData == null && profile != null)
			startBidData = profile.startBid;
		if (ginData == null && profile != null)
			ginData = profile.gin;
		// Without the fee schemes there is nothing to price, so those options are not offered.
		if (startBidData == null)
			bidAvailable = false;
		// Clearing availability here is what makes the later startBidData and ginData dereferences
		// in createViewModel, editStartBid and editGin reachable only with non-null schemes.
		if (ginData == null)
			ginAvailable = false;
		// Fees are computed before the first model build in onResume, so the fee summary shows
		// from the start.
		computeFees();

		tableviewModel = new ArrayList<TableCellViewItem>();
		adapter = new EditAdvancedAdapter(this);
		list = (GardetraListView) findViewById(R.id.list);
		View footer = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		// Added with selectable false, so the padding footer takes no taps.
		if (footer != null)
			list.addFooterView(footer, null, false);
		list.setAdapter(adapter);
		// A transparent selector hides the list's own press highlight; taps are handled by
		// listeners that the adapter sets on each row.
		list.setSelector(R.color.transparent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones restoreInstanceState reads, one for one.
		outState.putInt("auctionId", auctionId);
		outState.putBoolean("isEditing", isEditing);
		outState.putBoolean("isAutoRelist", isAutoRelist);
		outState.putBoolean("isAuction", isAuction);
		outState.putBoolean("bidAvailable", bidAvailable);
		outState.putBoolean("ginAvailable", ginAvailable);
		outState.putInt("numberOfDays", numberOfDays);
		outState.putSerializable("startBid", startBid);
		outState.putSerializable("gin", gin);
		outState.putParcelable("startBidData", startBidData);
		outState.putParcelable("ginData", ginData);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		auctionId = savedInstanceState.getInt("auctionId");
		isEditing = savedInstanceState.getBoolean("isEditing");
		isAutoRelist = savedInstanceState.getBoolean("isAutoRelist");
		isAuction = savedInstanceState.getBoolean("isAuction");
		bidAvailable = savedInstanceState.getBoolean("bidAvailable");
		ginAvailable = savedInstanceState.getBoolean("ginAvailable");
		numberOfDays = savedInstanceState.getInt("numberOfDays");
		// Read back without a null fallback, unlike the launch path; onSaveInstanceState always
		// writes both amounts.
		startBid = (BigInteger) savedInstanceState.getSerializable("startBid");
		gin = (BigInteger) savedInstanceState.getSerializable("gin");
		startBidData = savedInstanceState.getParcelable("startBidData");
		ginData = savedInstanceState.getParcelable("ginData");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The model is first built here rather than in onCreate, and it is rebuilt on every
		// resume, so the rows always reflect the current fields.
		createViewModel();
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter means the list no longer holds the adapter, which keeps a
		// reference to this activity.
		if (list != null)
			list.setAdapter(null);
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------
	// View model

	public void createViewModel() {
		ArrayList<TableCellViewItem> mod = new ArrayList<TableCellViewItem>();

		mod.add(buildItem(TableCellViewType.VIEW_TYPE_SECTION_TITLE, "Advanced Options", null, null, null));

		// The start bid and Get It Now rows exist only for auctions whose scheme is present. The
		// "list" value of each row is chosen to match: "# of days" is "middle" when an amount row
		// follows it and "bottom" otherwise, so the group always ends with a bottom row.
		boolean hasStartBid = isAuction && bidAvailable;
		boolean hasGin = isAuction && ginAvailable;

		TableCellViewItem relist = buildItem(TableCellViewType.VIEW_TYPE_CHECK, "Auto relist", null, "toggleAutoRelist", "top");
		relist.model.put("enabled", isAutoRelist ? "true" : "false");
		mod.add(relist);

		mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "# of days", numberOfDays + (numberOfDays == 1 ? " day" : " days"),
				"selectNumberOfDays", (hasStartBid || hasGin) ? "middle" : "bottom"));

		if (hasStartBid) {
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Start bid", formatAmount(startBid, startBidData.minAmount),
					"editStartBid", hasGin ? "middle" : "bottom"));
		}
		if (hasGin) {
			// compareTo(...) == 1 means strictly positive. For example, gin 0 shows "Off", and any
			// positive gin is formatted in the scheme's currency.
			String ginText = gin.compareTo(BigInteger.ZERO) == 1 ? formatAmount(gin, ginData.minAmount) : "Off";
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_OPTION, "Get It Now", ginText, "editGin", "bottom"));
		}

		String fees = getFeesText();
		// The info row is left out when no fee is positive, since getFeesText then returns an
		// empty string.
		if (fees.length() > 0)
			mod.add(buildItem(TableCellViewType.VIEW_TYPE_INFO, null, fees, null, null));

		mod.add(buildItem(TableCellViewType.VIEW_TYPE_SAVE, "Save", null, "saveAdvancedOptions", null));

		tableviewModel = mod;
		// The adapter is null only while onCreate is still running, before it is built.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	TableCellViewItem buildItem(TableCellViewType type, String title, String text, String selector, String list) {
		TableCellViewItem item = new TableCellViewItem();
		item.type = type;
		item.model = new HashMap<String, String>();
		if (title != null)
			item.model.put("title", title);
		if (text != null)
			item.model.put("text", text);
		if (selector != null)
			item.model.put("selector", selector);
		// "list" is always present, as an empty string when no grouping is given, so
		// setGroupedBackground never receives null from a model built here.
		item.model.put("list", list == null ? "" : list);
		return item;
	}

	String formatAmount(BigInteger amount, Money unit) {
		// Only the currency is taken from unit; the amount itself is what gets formatted.
		return GardetraUtils.moneyToNumberWithCurrencyString(new Money(amount, unit.getCurrency()));
	}

	/**
	 * The fee summary, in the words ListActivity uses for the same fees.
	 */
	String getFeesText() {
		StringBuilder fees = new StringBuilder();
		// The currency of the start bid scheme takes precedence over the Get It Now scheme's. With
		// neither scheme there is no currency, and the summary is empty.
		String currency = startBidData != null ? startBidData.minAmount.getCurrency() : (ginData != null ? ginData.minAmount.getCurrency() : null);
		if (currency == null)
			return "";
		// Each heading appears only when at least one of its fees is positive. For example, a
		// starting fee only on the start bid gives "Listing fees:" followed by "\nStart Bid: …",
		// with no Get It Now line.
		if (bidStartingFee.compareTo(BigInteger.ZERO) == 1 || ginStartingFee.compareTo(BigInteger.ZERO) == 1) {
			fees.append("Listing fees:");
			if (bidStartingFee.compareTo(BigInteger.ZERO) == 1)
				fees.append("\nStart Bid: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(bidStartingFee, currency)));
			if (ginStartingFee.compareTo(BigInteger.ZERO) == 1)
				fees.append("\nGet It Now: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(ginStartingFee, currency)));
		}
		if (bidClosingFee.compareTo(BigInteger.ZERO) == 1 || ginClosingFee.compareTo(BigInteger.ZERO) == 1) {
			// A newline separates the two sections only when the first one was written.
			if (fees.length() > 0)
				fees.append("\n");
			fees.append("Transaction fees:");
			if (bidClosingFee.compareTo(BigInteger.ZERO) == 1)
				fees.append("\nStart Bid, if it ends w/ high bid: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(bidClosingFee, currency)));
			if (ginClosingFee.compareTo(BigInteger.ZERO) == 1)
				fees.append("\nGet It Now, if it ends w/ GIN: " + GardetraUtils.moneyToNumberWithCurrencyString(new Money(ginClosingFee, currency)));
		}
		return fees.toString();
	}

	// ---------------------------------------------------------------------------
	// Fees

	/**
	 * Same rule as ListActivity.setFplFees: at or above the scheme's charge threshold the starting
	 * fee is the scheme fee less any fee already paid on this listing, and the closing fee is rate
	 * percent of the amount rounded down to a whole unit; below it both are zero. A Get It Now of
	 * zero is off and costs nothing.
	 */
	void computeFees() {
		// Everything is reset first, so an option that was switched off or fell below its
		// threshold leaves no stale fee behind.
		bidStartingFee = BigInteger.ZERO;
		bidClosingFee = BigInteger.ZERO;
		ginStartingFee = BigInteger.ZERO;
		ginClosingFee = BigInteger.ZERO;

		// The start bid is charged even at zero when the threshold is zero or below. Get It Now
		// additionally needs a positive price, because zero means off.
		if (isAuction && bidAvailable && startBidData != null && isChargeable(startBid, startBidData.chargeThreshold)) {
			bidStartingFee = startingFee(startBidData.fee, startBidData.feePaid);
			bidClosingFee = closingFee(startBid, startBidData.rate, startBidData.minAmount);
		}
		if (isAuction && ginAvailable && ginData != null && gin.compareTo(BigInteger.ZERO) == 1
				&& isChargeable(gin, ginData.chargeThreshold)) {
			ginStartingFee = startingFee(ginData.fee, ginData.feePaid);
			ginClosingFee = closingFee(gin, ginData.rate, ginData.minAmount);
		}
	}

	boolean isChargeable(BigInteger amount, Money chargeThreshold) {
		// A missing threshold means no charge. The comparison is inclusive: an amount of 500
		// against a threshold of 500 is chargeable.
		return chargeThreshold != null && amount.compareTo(chargeThreshold.getFractional()) >= 0;
	}

	BigInteger startingFee(Money fee, Money feePaid) {
		if (fee == null)
			return BigInteger.ZERO;
		BigInteger result = fee.getFractional();
		if (feePaid != null)
			result = result.subtract(feePaid.getFractional());
		// The result is clamped at zero. For example, fee 100 and paid 30 give 70, while fee 100
		// and paid 150 give 0 rather than minus 50.
		return result.compareTo(BigInteger.ZERO) == 1 ? result : BigInteger.ZERO;
	}

	BigInteger closingFee(BigInteger amount, int rate, Money unit) {
		// The rate is a percentage, and toBigInteger truncates any fraction. For example, 2500
		// credits at rate 5 gives 2500 × 0.05 = 125.
		BigInteger fee = new BigDecimal(amount).multiply(BigDecimal.valueOf(0.01 * rate)).toBigInteger();
		if (unit != null && unit.isCredits())
			return fee;
		// Integer division then multiplication rounds down to a whole multiple of
		// FEE_ROUNDING_UNIT. For example, 3×10^18 at rate 5 gives 1.5×10^18, which becomes
		// 1×10^18.
		return fee.divide(FEE_ROUNDING_UNIT).multiply(FEE_ROUNDING_UNIT);
	}

	/**
	 * Parses an amount typed by the user: credits are whole numbers, other currencies go through
	 * the XNK parser, as ListActivity reads its prices. Returns null for text that does not parse.
	 */
	BigInteger parseAmount(String text, Money unit) {
		// Thousands separators are dropped first, so "1,250" parses as 1250. Blank input is read
		// as zero, which callers treat as either below the minimum or "off".
		String value = text.replace(",", "").trim();
		if (value.length() == 0)
			return BigInteger.ZERO;
		try {
			if (unit.isCredits())
				return new BigInteger(value);
			return GardetraUtils.bigIntegerFromXNKString(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when the amount lies within the scheme's bounds; a bound of zero means no bound.
	 */
	boolean isWithinBounds(BigInteger amount, Money minAmount, Money maxAmount) {
		// Each bound applies only when it is positive. For example, min 10 and max 0 reject 5 but
		// accept 1000.
		if (minAmount != null && minAmount.getFractional().compareTo(BigInteger.ZERO) == 1
				&& amount.compareTo(minAmount.getFractional()) < 0)
			return false;
		if (maxAmount != null && maxAmount.getFractional().compareTo(BigInteger.ZERO) == 1
				&& amount.compareTo(maxAmount.getFractional()) > 0)
			return false;
		return true;
	}

	String getBoundsText(String name, Money minAmount, Money maxAmount) {
		// With a positive maximum the text gives a range, where only the upper end carries the
		// currency; otherwise it states the minimum alone.
		if (maxAmount != null && maxAmount.getFractional().compareTo(BigInteger.ZERO) == 1)
			return name + " must be " + GardetraUtils.moneyToNumberString(minAmount) + "-" + GardetraUtils.moneyToNumberWithCurrencyString(maxAmount);
		return name + " must be at least " + GardetraUtils.moneyToNumberWithCurrencyString(minAmount);
	}

	// ---------------------------------------------------------------------------
	// Row actions (selectors)

	public void toggleAutoRelist() {
		isAutoRelist = !isAutoRelist;
		// Only the check state changes; fees do not depend on relisting, so they are not
		// recomputed.
		createViewModel();
	}

	/**
	 * The durations offered run from the user's minimum to maximum listing duration.
	 */
	public void selectNumberOfDays() {
		UserProfileData profile = GardetraUserManager.getInstance().getCurrentUserProfile();
		// Without a profile, or with a non-positive minimum, the range starts at 1. An unusable
		// maximum falls back to at least the current value, so count is always 1 or more.
		int minDays = profile != null && profile.minListingDuration > 0 ? profile.minListingDuration : 1;
		int maxDays = profile != null && profile.maxListingDuration >= minDays ? profile.maxListingDuration : Math.max(minDays, numberOfDays);

		final int count = maxDays - minDays + 1;
		final String[] choices = new String[count];
		int checked = -1;
		// For example, min 3 and max 10 give eight choices, "3 days" through "10 days". A current
		// value of 7 checks index 4. When the current value lies outside the range, checked stays
		// -1 and nothing is preselected.
		for (int i = 0; i < count; i++) {
			int days = minDays + i;
			choices[i] = days + (days == 1 ? " day" : " days");
			if (days == numberOfDays)
				checked = i;
		}
		final int firstDay = minDays;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("# of days");
		builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index maps back by offset: with firstDay 3, choice 2 gives 5 days.
				numberOfDays = firstDay + which;
				dialog.dismiss();
				createViewModel();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	public void editStartBid() {
		// startBidData is non-null here because this row is built only when bidAvailable is true.
		// Empty input is never allowed, since zero would fail any positive minimum.
		showAmountDialog("Start bid", startBid, startBidData.minAmount, false, new AmountListener() {
			@Override
			public void onAmount(BigInteger amount) {
				if (!isWithinBounds(amount, startBidData.minAmount, startBidData.maxAmount)) {
					GardetraUtils.showErrorMessage(EditAdvancedActivity.this, getBoundsText("Start bid", startBidData.minAmount, startBidData.maxAmount));
					return;
				}
				// The start bid must stay below an active Get It Now price. A rejected amount
				// leaves startBid and the fees unchanged.
				if (ginAvailable && gin.compareTo(BigInteger.ZERO) == 1 && amount.compareTo(gin) >= 0) {
					GardetraUtils.showErrorMessage(EditAdvancedActivity.this, "Get It Now must be higher than the start bid.");
					return;
				}
				startBid = amount;
				computeFees();
				createViewModel();
			}
		});
	}

	/**
	 * An empty or zero Get It Now price turns the option off.
	 */
	public void editGin() {
		// Empty input is allowed and parses to zero, which skips all checks below and turns the
		// option off.
		showAmountDialog("Get It Now", gin, ginData.minAmount, true, new AmountListener() {
			@Override
			public void onAmount(BigInteger amount) {
				if (amount.compareTo(BigInteger.ZERO) == 1) {
					if (!isWithinBounds(amount, ginData.minAmount, ginData.maxAmount)) {
						GardetraUtils.showErrorMessage(EditAdvancedActivity.this, getBoundsText("Get It Now", ginData.minAmount, ginData.maxAmount));
						return;
					}
					// A buy-now price at or below the start bid could never be the better offer.
					if (bidAvailable && amount.compareTo(startBid) <= 0) {
						GardetraUtils.showErrorMessage(EditAdvancedActivity.this, "Get It Now must be higher than the start bid.");
						return;
					}
				}
				// Rows and fees are refreshed only after an accepted amount, so the summary never
				// shows fees for a rejected price.
				gin = amount;
				computeFees();
				createViewModel();
			}
		});
	}

	/**
	 * Called only with a parsed, non-null amount; the bounds and ordering rules are left to each
	 * caller.
	 */
	interface AmountListener {
		void onAmount(BigInteger amount);
	}

	/**
	 * The dialog is single-use: a parse error shows a message and the standard positive button
	 * still dismisses it, so the user reopens the row to try again.
	 */
	void showAmountDialog(String title, BigInteger current, final Money unit, boolean allowEmpty, final AmountListener listener) {
		try {
			View layout = inflateSafely("DialogEditAmount", R.layout.dialog_edit, null);
			final EditText input = (EditText) layout.findViewById(R.id.et_input);
			// Credits take digits only; other currencies also accept a decimal point.
			input.setInputType(unit.isCredits() ? InputType.TYPE_CLASS_NUMBER
					: InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Only a positive current value is prefilled, with separators stripped so that it
			// re-parses unchanged.
			if (current != null && current.compareTo(BigInteger.ZERO) == 1)
				input.setText(GardetraUtils.moneyToNumberString(new Money(current, unit.getCurrency())).replace(",", ""));
			input.setHint(allowEmpty ? "Leave empty for none" : GardetraUtils.moneyToNumberWithCurrencyString(unit));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setView(layout);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The keyboard is hidden before parsing, so any error message that follows is
					// not covered by it.
					hideKeyboard(input);
					BigInteger amount = parseAmount(input.getText().toString(), unit);
					if (amount == null) {
						GardetraUtils.showErrorMessage(EditAdvancedActivity.this, "Please enter a valid amount.");
						return;
					}
					listener.onAmount(amount);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), null);
			final AlertDialog dialog = builder.create();
			// Forces the soft keyboard open when the field gains focus; the listener is set after
			// create so that it can reach the dialog's window.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the options back to ListActivity. The fees and amounts are sent only for auctions,
	 * which is when ListActivity reads them.
	 */
	public void saveAdvancedOptions() {
		Intent result = new Intent();
		result.putExtra("autoRelist", isAutoRelist);
		result.putExtra("numberOfDays", numberOfDays);
		if (isAuction) {
			// Fees are recomputed from the current amounts just before sending, so the returned
			// fees always match the returned startBid and gin.
			computeFees();
			result.putExtra("startBid", startBid);
			result.putExtra("gin", gin);
			result.putExtra("bidStartingFee", bidStartingFee);
			result.putExtra("bidClosingFee", bidClosingFee);
			result.putExtra("ginStartingFee", ginStartingFee);
			result.putExtra("ginClosingFee", ginClosingFee);
		}
		// RESULT_OK is set only here; leaving by any other way sends no options back.
		setActivityResult(RESULT_OK, result);
		finish();
	}

	// ---------------------------------------------------------------------------

	/**
	 * Renders the options list; taps on option and check rows run the row's "selector".
	 */
	static class EditAdvancedAdapter extends GardetraBaseAdapter {

		final EditAdvancedActivity activity;

		EditAdvancedAdapter(EditAdvancedActivity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the model, such as the footer's, return null rather than throwing.
			return position < getCount() ? activity.tableviewModel.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the enum's size, so every ordinal from getItemViewType is a valid type for
			// the list's recycler.
			return TableCellViewType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			// Positions outside the model get an empty footer view, or their recycled view
			// unchanged.
			if (viewType < 0 || viewType >= TableCellViewType.values().length) {
				if (convertView == null)
					return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
				return convertView;
			}
			final TableCellViewItem item = (TableCellViewItem) getItem(position);
			Resources res = activity.getResources();

			switch (TableCellViewType.values()[viewType]) {
			case VIEW_TYPE_SECTION_TITLE: {
				// Styling is applied only to freshly inflated views. Recycled views of the same
				// type were already styled, so only the text is updated.
				if (convertView == null) {
					convertView = inflateWithRetry(activity, TAG + ".getViewTitle", R.layout.grouped_cell_text, null);
					TextView title = (TextView) convertView.findViewById(R.id.cell_text);
					title.setTextColor(res.getColor(R.color.darkgray));
					title.setTypeface(null, Typeface.BOLD);
					title.setTextSize(18);
					convertView.setBackgroundResource(0);
					convertView.findViewById(R.id.content_view).setBackgroundResource(0);
					convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
							res.getDimensionPixelSize(R.dimen.list_section_margin_top),
							res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
				}
				((TextView) convertView.findViewById(R.id.cell_text)).setText(item.model.get("title"));
				return convertView;
			}
			case VIEW_TYPE_CHECK: {
				if (convertView == null)
					convertView = inflateWithRetry(activity, TAG + ".getViewCheck", R.layout.settings_share_cell, null);
				((TextView) convertView.findViewById(R.id.cell_title)).setText(item.model.get("title"));
				convertView.findViewById(R.id.cell_subtitle).setVisibility(View.GONE);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
				// Only the exact string "true" checks the box, so a missing "enabled" shows it
				// unchecked.
				checkBox.setChecked("true".equals(item.model.get("enabled")));
				// The tap is bound to the checkbox itself, so it toggles through toggleAutoRelist,
				// and the rebuilt model then sets the check state.
				setSelectorClick(checkBox, activity, item.model.get("selector"));
				setGroupedBackground(convertView, (RelativeLayout) convertView.findViewById(R.id.content_view), item.model.get("list"));
				return convertView;
			}
			case VIEW_TYPE_OPTION: {
				if (convertView == null) {
					// The title colour is set once at inflation, but the value text colour is
					// reset on every bind.
					convertView = inflateWithRetry(activity, TAG + ".getViewOption", R.layout.grouped_cell_text_text, null);
					((TextView) convertView.findViewById(R.id.cell_title)).setTextColor(res.getColor(R.color.teal_blue));
				}
				((TextView) convertView.findViewById(R.id.cell_title)).setText(item.model.get("title"));
				TextView text = (TextView) convertView.findViewById(R.id.cell_text);
				text.setText(item.model.get("text"));
				text.setTextColor(res.getColor(R.color.darkgray));
				RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content_view);
				// The click target is the content area rather than the whole row, and
				// setGroupedBackground shapes that area from the row's list position.
				setSelectorClick(content, activity, item.model.get("selector"));
				setGroupedBackground(convertView, content, item.model.get("list"));
				return convertView;
			}
			case VIEW_TYPE_INFO: {
				if (convertView == null) {
					convertView = inflateWithRetry(activity, TAG + ".getViewInfo", R.layout.grouped_cell_text, null);
					((TextView) convertView.findViewById(R.id.cell_text)).setTextColor(res.getColor(R.color.darkgray));
					convertView.findViewById(R.id.content_view).setBackgroundResource(0);
					// Info rows drop the grouped background and top padding, so the fee text sits
					// directly under the options group.
					convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0,
							res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
				}
				((TextView) convertView.findViewById(R.id.cell_text)).setText(item.model.get("text"));
				return convertView;
			}
			case VIEW_TYPE_SAVE: {
				if (convertView == null)
					convertView = inflateWithRetry(activity, TAG + ".getViewSave", R.layout.generic_cell_button, null);
				Button btn = (Button) convertView.findViewById(R.id.cell_button);
				// The button background and selector are set on every bind, so a recycled save
				// button always runs the current row's selector.
				btn.setBackgroundResource(R.drawable.action_button);
				btn.setText(item.model.get("title"));
				setSelectorClick(btn, activity, item.model.get("selector"));
				return convertView;
			}
			default:
				break;
			}
			// Reached only for a type with no case above; it falls back like an unknown position.
			if (convertView == null)
				return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
			return convertView;
		}
	}
}
