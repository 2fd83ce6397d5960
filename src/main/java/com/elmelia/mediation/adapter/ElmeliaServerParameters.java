/*
 * Keeps the raw server parameter map passed to load so the adapter can look up values such as the
 * publisher id by key.
 */
package com.elmelia.mediation.adapter;

import com.google.ads.mediation.MediationServerParameters;

import java.util.Map;

public class ElmeliaServerParameters extends MediationServerParameters {

	public static final String PUBLISHER_ID = "pubid";

	private Map<String, String> parameters = null;

	@Override
	public void load(Map<String, String> serverParameters) throws MappingException {
		super.load(serverParameters);
		parameters = serverParameters;
	}

	public String getParameter(String key) {
		// Returns null before load has run or when the key is absent.
		return parameters != null ? parameters.get(key) : null;
	}

}
