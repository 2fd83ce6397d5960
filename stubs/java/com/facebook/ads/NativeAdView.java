/** Stand-in for the Facebook Audience Network SDK's NativeAdView: renders a native ad into an empty view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * No native ad ever loads here, so a rendered ad is an empty view that shows nothing.
 */
public class NativeAdView extends View {

	/** The fixed template heights a native ad can be rendered in. */
	public enum Type {
		HEIGHT_300
	}

	private NativeAdView(Context context) {
		super(context);
	}

	/**
	 * The ad, type and attributes are ignored here, unlike the real render, which lays out the ad.
	 */
	public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
		return new NativeAdView(context);
	}
}
