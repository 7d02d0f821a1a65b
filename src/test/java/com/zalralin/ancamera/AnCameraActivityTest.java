/*
 * Robolectric tests for AnCameraActivity that drive it through its controller and real sockets on
 * loopback port 1234. start() waits for the server thread's "listening.." log, and the @After step
 * pauses the activity and waits until the port is free, so each test can listen on the same port.
 * The main looper moves only when Device.idle is called, while server threads run in real time, so
 * tests poll logs and fields instead of assuming an order. NV21 frames are encoded to JPEG through
 * ShadowYuvImage.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;
import java.io.InputStream;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class AnCameraActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); end() reads it, so every test must call start().
	 */
	private ActivityController<AnCameraActivity> controller;

	/** Starts the activity and waits until its ServerThread listens on 1234. */
	private AnCameraActivity start() {
		controller = Robolectric.buildActivity(AnCameraActivity.class).setup();
		// A count of 1 means at least one such line exists in the log for the "server" tag.
		Device.awaitLog("server", "listening..", 1);
		return controller.get();
	}

	/** Pauses the activity, which stops its server, unless the test already did. */
	@After
	public void end() {
		if (controller.get().camera != null) {
			controller.pause();
		}
		// Waiting here keeps the next test's start() from failing to listen on 1234.
		Device.awaitPortFree();
	}

	private static String text(AnCameraActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Feeds frames until the app finds the client gone. */
	private static void feedUntilTheClientIsGone(AnCameraActivity activity) throws Exception {
		while (activity.clientSocket != null) {
			shadowOf(activity.camera).invokePreviewCallback(Launcher.frame(activity.camera, 0));
			// The 10 ms real sleep lets the app's own threads run between frames. Device.idle(0)
			// then runs what they posted to the main looper, such as the disconnect tip.
			Device.sleep(10);
		}
		Device.idle(0);
	}

	private static Button connect(AnCameraActivity activity) {
		Button start = activity.findViewById(R.id.startBtn);
		// The main looper is advanced 10 ms at a time until the button shows the connected text,
		// with no time limit of its own.
		while (!start.getText().toString().equals(activity.getString(R.string.connectedTips))) {
			Device.idle(10);
		}
		return start;
	}

	@Test
	public void startsOnItsOwnAndPreviewPicksSizeFormatAndRateAndReportsThemOnce() {
		AnCameraActivity activity = start();
		assertEquals(activity.getString(R.string.start), text(activity, R.id.startBtn));
		Camera.Parameters parameters = activity.camera.getParameters();
		// 320 wide, format 256 (ImageFormat.JPEG) and 15 fps are what the activity chose on the
		// shadow camera.
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(256, parameters.getPreviewFormat());
		assertEquals(15, parameters.getPreviewFrameRate());
		// the surface appears, and outlives the pause
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView1)).getFakeSurfaceHolder();
		// Robolectric never creates the surface itself, so the test calls each registered
		// callback's surfaceCreated.
		holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
		assertTrue(shadowOf(activity.camera).isPreviewing());
		// Pausing frees port 1234, and the preview is still running after resume.
		controller.pause();
		Device.awaitPortFree();
		controller.resume();
		assertTrue(shadowOf(activity.camera).isPreviewing());
		// A second "listening.." line shows that resume started a new server.
		Device.awaitLog("server", "listening..", 2);
		// Exactly one camera_param event after create, pause and resume: the parameters are
		// reported once, not on every resume.
		assertEquals(1, ShadowLog.getLogsForTag("analytics").stream().filter(l -> l.msg.startsWith("event camera_param")).count());
		assertEquals("event camera_param {viewSize=320*240, viewFrameRate=15, viewformat=256}",
				Device.awaitLog("analytics", "event camera_param", 1));
	}

	@Test
	public void startShowsTheVerifyCodeTheMonitorTipThenStreamsToTheClient() throws Exception {
		Launcher.wifiOnLoopback(app);
		AnCameraActivity activity = start();
		activity.findViewById(R.id.startBtn).performClick();
		assertEquals("Verify code: 7f000001", text(activity, R.id.textView1));
		// At 500 ms of looper time the button shows the connecting text; by 2000 ms, with no
		// client yet, the Wi-Fi tip is showing.
		Device.idle(500);
		assertEquals(activity.getString(R.string.connecting), text(activity, R.id.startBtn));
		Device.idle(1500);
		Device.assertDialogOk(activity.getString(R.string.connectWifiTips));
		try (Socket client = Device.client()) {
			assertFalse(connect(activity).isEnabled());
			InputStream in = client.getInputStream();
			// 70000 bytes that start with the JPEG marker. A JPEG-format frame is sent unchanged,
			// and its length needs the third length byte: 0x011170.
			byte[] jpeg = new byte[70000];
			jpeg[0] = (byte) 0xFF;
			jpeg[1] = (byte) 0xD8;
			shadowOf(activity.camera).invokePreviewCallback(jpeg);
			assertArrayEquals(jpeg, Device.readFrame(in));
			// Switching to format 17 (NV21) makes the app encode each frame, so the client
			// receives a freshly encoded JPEG.
			activity.camera.getParameters().setPreviewFormat(17);
			shadowOf(activity.camera).invokePreviewCallback(Launcher.frame(activity.camera, 0));
			Device.assertJpeg(Device.readFrame(in));
		}
		controller.pause().stop();
		assertEquals("event user_status suceess_wifi_Fwifi", Device.awaitLog("analytics", "event user_status", 1));
	}

	@Test
	public void whenTheClientLeavesTheSessionIsReportedAndTheServerServesAgain() throws Exception {
		AnCameraActivity activity = start();
		// Two sessions in a row show that the server serves again after each client leaves.
		for (int session = 1; session <= 2; session++) {
			try (Socket client = Device.client()) {
				connect(activity);
				// frameCount is set while connected. The report then shows frame_num_100=0 for 0
				// frames and frame_num_1000=150 for 150000 frames, since 150000 / 1000 = 150.
				activity.frameCount = session == 1 ? 0 : 150000;
			}
			feedUntilTheClientIsGone(activity);
			Device.assertDialogOk(activity.getString(R.string.disconnectTips));
			assertTrue(activity.startButton.isEnabled());
			assertEquals(activity.getString(R.string.start), text(activity, R.id.startBtn));
			String stats = Device.awaitLog("analytics", "event meise_fps", session);
			assertTrue(stats, stats.contains(session == 1 ? "frame_num_100=0" : "frame_num_1000=150"));
			assertTrue(stats, stats.contains("noone_fps="));
			// session + 1 lines: one from start plus one after each session ends.
			Device.awaitLog("server", "listening..", session + 1);
		}
		controller.pause().stop();
		assertEquals("event user_status suceess_noone", Device.awaitLog("analytics", "event user_status", 1));
		// After stop, restart and resume, the server listens a fourth time.
		Device.awaitPortFree();
		controller.restart().resume();
		Device.awaitLog("server", "listening..", 4);
	}

	@Test
	public void startNetworkTakesWifiElseUsbWithAdbElseTellsToTurnAdbOn() throws Exception {
		AnCameraActivity activity = start();
		// With no USB and no Wi-Fi the mode is NOONE. With USB plugged (2) but adb off it is
		// DISABLE, and the use-USB tip appears within 100 ms. Turning adb on gives USB, and adding
		// Wi-Fi makes Wi-Fi win over USB.
		activity.usbStatus = 0;
		assertFalse(activity.startNetwork());
		assertEquals(AnCameraActivity.CONNECT_AS_NOONE, activity.connectMode);
		activity.usbStatus = 2;
		assertFalse(activity.startNetwork());
		assertEquals(AnCameraActivity.CONNECT_AS_DISABLE, activity.connectMode);
		Device.idle(100);
		Device.assertDialogOk(activity.getString(R.string.useUSBTips));
		Settings.Secure.putInt(app.getContentResolver(), "adb_enabled", 1);
		assertTrue(activity.startNetwork());
		assertEquals(AnCameraActivity.CONNECT_AS_USB, activity.connectMode);
		Launcher.wifiOnLoopback(app);
		assertTrue(activity.startNetwork());
		assertEquals(AnCameraActivity.CONNECT_AS_WIFI, activity.connectMode);
		// initialMode is still NOONE after all four calls.
		assertEquals(AnCameraActivity.CONNECT_AS_NOONE, activity.initialMode);
	}

	@Test
	public void firstBatteryBroadcastStartsTheNetwork() throws Exception {
		Launcher.wifiOnLoopback(app);
		AnCameraActivity activity = start();
		// plugged 2 equals BatteryManager.BATTERY_PLUGGED_USB.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
		Device.idle(0);
		assertEquals(2, activity.usbStatus);
		// The verify code appearing shows that the first battery report started the network on
		// Wi-Fi.
		assertEquals("Verify code: 7f000001", text(activity, R.id.textView1));
	}

	@Test
	public void tipsShowTheTextOfTheirModeAndMode16ClosesThem() {
		AnCameraActivity activity = start();
		// mode, connect mode, text
		int[][] cases = { { 2, AnCameraActivity.CONNECT_AS_USB, R.string.connectUSBTips },
				{ 2, AnCameraActivity.CONNECT_AS_WIFI, R.string.connectWifiTips },
				{ 2, AnCameraActivity.CONNECT_AS_DISABLE, R.string.turnOnUSBDebugTips },
				{ 2, AnCameraActivity.CONNECT_AS_NOONE, R.string.connectFailOtherTips }, { 3, 0, R.string.useWifiOrUSBTips },
				{ 6, 0, R.string.disconnectTips }, { 7, 0, R.string.openCameraFailTips }, { 8, 0, R.string.networkFaildTips },
				{ 9, 0, R.string.useUSBTips }, { 1, 0, R.string.connectFailTips } };
		for (int[] c : cases) {
			activity.connectMode = c[1];
			activity.showTips(c[0]);
			Device.assertDialogOk(activity.getString(c[2]));
		}
		activity.showTips(8);
		// Mode 16 closes the tip that mode 8 opened.
		activity.showTips(16);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stopWithoutASessionReportsFailAndClosesTheTip() {
		AnCameraActivity activity = start();
		activity.showTips(8);
		// Stopping while a tip is open closes it, and with no session the reported status is fail.
		controller.pause().stop();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("event user_status fail", Device.awaitLog("analytics", "event user_status", 1));
	}

	@Test
	public void menuItemOpensTheSizeDialogAndAPickAppliesTheSize() {
		AnCameraActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem item = menu.getItem(0);
		assertEquals(0, item.getItemId());
		assertEquals(activity.getString(R.string.title_reslution), item.getTitle().toString());
		activity.onOptionsItemSelected(item);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The list's items are Camera.Size objects, and each row reads "W X H".
		Camera.Size picked = (Camera.Size) dialog.getListView().getAdapter().getItem(0);
		assertEquals(picked.width + " X " + picked.height,
				((TextView) dialog.getListView().getAdapter().getView(0, null, null)).getText().toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(picked, activity.camera.getParameters().getPreviewSize());
		assertEquals(picked, activity.previewSize);
		assertFalse(dialog.isShowing());
		// Applying a size stops the preview, which restarts within 1000 ms of looper time.
		assertFalse(shadowOf(activity.camera).isPreviewing());
		Device.idle(1000);
		assertTrue(shadowOf(activity.camera).isPreviewing());
	}
}
