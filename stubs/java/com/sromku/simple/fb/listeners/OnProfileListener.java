/*
 * Stand-in for Simple Facebook's OnProfileListener (com.sromku.simple.fb.listeners), part of a sign-in
 * service this machine lacks. It is a stand-in: the callbacks the app implements.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {

	void onComplete(Profile profile);

	void onException(Throwable throwable);

	void onFail(String reason);
}
