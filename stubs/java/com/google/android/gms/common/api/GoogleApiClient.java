/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), part of
 * device services this machine lacks. It is a stand-in: a client that never connects, so its
 * connection callbacks are never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

public class GoogleApiClient {

	/** Told when the client connects or loses its connection. */
	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	private GoogleApiClient() {
	}

	/** Asks for a connection; none is ever made here. */
	public void connect() {
	}

	/** Closes the connection; none is ever made here. */
	public void disconnect() {
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		/** The APIs are not kept: the client never connects to use them. */
		public Builder addApi(Api api) {
			return this;
		}

		/** The callbacks are not kept: with no connection they are never called. */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
