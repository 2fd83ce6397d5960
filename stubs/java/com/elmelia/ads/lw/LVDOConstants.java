/** Stand-in for the Elmelia (LVDO) ad SDK's LVDOConstants: the ways the SDK can be invoked. */
package com.elmelia.ads.lw;

public final class LVDOConstants {

	/** Who drives the SDK; a mediation adapter says it is called through DFP mediation. */
	public enum LVDOInvocationType {
		LVDOInvocationDFPMediation
	}

	private LVDOConstants() {
	}
}
