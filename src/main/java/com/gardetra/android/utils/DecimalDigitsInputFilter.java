package com.gardetra.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits how many digits may follow the decimal point. With 0 (the fixed-price field in
 * ListActivity) no decimal point is accepted, so the field takes whole numbers only; with 2,
 * "12.34" is accepted and a further digit is refused. Digits before the point, and any other
 * characters, are left to the field's input type.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final int digitsAfterPoint;

	public DecimalDigitsInputFilter(int digitsAfterPoint) {
		this.digitsAfterPoint = digitsAfterPoint;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Check the text as it would read after the change, so pasted and typed text are treated
		// alike.
		StringBuilder result = new StringBuilder(dest.length() - (dend - dstart) + (end - start));
		result.append(dest, 0, dstart);
		result.append(source, start, end);
		result.append(dest, dend, dest.length());

		int point = result.indexOf(".");
		// Without a decimal point there is nothing to limit here.
		if (point < 0) {
			return null;
		}
		if (digitsAfterPoint <= 0 || result.indexOf(".", point + 1) >= 0) {
			// No decimals allowed, or a second decimal point: refuse the change.
			return "";
		}
		int digits = 0;
		// Only digits after the point are counted. With 2 allowed, "12.345" has 3 and the change
		// is refused.
		for (int i = point + 1; i < result.length(); i++) {
			if (Character.isDigit(result.charAt(i))) {
				digits++;
			}
		}
		// null keeps the change as it is; "" refuses it and leaves the field unchanged.
		return digits > digitsAfterPoint ? "" : null;
	}
}
