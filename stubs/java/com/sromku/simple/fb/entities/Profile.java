/*
 * Stand-in for Simple Facebook's Profile entity (com.sromku.simple.fb.entities), part of a sign-in
 * service this machine lacks. It is a stand-in: a holder for the Facebook user id.
 */
package com.sromku.simple.fb.entities;

public class Profile {

	private final String mId;

	public Profile(String id) {
		mId = id;
	}

	/** The Facebook user id, sent with the token when signing in to the app's server. */
	public String getId() {
		return mId;
	}
}
