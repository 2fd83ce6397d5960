/*
 * newInstance stores the cost, the current amount and the minimum in cents, and onCreate reads
 * them back. onCreateView shows the allowed range and puts the current amount in the edit field
 * for change. On Apply, the text is parsed back to cents and checked against that range, and only
 * an amount inside it reaches PayActivity.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PayActivity;
import com.gardetra.android.utils.GardetraUtils;

/**
 * Lets the user choose how much of the cash balance goes toward a payment, between the minimum
 * and the cost (all in cents), and hands the amount to PayActivity.handleAppliedCashAdjustment.
 */
public class CashAdjustmentFragment extends Fragment {

	public static final String TAG = CashAdjustmentFragment.class.getSimpleName();

	public static final String KEY_COST_CENTS_BUNDLE = "KEY_COST_CENTS_BUNDLE";
	public static final String KEY_CURRENT_CASH_ADJUSTMENT_BUNDLE = "KEY_CURRENT_CASH_ADJUSTMENT_BUNDLE";
	public static final String KEY_MINIMUM_CASH_ADJUSTMENT_BUNDLE = "KEY_MINIMUM_CASH_ADJUSTMENT_BUNDLE";

	/**
	 * All three amounts are whole cents, for example 1250 for 12.50.
	 */
	private int mCostCents;
	private int mCurrentCashAdjustment;
	private int mMinimumCashAdjustment;

	private TextView mDescriptionTv;
	private EditText mAmountEdit;
	private Button mApplyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The arguments must have been set, as newInstance does.
		mCostCents = args.getInt(KEY_COST_CENTS_BUNDLE);
		mCurrentCashAdjustment = args.getInt(KEY_CURRENT_CASH_ADJUSTMENT_BUNDLE);
		mMinimumCashAdjustment = args.getInt(KEY_MINIMUM_CASH_ADJUSTMENT_BUNDLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cash_adjustment, container, false);

		mDescriptionTv = (TextView) root.findViewById(R.id.input_description_text);
		mAmountEdit = (EditText) root.findViewById(R.id.input_edit);
		mApplyButton = (Button) root.findViewById(R.id.button_save);

		String currency = GardetraUtils.getCurrency();
		// The range label shows the minimum and then the cost, each with the currency prefix.
		mDescriptionTv.setText(getString(R.string.credit_selling_balance) + ": "
				+ currency + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mMinimumCashAdjustment) + " - "
				+ currency + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mCostCents));
		// The amount is edited in dollars and cents, e.g. "12.50" for 1250.
		mAmountEdit.setText(GardetraUtils.floatToCents(mCurrentCashAdjustment));

		mApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyAmount();
			}
		});
		return root;
	}

	private void applyAmount() {
		// Commas and the currency text are removed first, so an entry like 1,250.00 reaches the
		// parser as 1250.00.
		String text = mAmountEdit.getText().toString().replace(",", "").replace(GardetraUtils.getCurrency(), "").trim();
		int amountCents;
		try {
			// An empty field counts as 0 cents, which passes only when the minimum is 0 or less.
			amountCents = text.isEmpty() ? 0 : GardetraUtils.getCashCentsFromString(text);
		} catch (NumberFormatException e) {
			// Unparsable text becomes -1, which is below any non-negative minimum and is rejected.
			amountCents = -1;
		}

		// Outside the allowed range nothing is applied and the user can correct the amount.
		if (amountCents < mMinimumCashAdjustment || amountCents > mCostCents) {
			// Both bounds are inclusive. With a minimum of 500 and a cost of 2500, the values 500
			// and 2500 are accepted, while 499 or 2501 end up here.
			GardetraUtils.showErrorMessage(getActivity(), getString(R.string.insufficient_amount));
			return;
		}

		// The host must be a PayActivity. Nothing is sent if it is gone or finishing.
		PayActivity activity = (PayActivity) getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.handleAppliedCashAdjustment(amountCents);
		}
	}

	/**
	 * Arguments are in cents and are stored unchanged for onCreate.
	 */
	public static CashAdjustmentFragment newInstance(int costCents, int currentCashAdjustment, int minimumCashAdjustment) {
		CashAdjustmentFragment fragment = new CashAdjustmentFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_COST_CENTS_BUNDLE, costCents);
		args.putInt(KEY_CURRENT_CASH_ADJUSTMENT_BUNDLE, currentCashAdjustment);
		args.putInt(KEY_MINIMUM_CASH_ADJUSTMENT_BUNDLE, minimumCashAdjustment);
		fragment.setArguments(args);
		return fragment;
	}
}
