package com.gardetra.android.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.utils.Prefs;
import com.gardetra.android.utils.SntpClient;

/**
 * The clock synced by SNTP from the server the preference names. The test answers SNTP on
 * 127.0.0.1 port 123; where that port can't be bound, the app's socket is answered in memory.
 */
public class GardetraClockManagerTest extends GardetraTestCase {

	private static final long HOUR = 3600000L;
	/**
	 * Seconds from the NTP epoch (1900-01-01) to the Unix epoch (1970-01-01). SNTP timestamps
	 * count from the former.
	 */
	private static final long NTP_EPOCH_OFFSET_S = 2208988800L;

	/**
	 * Counts the SNTP requests answered. Only the first gets the unsynchronised answer, so a count
	 * of 2 means exactly one retry.
	 */
	private final AtomicInteger asked = new AtomicInteger();
	private DatagramSocket ntpServer;

	@Test
	public void offsetIsTakenFromAValidAnswerOnly() throws IOException {
		Prefs.putString(SntpClient.KEY_NTP_HOST, "127.0.0.1");
		startNtpServer();

		// the first answer is unsynchronised (stratum 0): refused, the system clock stays in use
		waitFor("invalid answer handled", () -> asked.get() == 1 && "Failed ntp 0".equals(ShadowToast.getTextOfLatestToast()));
		// Within a second of the system clock means no offset was applied from the refused answer.
		assertTrue(Math.abs(GardetraClockManager.getInstance().currentTimeMillis() - System.currentTimeMillis()) < 1000);

		// the retry 2 s later gets a server an hour ahead, and the clock follows it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor("valid answer handled", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ntp: "));
		long offset = GardetraClockManager.getInstance().currentTimeMillis() - System.currentTimeMillis();
		// The served time is an hour ahead, so the offset must be within 2 s of HOUR.
		assertTrue("offset " + offset, Math.abs(offset - HOUR) < 2000);
		assertTrue(asked.get() == 2);
	}

	/** An SNTP answer to the request: server time an hour ahead, unsynchronised on the first. */
	private byte[] answer(byte[] request) {
		boolean valid = asked.incrementAndGet() > 1;
		byte[] out = new byte[48];
		out[0] = (byte) (3 << 3 | 4); // version 3, mode server
		out[1] = (byte) (valid ? 1 : 0); // stratum
		System.arraycopy(request, 40, out, 24, 8); // their transmit time is our originate time
		long now = System.currentTimeMillis() + HOUR;
		writeTime(out, 32, now);
		writeTime(out, 40, now);
		return out;
	}

	/**
	 * Writes an NTP timestamp at offset: 4 bytes of seconds since 1900, then 4 bytes of binary
	 * fraction, most significant byte first. For millis 1500 the seconds are 1 +
	 * NTP_EPOCH_OFFSET_S and the fraction is 500 * 2^32 / 1000 = 0x80000000.
	 */
	private static void writeTime(byte[] buffer, int offset, long millis) {
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET_S;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			// The shifts take only the low 32 bits of each value. The byte cast keeps 8 of them
			// per step.
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}

	private void startNtpServer() throws IOException {
		try {
			// Binding a port below 1024 commonly needs privileges, so this can fail on a developer
			// machine.
			ntpServer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
		} catch (IOException e) {
			// Port 123 is taken or not ours: every DatagramSocket of this JVM is answered here.
			DatagramSocket.setDatagramSocketImplFactory(InMemorySntp::new);
			return;
		}
		Thread thread = new Thread(() -> {
			// One 48-byte buffer is reused for every request. answer() reads it whole, whatever
			// length was received.
			byte[] buffer = new byte[48];
			while (!ntpServer.isClosed()) {
				try {
					DatagramPacket request = new DatagramPacket(buffer, buffer.length);
					ntpServer.receive(request);
					byte[] out = answer(buffer);
					ntpServer.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
				} catch (IOException e) {
					// Closing the socket in stopNtpServer makes receive throw, and that ends this
					// thread.
					return;
				}
			}
		});
		// Daemon, so a thread still blocked in receive never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopNtpServer() {
		// Null when the in-memory path was taken and no socket was bound.
		if (ntpServer != null) {
			ntpServer.close();
		}
	}

	/** A socket whose receive() gives the SNTP answer to what it last sent. */
	private class InMemorySntp extends DatagramSocketImpl {
		/**
		 * Set by send(). receive() expects a send() to have come first.
		 */
		private byte[] pending;

		@Override
		protected void send(DatagramPacket p) {
			byte[] request = new byte[48];
			// At most 48 bytes are copied. A shorter request leaves the rest zero.
			System.arraycopy(p.getData(), p.getOffset(), request, 0, Math.min(48, p.getLength()));
			pending = answer(request);
		}

		@Override
		protected void receive(DatagramPacket p) {
			System.arraycopy(pending, 0, p.getData(), p.getOffset(), pending.length);
			p.setLength(pending.length);
		}

		/**
		 * Nothing here touches the network, so the remaining operations do nothing.
		 */
		@Override protected void create() { }
		@Override protected void bind(int port, InetAddress address) { }
		@Override protected int peek(InetAddress address) { return 0; }
		@Override protected int peekData(DatagramPacket p) { return 0; }
		@Override protected void setTTL(byte ttl) { }
		@Override protected byte getTTL() { return 0; }
		@Override protected void setTimeToLive(int ttl) { }
		@Override protected int getTimeToLive() { return 0; }
		@Override protected void join(InetAddress address) { }
		@Override protected void leave(InetAddress address) { }
		@Override protected void joinGroup(SocketAddress address, NetworkInterface ni) { }
		@Override protected void leaveGroup(SocketAddress address, NetworkInterface ni) { }
		@Override protected void close() { }
		@Override public void setOption(int id, Object value) { }
		@Override public Object getOption(int id) { return null; }
	}
}
