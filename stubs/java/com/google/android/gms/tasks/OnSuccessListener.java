/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), part of device
 * services this machine lacks. It is a stand-in: the callback the app implements.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

	void onSuccess(TResult result);
}
