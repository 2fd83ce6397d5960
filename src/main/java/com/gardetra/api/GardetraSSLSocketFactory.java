package com.gardetra.api;

import com.gardetra.android.utils.GardetraUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Supplies the https socket factory that GardetraRestClient registers in the scheme registry of
 * every AsyncHttpClient it builds.
 */
public final class GardetraSSLSocketFactory {
	private static final String TAG = GardetraSSLSocketFactory.class.getSimpleName();

	/**
	 * Created on the first call and then kept for the life of the process. Read it only through
	 * the synchronized getter.
	 */
	private static SSLSocketFactory sFixedSocketFactory;

	private GardetraSSLSocketFactory() {
	}

	/**
	 * A TLS factory over the platform's default trust store (a null trust store selects it), with
	 * the default browser-compatible host name check. One instance is shared, because the REST
	 * client asks for it on every fresh client and the factory is safe to share between threads.
	 */
	public static synchronized SSLSocketFactory getFixedSocketFactory() {
		// Only the first call builds a factory. The lock keeps two threads from each building one.
		if (sFixedSocketFactory == null) {
			try {
				sFixedSocketFactory = new SSLSocketFactory((KeyStore) null);
			} catch (GeneralSecurityException e) {
				// The stock factory uses the same default trust, so https still verifies servers.
				GardetraUtils.loge(TAG, "fixed SSL socket factory unavailable: " + e);
				sFixedSocketFactory = SSLSocketFactory.getSocketFactory();
			}
		}
		return sFixedSocketFactory;
	}
}
