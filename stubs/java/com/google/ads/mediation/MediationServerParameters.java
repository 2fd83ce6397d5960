/** Stand-in for the legacy AdMob SDK's MediationServerParameters: the base of an adapter's server-side settings. */
package com.google.ads.mediation;

import java.util.Map;

/**
 * The host hands the settings configured for a network to {@link #load(Map)}. This stand-in maps
 * no fields itself; subclasses keep the values they need from the map.
 */
public abstract class MediationServerParameters {

	/** Thrown when the server settings cannot be mapped onto a parameters object. */
	public static class MappingException extends Exception {
	}

	public void load(Map<String, String> parameters) throws MappingException {
	}
}
