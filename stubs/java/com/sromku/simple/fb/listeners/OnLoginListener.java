/*
 * Stand-in for Simple Facebook's OnLoginListener (com.sromku.simple.fb.listeners), part of a sign-in
 * service this machine lacks. It is a stand-in: the callbacks the app implements.
 */
package com.sromku.simple.fb.listeners;

import java.util.List;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener {

	void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

	void onCancel();

	void onException(Throwable throwable);

	void onFail(String reason);
}
