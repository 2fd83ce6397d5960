/** Stand-in for the legacy AdMob SDK's MediationAdapter: what every ad network adapter offers the host. */
package com.google.ads.mediation;

/**
 * @param <A> the adapter's publisher-side extras
 * @param <S> the adapter's server-side settings
 */
public interface MediationAdapter<A extends NetworkExtras, S extends MediationServerParameters> {

	Class<A> getAdditionalParametersType();

	Class<S> getServerParametersType();

	/** Releases the adapter; no callbacks are expected afterwards. */
	void destroy();
}
