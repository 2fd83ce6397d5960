/** Stand-in for the Facebook Audience Network SDK's NativeAdViewAttributes: the colours a rendered native ad uses. */
package com.facebook.ads;

/**
 * Each setter keeps its colour and returns this object, so calls can be chained.
 */
public class NativeAdViewAttributes {

	private int titleTextColor;
	private int descriptionTextColor;
	private int buttonTextColor;
	private int buttonBorderColor;
	private int buttonColor;

	public NativeAdViewAttributes setTitleTextColor(int color) {
		titleTextColor = color;
		return this;
	}

	public NativeAdViewAttributes setDescriptionTextColor(int color) {
		descriptionTextColor = color;
		return this;
	}

	public NativeAdViewAttributes setButtonTextColor(int color) {
		buttonTextColor = color;
		return this;
	}

	public NativeAdViewAttributes setButtonBorderColor(int color) {
		buttonBorderColor = color;
		return this;
	}

	public NativeAdViewAttributes setButtonColor(int color) {
		buttonColor = color;
		return this;
	}
}
