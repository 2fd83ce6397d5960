package com.gardetra.android.utils;

import org.json.JSONTokener;

/**
 * Tokener for API response bodies (GardetraRestClient.LTJsonHttpResponseHandler.parseResponse).
 * The caller has already trimmed the body and checked that it starts with '{' or '['; the
 * platform tokener skips a leading byte order mark and reads only the first value, so text after
 * it (such as a trailing newline) is ignored.
 */
public class LTJSONTokener extends JSONTokener {

	public LTJSONTokener(String in) {
		super(in);
	}
}
