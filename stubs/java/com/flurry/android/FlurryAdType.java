/** Stand-in for the Flurry SDK's FlurryAdType: the kind of ad about to be displayed. */
package com.flurry.android;

/**
 * No ad is ever displayed by the stand-in SDK, so no type is ever handed out.
 */
public enum FlurryAdType {
}
