package com.gardetra.android.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView, named in the layouts so web view behaviour can be changed in one place.
 */
public class GardetraWebView extends WebView {

	/**
	 * The constructors only pass their arguments through, so it behaves like a plain WebView.
	 */
	public GardetraWebView(Context context) {
		super(context);
	}

	public GardetraWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GardetraWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
