/*
 * Stand-in for Facebook's AccessToken (com.facebook), part of a sign-in service this machine lacks.
 * It is a stand-in: a holder for a token string. The SimpleFacebook stand-in never signs in, so it
 * hands none out.
 */
package com.facebook;

public final class AccessToken {

	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
