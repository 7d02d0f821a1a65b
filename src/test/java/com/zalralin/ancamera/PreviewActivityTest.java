/*
 * Robolectric tests for PreviewActivity that cover camera choice and sizes, the Wi-Fi server and
 * its UDP announcement, handler messages and their tips, Wi-Fi state broadcasts, the light, focus,
 * pinch and the back key. Each test builds the activity with start() and ends in @After, which
 * pauses it and waits for port 1234 to free. Network tests put the device on loopback and use real
 * sockets, waiting on the "MeiseWifiConnection" log because the server runs on its own thread. The
 * "Meise_pref" preferences hold the saved camera index and per-camera sizes, which tests seed
 * before start and read back afterwards.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class PreviewActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The keys used here are camera_index and, per camera index N, camera_width_N and
	 * camera_height_N.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("Meise_pref", 0);
	private ActivityController<PreviewActivity> controller;

	private PreviewActivity start() {
		controller = Robolectric.buildActivity(PreviewActivity.class).setup();
		return controller.get();
	}

	/** Pauses the activity (which closes its server) and never destroys it: that ends the process. */
	@After
	public void end() {
		controller.pause();
		Device.awaitPortFree();
	}

	/** Serves on Wi-Fi and connects a client; returns it once the activity streams to it. */
	private Socket streamingClient() throws Exception {
		Launcher.wifiOnLoopback(app);
		PreviewActivity activity = start();
		// The client connects only after the "listening 1234" line, so it cannot reach the port
		// before the server binds it.
		activity.findViewById(R.id.startBtn).performClick();
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
		Socket client = Device.client();
		// Idling the looper on each check lets anything posted for the stream handover run until
		// outputStream is set.
		while (activity.outputStream == null) {
			Device.idle(10);
		}
		return client;
	}

	private void feature(String name) {
		shadowOf(app.getPackageManager()).setSystemFeature(name, true);
	}

	private static String status(PreviewActivity activity) {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private static Camera.Size size(Camera camera) {
		return camera.getParameters().getPreviewSize();
	}

	@Test
	public void previewOpensTheSavedCameraWithItsSavedSizeElseTheMiddleOne() {
		Launcher.cameras(2);
		feature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		// Camera 1 is opened here only to give it two focus modes and an extra 176x144 size before
		// the activity opens it.
		Camera camera = Camera.open(1);
		shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "continuous-video");
		shadowOf(camera.getParameters()).addSupportedPreviewSize(176, 144);
		camera.release();
		prefs.edit().putInt("camera_index", 1).putInt("camera_width_1", 640).putInt("camera_height_1", 480).commit();
		PreviewActivity activity = start();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// With both auto and continuous-video offered, the activity picks continuous-video.
		assertEquals("continuous-video", activity.camera.getParameters().getFocusMode());
		assertEquals(640, size(activity.camera).width);
		View surface = activity.findViewById(R.id.surfaceView1);
		// The height follows the 640:480 ratio from the layout width: a width of 720 px gives 960.
		assertEquals(640 * surface.getLayoutParams().width / 480, surface.getLayoutParams().height);
		assertEquals(90, shadowOf(activity.camera).getDisplayOrientation());
		assertTrue(shadowOf(activity.camera).isPreviewing());

		// A saved width of 999 matches no supported size. Message 15 reopens the camera, which
		// then takes the middle size and saves its width.
		prefs.edit().putInt("camera_width_1", 999).commit();
		activity.handler.sendEmptyMessage(15);
		Device.idle(0);
		List<Camera.Size> sizes = activity.camera.getParameters().getSupportedPreviewSizes();
		// Integer division picks the middle: index 2 for both 5 and 4 sizes.
		Camera.Size middle = sizes.get(sizes.size() / 2);
		assertEquals(middle, size(activity.camera));
		assertEquals(middle.width, prefs.getInt("camera_width_1", 0));
	}

	@Test
	public void startServesAndAnnouncesOnLoopback() throws Exception {
		Launcher.wifiOnLoopback(app);
		// Port 7788 is bound before the click so that the announcement cannot be missed.
		try (DatagramSocket udp = new DatagramSocket(7788)) {
			udp.setSoTimeout(5000);
			PreviewActivity activity = start();
			activity.findViewById(R.id.startBtn).performClick();
			assertFalse(activity.startButton.isEnabled());
			assertEquals("7f000001", status(activity));
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			udp.receive(packet);
			// The announcement names port 1234 and carries 7f000001, the same text the status line
			// shows.
			assertEquals("ppp:1:1234:1235:7f000001", new String(packet.getData(), 0, packet.getLength()));
		}
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
	}

	@Test
	public void clientGetsJpegFramesAndWhenItLeavesTheServerListensAgain() throws Exception {
		PreviewActivity activity;
		try (Socket client = streamingClient()) {
			activity = controller.get();
			assertTrue(activity.streaming);
			InputStream in = client.getInputStream();
			// While the format is not 256 the frame is raw NV21, and the client still receives a
			// JPEG.
			shadowOf(activity.camera).invokePreviewCallback(Launcher.frame(activity.camera, 0));
			Device.assertJpeg(Device.readFrame(in));
			// With format 256 a frame is sent byte for byte, including its 70000-byte length.
			activity.camera.getParameters().setPreviewFormat(256);
			byte[] jpeg = new byte[70000];
			jpeg[0] = (byte) 0xFF;
			jpeg[1] = (byte) 0xD8;
			shadowOf(activity.camera).invokePreviewCallback(jpeg);
			assertArrayEquals(jpeg, Device.readFrame(in));
		}
		while (activity.outputStream != null) {
			// Frames keep coming until the app clears outputStream; idle(0) then runs the
			// disconnect handling posted for the main looper.
			shadowOf(activity.camera).invokePreviewCallback(new byte[100000]);
			Device.sleep(10);
		}
		Device.idle(0);
		assertFalse(activity.streaming);
		Device.assertDialogOk(activity.getString(R.string.disconnectTips));
		// A second "listening 1234" line shows that the server listens again.
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 2);
	}

	@Test
	public void withoutWifiTheRefreshShowsNoWifiThenTheDialog() {
		PreviewActivity activity = start();
		// At 3 s the status shows the no-Wi-Fi text with no dialog yet; at 6 s the dialog asks for
		// Wi-Fi or USB.
		Device.idle(3000);
		assertEquals(activity.getString(R.string.noWifiTips), status(activity));
		assertNull(ShadowDialog.getLatestDialog());
		Device.idle(3000);
		Device.assertDialogOk(activity.getString(R.string.useWifiOrUSBTips));
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
	}

	@Test
	public void connectTimeoutRetriesOnceThenShowsTheTipAndEnablesStart() throws Exception {
		Launcher.wifiOnLoopback(app);
		PreviewActivity activity = start();
		activity.findViewById(R.id.startBtn).performClick();
		Device.idle(3000);
		assertNull(ShadowDialog.getLatestDialog());
		// By 3 s the connection has been retried once, so attempts is 2; by 6 s the tip shows and
		// the start button is enabled again.
		assertEquals(2, activity.attempts);
		Device.idle(3000);
		Device.assertDialogOk(activity.getString(R.string.connectWifiTips));
		assertTrue(activity.startButton.isEnabled());
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
	}

	@Test
	public void handlerMessagesShowTheirTexts() {
		PreviewActivity activity = start();
		// message, state flags, text
		int[][] cases = { { 2, 2, R.string.connectWifiTips }, { 2, 1, R.string.connectUSBTips },
				{ 2, 0, R.string.connectFailOtherTips }, { 3, 0, R.string.useWifiOrUSBTips },
				{ 3, 1, R.string.connectFailTips }, { 6, 0, R.string.disconnectTips }, { PreviewActivity.MSG_OPEN_CAMERA_FAIL, 0, R.string.openCameraFailTips },
				{ 8, 0, R.string.networkFaildTips },
				{ 9, 0, R.string.useUSBTips }, { 21, 0, R.string.useWifiOrUSBTips }, { 21, 1, R.string.connectUSBTips } };
		for (int[] c : cases) {
			activity.stateFlags = c[1];
			activity.handler.sendEmptyMessage(c[0]);
			Device.idle(0);
			Device.assertDialogOk(activity.getString(c[2]));
		}
		activity.handler.sendEmptyMessage(6);
		// Both messages are queued and one idle runs them in order, so 10 closes the dialog that 6
		// opened.
		activity.handler.sendEmptyMessage(10);
		Device.idle(0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void wifiStateChangesWhileStreamingStartTheConnection() throws Exception {
		try (Socket client = streamingClient()) {
			Device.idle(3000);
			TextView status = controller.get().findViewById(R.id.textView1);
			int[] states = { WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED };
			// Expected status right after each state and 3 s later: ENABLING sets nothing, ENABLED
			// sets the address only after 3 s, and DISABLED sets it at once.
			String[] at0 = { "", "", "7f000001" };
			String[] at3s = { "", "7f000001", "7f000001" };
			for (int i = 0; i < states.length; i++) {
				// Cleared before each state, so any new text comes from that state alone.
				status.setText("");
				wifiState(states[i]);
				assertEquals(at0[i], status.getText().toString());
				Device.idle(3000);
				assertEquals(at3s[i], status.getText().toString());
			}
			// disabling drops a pending restart from "enabled"
			wifiState(WifiManager.WIFI_STATE_ENABLED);
			wifiState(WifiManager.WIFI_STATE_DISABLING);
			status.setText("");
			Device.idle(3000);
			assertEquals("", status.getText().toString());
		}
	}

	private void wifiState(int state) {
		// "wifi_state" is the key of WifiManager.EXTRA_WIFI_STATE.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", state));
		Device.idle(0);
	}

	@Test
	public void resolutionButtonOffersTheOtherSizesAndAPickIsAppliedAndSaved() {
		PreviewActivity activity = start();
		Camera.Size current = size(activity.camera);
		activity.findViewById(R.id.changeResolutionBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title names the current size, and the list offers every other supported size, hence
		// one fewer than the supported count.
		assertEquals("Resolution " + current.width + "x" + current.height, shadowOf(dialog).getTitle().toString());
		assertEquals(activity.camera.getParameters().getSupportedPreviewSizes().size() - 1, dialog.getListView().getCount());
		Camera.Size picked = (Camera.Size) dialog.getListView().getAdapter().getItem(0);
		assertNotEquals(current, picked);
		assertEquals(picked.width + " X " + picked.height,
				((TextView) dialog.getListView().getAdapter().getView(0, null, null)).getText().toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(picked, size(activity.camera));
		// With one camera the index is 0, so the width is saved under camera_width_0.
		assertEquals(picked.width, prefs.getInt("camera_width_0", 0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void switchCameraButtonShowsWithTwoCamerasAndToggles() {
		// Before cameras(2) adds a second camera, the switch button is gone.
		assertEquals(View.GONE, start().findViewById(R.id.changeCameraBtn).getVisibility());
		// The first activity is paused so that its server closes before the second activity starts
		// on the same port.
		controller.pause();
		Launcher.cameras(2);
		PreviewActivity activity = start();
		View button = activity.findViewById(R.id.changeCameraBtn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// Each click toggles between cameras 0 and 1 and saves the new index.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, prefs.getInt("camera_index", 0));
		button.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, prefs.getInt("camera_index", 1));
	}

	@Test
	public void lightTurnsTheTorchOnWithATipAndOffAgainOrAfterTwoMinutes() {
		// Without the flash feature the light button is disabled.
		assertFalse(start().findViewById(R.id.switchLightButton).isEnabled());
		controller.pause();
		feature(PackageManager.FEATURE_CAMERA_FLASH);
		PreviewActivity activity = start();
		View light = activity.findViewById(R.id.switchLightButton);
		assertTrue(light.isEnabled());
		light.performClick();
		assertEquals("torch", activity.camera.getParameters().getFlashMode());
		// Turning the torch on also shows the protection tip as a toast.
		assertEquals(activity.getString(R.string.flashLightProtectedTips), ShadowToast.getTextOfLatestToast());
		light.performClick();
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		light.performClick();
		// One millisecond short of two minutes the torch is still on; the next millisecond turns
		// it off.
		Device.idle(2 * 60 * 1000 - 1);
		assertEquals("torch", activity.camera.getParameters().getFlashMode());
		Device.idle(1);
		assertEquals("off", activity.camera.getParameters().getFlashMode());
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
	}

	@Test
	public void tapOnThePreviewFocuses() {
		// Without the autofocus feature a tap requests no focus; with the feature declared, it
		// does.
		assertFalse(tapAndFocus());
		controller.pause();
		feature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		assertTrue(tapAndFocus());
	}

	private boolean tapAndFocus() {
		PreviewActivity activity = start();
		Launcher.tap(activity.findViewById(R.id.surfaceView1));
		return shadowOf(activity.camera).hasRequestedAutoFocus();
	}

	private static ScaleGestureDetector pinch(PreviewActivity activity, float factor) {
		// A detector with a fixed scale factor, so onScaleEnd can be called directly with a chosen
		// factor; the activity serves as both context and listener.
		return new ScaleGestureDetector(activity, activity) {
			@Override
			public float getScaleFactor() {
				return factor;
			}
		};
	}

	@Test
	public void pinchPicksTheNextSizeAndStopsAtEitherEnd() {
		// a pinch before the camera's sizes are loaded does nothing and blocks no later pinch
		controller = Robolectric.buildActivity(PreviewActivity.class).create();
		PreviewActivity activity = controller.get();
		activity.onScaleEnd(pinch(activity, 3f));
		controller.start().postCreate(null).resume().visible();
		View surface = activity.findViewById(R.id.surfaceView1);
		List<Camera.Size> sizes = activity.camera.getParameters().getSupportedPreviewSizes();
		int index = sizes.indexOf(size(activity.camera));
		// Factors passed straight to onScaleEnd leave the size unchanged; only the touch gestures
		// below change it.
		for (float factor : new float[] { 2f, 0.5f, 1f }) {
			activity.onScaleEnd(pinch(activity, factor));
			assertEquals(sizes.get(index), size(activity.camera));
		}
		// two fingers spread from 200 to 600 px apart, or pinch from 600 to 200
		for (; index > 0; index--) {
			Launcher.pinch(surface, 200, 600);
			assertEquals(sizes.get(index - 1), size(activity.camera));
		}
		Launcher.pinch(surface, 200, 600);
		assertEquals("已是最大尺寸", ShadowToast.getTextOfLatestToast());
		// Each pinch moves to the next size up to the last index, where one more pinch shows a
		// toast and the size stays put.
		for (; index < sizes.size() - 1; index++) {
			Launcher.pinch(surface, 600, 200);
			assertEquals(sizes.get(index + 1), size(activity.camera));
		}
		Launcher.pinch(surface, 600, 200);
		assertEquals("已是最小尺寸", ShadowToast.getTextOfLatestToast());
		assertEquals(sizes.get(sizes.size() - 1), size(activity.camera));
	}

	@Test
	public void withAdbOnBatteryBroadcastsSetAndClearTheUsbFlag() {
		// false for a null context and for the default setting, true once adb_enabled is 1.
		assertFalse(AdbDebugObserver.isAdbEnabled(null));
		assertFalse(AdbDebugObserver.isAdbEnabled(app));
		Settings.Secure.putInt(app.getContentResolver(), "adb_enabled", 1);
		assertTrue(AdbDebugObserver.isAdbEnabled(app));
		PreviewActivity activity = start();
		// A plain broadcast reaches the receiver the activity registered: plugged USB sets the
		// flag and 0 clears it.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
		Device.idle(0);
		assertTrue(PreviewActivity.isUsbPlugged(activity));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		Device.idle(0);
		assertFalse(PreviewActivity.isUsbPlugged(activity));
	}

	@Test
	public void onApi8MovementOverHalfRefocusesOnceFocused() {
		feature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		PreviewActivity activity = start();
		// Focus is reported as done first, since only then does motion refocus.
		activity.onAutoFocus(true, activity.camera);
		// Each step changes one axis: x by 0.5, z by 0.5, then y by 0.6. A change of exactly 0.5
		// does not refocus, and 0.6 does.
		float[][] moves = { { 0, 0, 0 }, { 0.5f, 0, 0 }, { 0.5f, 0, -0.5f }, { 0.5f, 0.6f, -0.5f } };
		for (int i = 0; i < moves.length; i++) {
			SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(moves[i]).build();
			activity.onSensorChanged(event);
			assertEquals(i == moves.length - 1, shadowOf(activity.camera).hasRequestedAutoFocus());
		}
	}

	@Test
	public void backOnceAsksAgainAndBackTwiceFinishes() {
		PreviewActivity activity = start();
		for (int press = 1; press <= 2; press++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			Device.idle(0);
			// The first press only shows a toast; the second finishes the activity.
			assertEquals(press == 2, activity.isFinishing());
		}
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
	}
}
