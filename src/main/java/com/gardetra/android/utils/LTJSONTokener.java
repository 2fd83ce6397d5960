package com.gardetra.android.utils;

import java.math.BigInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Tokener for API response bodies (GardetraRestClient.LTJsonHttpResponseHandler.parseResponse).
 * The caller has already trimmed the body and checked that it starts with '{' or '['; the
 * platform tokener skips a leading byte order mark and reads only the first value, so text after
 * it (such as a trailing newline) is ignored.
 */
public class LTJSONTokener extends JSONTokener {
	/** An integer literal long enough that it may not fit a long. */
	private static final Pattern LONG_INTEGER = Pattern.compile("-?\\d{19,}");

	public LTJSONTokener(String in) {
		super(in);
	}

	/**
	 * An integer beyond long's range stays exact as a BigInteger (amounts in 18-decimal units, read
	 * back from toString() by Gson); the platform tokener would make it a Double written as 1.2E20.
	 * Every other value is read as the platform reads it.
	 */
	@Override
	public Object nextValue() throws JSONException {
		char c = nextClean();
		if (c == '-' || (c >= '0' && c <= '9')) {
			back();
			// nextTo stops at a JSON delimiter, so "123456789012345678901," yields the whole
			// number literal without the comma.
			String literal = nextTo("{}[]/\\:,=;# \t\f");
			if (LONG_INTEGER.matcher(literal).matches()) {
				BigInteger integer = new BigInteger(literal);
				// 9223372036854775807 has 19 digits but fits a long, so it falls through;
				// 9223372036854775808 needs 64 bits and stays a BigInteger.
				if (integer.bitLength() > 63) {
					return integer;
				}
			}
			// Reparsing the literal alone gives the platform's Integer, Long or Double for every
			// number that fits.
			return new JSONTokener(literal).nextValue();
		}
		if (c != (char) -1) {
			back();
		}
		return super.nextValue();
	}
}
