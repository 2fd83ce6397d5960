/*
 * Small replacement for LazyList's Utils (com.fedorvlasov.lazylist), outside code that no package
 * registry serves. Written from the app's callers: it copies a download into a file.
 */
package com.fedorvlasov.lazylist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	private static final int BUFFER_SIZE = 8192;

	private Utils() {
	}

	/**
	 * Copies the whole input to the output; neither is closed. A read or write failure is thrown, so
	 * a caller never takes a cut-off download for a whole one.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		// Failures propagate here, unlike LazyList's CopyStream, which catches and ignores them.
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}
}
