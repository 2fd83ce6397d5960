package com.gardetra.android.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330): one UDP request to an NTP server gives the current time, which
 * GardetraClockManager then advances with SystemClock.elapsedRealtime(). requestTime blocks, so
 * it runs on a background thread (the clock manager's AsyncTask).
 */
public class SntpClient {
	private static final String TAG = SntpClient.class.getSimpleName();

	/** Preference naming the server that requestTime() asks; GardetraClockManager names none. */
	public static final String KEY_NTP_HOST = "ntpHost";
	/** The app's own time server, used while the preference is unset. */
	private static final String NTP_HOST = "time.gardetra.example";
	private static final int NTP_TIMEOUT_MS = 5000;

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int NTP_LEAP_NOSYNC = 3;
	private static final int NTP_STRATUM_MAX = 15;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01 (Java epoch). */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	/**
	 * Asks the server set in the preferences with the default timeout; see requestTime(String, int).
	 */
	public boolean requestTime() {
		// Without the preference the app's own time server is asked.
		return requestTime(Prefs.getString(KEY_NTP_HOST, NTP_HOST), NTP_TIMEOUT_MS);
	}

	/**
	 * Sends one request to host and waits up to timeout ms for the answer. On success the time
	 * and its elapsed-realtime reference are stored and true is returned; a failed or invalid
	 * answer returns false and leaves the stored values as they were.
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			// receive waits at most this long. A timeout throws, which is caught and returns
			// false.
			socket.setSoTimeout(timeout);

			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// First byte: leap indicator 0, version, mode client.
			buffer[0] = (byte) (NTP_VERSION << 3 | NTP_MODE_CLIENT);

			// The wall clock goes out as the transmit time (the server echoes it as originate);
			// the offsets below use it, the round trip uses the monotonic clock.
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

			socket.send(request);

			// The answer is read into the request buffer, so the fields below are whatever the
			// server sent.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// The response time is the request time plus the monotonic round trip, so a wall-clock
			// change in between cannot skew it: sent at 1,000,000 ms with 120 ms elapsed gives
			// 1,000,120.
			long responseTime = requestTime + (responseTicks - requestTicks);

			// Leap indicator is the top 2 bits of byte 0, mode the low 3 bits, stratum all of byte
			// 1.
			int leap = (buffer[0] >> 6) & 0x3;
			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			// Rejected: leap 3, a mode other than server or broadcast, stratum 0 or above 15, or
			// an empty transmit time.
			if (leap == NTP_LEAP_NOSYNC || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
					|| stratum == 0 || stratum > NTP_STRATUM_MAX || transmitTime == 0) {
				GardetraUtils.logv(TAG, "invalid ntp answer from " + host + ": leap " + leap + " mode " + mode
						+ " stratum " + stratum);
				return false;
			}

			// Offset of the server clock from ours, averaged over both legs (RFC 4330 section 5):
			// ((T2 - T1) + (T3 - T4)) / 2.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			// With T1 1000, T2 1060, T3 1061 and T4 1021 the offset is (60 + 40) / 2 = 50, so the
			// time is 1021 + 50 = 1071.
			ntpTime = responseTime + clockOffset;
			// The reference is taken at receive, so the current time is ntpTime plus
			// elapsedRealtime() minus this value.
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			GardetraUtils.logv(TAG, "ntp request to " + host + " failed: " + e);
			return false;
		} finally {
			// The socket is closed on every path, including rejected answers.
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * The time in ms since the epoch at the moment of the last good answer.
	 */
	public long getNtpTime() {
		return ntpTime;
	}

	/**
	 * SystemClock.elapsedRealtime() at the moment of the last good answer, to advance getNtpTime.
	 */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	/**
	 * Reads an unsigned 32-bit big-endian number.
	 */
	private long read32(byte[] buffer, int offset) {
		// Masking each byte with 0xff stops sign extension: 0x80 reads as 128, not -128.
		return ((long) (buffer[offset] & 0xff) << 24)
				| ((long) (buffer[offset + 1] & 0xff) << 16)
				| ((long) (buffer[offset + 2] & 0xff) << 8)
				| (long) (buffer[offset + 3] & 0xff);
	}

	/**
	 * Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as ms since 1970; an
	 * all-zero timestamp gives 0.
	 */
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// The fraction is in units of 2^-32 s, so 0x80000000 gives 500 ms. fraction * 1000 stays
		// below 2^42 and cannot overflow a long.
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	/**
	 * Writes ms since 1970 as an NTP timestamp. The low fraction byte, below a millisecond, is
	 * random as RFC 4330 suggests.
	 */
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		// 0 ms since 1970 becomes 2,208,988,800 NTP seconds, which is 70 years plus 17 leap days.
		seconds += OFFSET_1900_TO_1970;

		// The byte casts keep only the low 32 bits of seconds.
		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) seconds;

		// 500 ms becomes 0x80000000, half of a second's 2^32 fraction units.
		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset] = (byte) (Math.random() * 255.0);
	}
}
