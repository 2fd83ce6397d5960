package com.gardetra.android.fix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory.decodeStream gives up when skip() returns 0 before the end of a slow network
 * stream. This skip() keeps going until n bytes are skipped or the stream really ends.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				// Nothing skipped: read one byte to tell a stalled stream from its end.
				int oneByte = read();
				if (oneByte < 0) {
					break;  // we reached EOF
				} else {
					bytesSkipped = 1; // we read one byte
				}
			}
			totalBytesSkipped += bytesSkipped;
		}
		// Returns less than n only when the stream ended first; a zero or negative n skips nothing
		// and returns 0.
		return totalBytesSkipped;
	}
}
