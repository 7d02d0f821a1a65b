/*
 * Static helpers shared by the tests. Two clocks are in play: idle advances only Robolectric's
 * main looper, while awaitLog, awaitPortFree and sleep wait in real time for the app's background
 * threads. Both waiting helpers fail the test after 5 s. Frames sent on the socket are read with
 * readFrame and checked with assertJpeg.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Test helper: the device's state and the main looper's clock. */
final class Device {

	private Device() {
	}

	static void idle(long millis) {
		// Runs every main-looper task due within millis; idle(0) runs only the tasks that are due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Checks that the showing dialog has the text, then taps OK and checks it is gone. */
	static void assertDialogOk(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
		dialog.findViewById(R.id.btnOk).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Waits up to 5 s until the log holds at least count lines of tag starting with text; returns the last. */
	static String awaitLog(String tag, String text, int count) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			int n = 0;
			String last = null;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				// Counts every matching line logged so far, so count is cumulative: awaitLog(tag,
				// text, 2) waits for the second occurrence.
				if (item.msg.startsWith(text)) {
					n++;
					last = item.msg;
				}
			}
			if (n >= count) {
				return last;
			}
			// Once 5 s have passed the assertion fails with this message and ends the wait.
			assertTrue("waiting for " + tag + ": " + text, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Waits up to 5 s until no server holds port 1234, so that the next test can listen there. */
	static void awaitPortFree() {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				// Binding and closing a probe socket is the check; a bind failure means a server
				// still holds the port.
				new ServerSocket(1234).close();
				return;
			} catch (IOException e) {
				assertTrue("port 1234 still in use", System.currentTimeMillis() < end);
				sleep(20);
			}
		}
	}

	/** Calls a private method, for the rules that only private methods hold. */
	static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure instead of being lost.
			throw new AssertionError(e);
		}
	}

	/** Connects a client to the app's server on 127.0.0.1:1234. */
	static Socket client() throws IOException {
		Socket socket = new Socket("127.0.0.1", 1234);
		// Reads time out after 5 s, so a missing frame fails the test instead of hanging it.
		socket.setSoTimeout(5000);
		return socket;
	}

	/** Reads one frame: "SESEd", a 3-byte big-endian length, then the payload, which it returns. */
	static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[8];
		data.readFully(header);
		assertEquals("SESEd", new String(header, 0, 5));
		// Example: bytes 01 11 70 give 0x011170 = 70000. The & 0xFF keeps bytes above 0x7F
		// positive, and the largest possible length is 16777215.
		byte[] payload = new byte[(header[5] & 0xFF) << 16 | (header[6] & 0xFF) << 8 | header[7] & 0xFF];
		data.readFully(payload);
		return payload;
	}

	/** The payload is a JPEG: it starts with FF D8. */
	static void assertJpeg(byte[] payload) {
		// copyOf pads a shorter payload with zeros, so a payload of 0 or 1 bytes fails the
		// comparison instead of throwing.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(payload, 2));
	}
}
