package com.elmelia.mediation.adapter;

import com.google.ads.mediation.NetworkExtras;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra targeting values the publisher passes to the Elmelia adapter, looked up by key.
 */
public class ElmeliaNetworkExtras implements NetworkExtras {

	private final Map<String, Object> extras = new HashMap<String, Object>();

	/**
	 * A later call with the same key replaces the earlier value. Returns this, so calls can be
	 * chained.
	 */
	public ElmeliaNetworkExtras addExtra(String key, Object value) {
		extras.put(key, value);
		return this;
	}

	public Object getExtra(String key) {
		// Returns null when the key was never added.
		return extras.get(key);
	}

}
