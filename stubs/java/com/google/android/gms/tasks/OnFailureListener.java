/*
 * Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks), part of device
 * services this machine lacks. It is a stand-in: the callback the app implements.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

	void onFailure(Exception e);
}
