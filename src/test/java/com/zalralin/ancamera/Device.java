package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Test helper: the device's state and the main looper's clock. */
final class Device {

	private Device() {
	}

	static void idle(long millis) {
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

	/** Waits up to 5 s until the log holds at least count lines of tag with this text. */
	static void awaitLog(String tag, String text, int count) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			int n = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.equals(text)) {
					n++;
				}
			}
			if (n >= count) {
				return;
			}
			assertTrue("waiting for " + tag + ": " + text, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Waits up to 5 s until no server holds port 1234, so that the next test can listen there. */
	static void awaitPortFree() {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				new ServerSocket(1234).close();
				return;
			} catch (IOException e) {
				assertTrue("port 1234 still in use", System.currentTimeMillis() < end);
				sleep(20);
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
