/*
 * Acts as a small host for the app on the JVM. main passes the class to JUnit so that the
 * Robolectric runner builds the Android environment, and run() then plays the system's part. It
 * prepares a device with two cameras, flash, autofocus and loopback Wi-Fi, then keeps its own
 * stack of activity controllers and loops. Each pass advances the main looper by the real time
 * that has passed, applies starts and finishes, feeds one frame to the top camera, prints any
 * change on screen and carries out at most one input line. The test classes reuse cameras,
 * wifiOnLoopback, frame, tap and pinch.
 */
package com.zalralin.ancamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app under Robolectric, the Android host here, as a user runs it: starts Splash (or,
 * with -Dstart=AnCameraActivity, that activity), follows the activities the app starts, feeds the
 * camera about ten frames a second and takes input lines from standard input:
 * "tap <view id name>", "pick <n>", "menu <n>", "pinch in", "pinch out", "back". It prints the
 * app's log and the screen whenever it changes, and ends when the app ends the process, when
 * standard input closes, or after -Dseconds=N.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class Launcher {

	public static void main(String[] args) {
		// JUnitCore runs the class through its RobolectricTestRunner, which creates the Android
		// environment. Each failure's stack trace is printed.
		JUnitCore.runClasses(Launcher.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
		// Exits explicitly, so a non-daemon thread that is still running cannot keep the JVM
		// alive.
		System.exit(0);
	}

	/** Gives the device n cameras: 0 faces back, 1 front. */
	static void cameras(int n) {
		for (int i = 0; i < n; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// CameraInfo.facing uses 0 for back and 1 for front, so the camera index doubles as
			// its facing value.
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	/** Puts the device on Wi-Fi at 127.0.0.1 (netmask 255.0.0.0) and the app's announcements on loopback. */
	static void wifiOnLoopback(Context context) throws IOException {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		context.getSharedPreferences("Meise_pref", 0).edit().putString("broadcast_address", "127.0.0.1")
				.putString("multicast_group", "127.0.0.1").commit();
	}

	/** A synthetic picture, moving with t, in the camera's current preview format and size. */
	static byte[] frame(Camera camera, int t) throws IOException {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		// For a JPEG preview format the frame is a real JPEG image. Only its red channel moves
		// with t, so consecutive frames differ.
		if (parameters.getPreviewFormat() == ImageFormat.JPEG) {
			BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					// Example: at t = 10, pixel (250, 3) has red (260 & 0xFF) = 4, green 3 and
					// blue 0x80.
					image.setRGB(x, y, ((x + t) & 0xFF) << 16 | (y & 0xFF) << 8 | 0x80);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpeg", out);
			return out.toByteArray();
		}
		// Any other format is filled as NV21: a full-size luma plane followed by interleaved
		// chroma at half height, width*height*3/2 bytes in total. For 320x240 that is 115200
		// bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// Luma is a horizontal ramp shifted by t that wraps through the byte cast. Chroma 128
			// is neutral, so the picture is grey.
			nv21[i] = i < size.width * size.height ? (byte) (i % size.width + t) : (byte) 128;
		}
		return nv21;
	}

	/** A finger's tap at the view's centre: a touch down and up, then the click that the view posts. */
	static void tap(View view) {
		long time = SystemClock.uptimeMillis();
		// Both events share one down time, and the up comes 50 ms later, well inside a tap rather
		// than a long press.
		view.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_DOWN, 1, view, 0));
		view.dispatchTouchEvent(fingers(time, time + 50, MotionEvent.ACTION_UP, 1, view, 0));
		// Running the main looper delivers the click that was posted before tap returns, so the
		// caller can check its effects right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Two fingers on a line through the view's centre, moving in ten steps from "from" px apart to
	 * "to" px apart. The scale detector ends a gesture under 170 px, so both spans stay above that.
	 */
	static void pinch(View view, float from, float to) {
		long time = SystemClock.uptimeMillis();
		// The pointer index sits in the action's upper bits. Shifting 1 into them marks pointer 1,
		// the second finger, as the one going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_DOWN, 1, view, from));
		view.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_POINTER_DOWN | second, 2, view, from));
		for (int i = 1; i <= 10; i++) {
			// Step i uses the span from + (to - from) * i / 10. A pinch from 600 to 200 passes
			// 560, 520 and so on down to 200.
			view.dispatchTouchEvent(fingers(time, time + 20 * i, MotionEvent.ACTION_MOVE, 2, view, from + (to - from) * i / 10));
		}
		// Timestamps keep rising in 20 ms steps so the detector sees one continuous gesture: the
		// last move at +200, the second finger up at +220, the first finger up at +240.
		view.dispatchTouchEvent(fingers(time, time + 220, MotionEvent.ACTION_POINTER_UP | second, 2, view, to));
		view.dispatchTouchEvent(fingers(time, time + 240, MotionEvent.ACTION_UP, 1, view, to));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Puts count fingers on a horizontal line through the view's centre: finger 0 at centre minus
	 * span/2 and finger 1 at centre plus span/2. For a 400 px wide view and span 200 they sit at x
	 * 100 and 300; with count 1 the single finger sits span/2 left of centre.
	 */
	private static MotionEvent fingers(long down, long time, int action, int count, View view, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = view.getWidth() / 2f + (i == 0 ? -span : span) / 2;
			coords[i].y = view.getHeight() / 2f;
			coords[i].pressure = 1;
		}
		// The trailing arguments are meta state 0, buttons 0, x and y precision 1, device 0, edge
		// flags 0, the touchscreen source and flags 0.
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * Activities this host has started, oldest first; the last one is on screen. The main loop
	 * runs only while this stack is non-empty.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * The last printed screen text, so show prints a screen only when it changes.
	 */
	private String screen = "";
	/**
	 * How many toasts have already been reported.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		// The app's log lines go to standard output, interleaved with the printed screens.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		cameras(2);
		// The flash and autofocus features are declared so the app turns on its light and focus
		// paths.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		wifiOnLoopback(app);

		LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
		// Reading standard input blocks, so a daemon thread moves lines into a queue that the loop
		// polls. The empty string marks the end of input, and a blank line typed by the user trims
		// to the same value.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					input.add(line.trim());
				}
			} catch (IOException e) {
				// standard input is gone: end as when it closes
			}
			input.add("");
		});
		reader.setDaemon(true);
		reader.start();

		String start = System.getProperty("start", "Splash");
		// The start property names a class in this package. An unknown name makes Class.forName
		// throw out of run, which JUnit then reports as a failure.
		start(new Intent(app, Class.forName(getClass().getPackage().getName() + "." + start)));
		// After the first screen's onCreate, as a device delivers it (Robolectric would call a
		// receiver registered in onCreate at once)
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",
				BatteryManager.BATTERY_PLUGGED_USB));
		String seconds = System.getProperty("seconds");
		// Without -Dseconds the deadline is Long.MAX_VALUE, so only the app or the input ends the
		// loop. With -Dseconds=30 the loop stops about 30 s after this point.
		long end = seconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + 1000L * Long.parseLong(seconds);
		long last = System.currentTimeMillis();
		for (int t = 0; !stack.isEmpty(); t++) {
			long now = System.currentTimeMillis();
			// The main looper is advanced by the real time since the last pass, so the app's
			// delayed messages fire at about wall-clock pace. The first pass advances by roughly 0
			// ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// follow may finish the last activity. The check that follows stops the loop before it
			// reads an empty stack.
			follow();
			if (stack.isEmpty() || now >= end) {
				break;
			}
			Activity top = stack.get(stack.size() - 1).get();
			// Only these two activities have a camera field. A frame is fed only while that camera
			// is open, and t moves the picture on each pass.
			Camera camera = top instanceof PreviewActivity ? ((PreviewActivity) top).camera
					: top instanceof AnCameraActivity ? ((AnCameraActivity) top).camera : null;
			if (camera != null) {
				shadowOf(camera).invokePreviewCallback(frame(camera, t));
			}
			show(top);
			// Waiting up to 100 ms for input sets the pace at about ten passes a second while
			// still answering commands quickly.
			String line = input.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.isEmpty()) {
				break;
			} else if (line != null) {
				command(top, line);
			}
		}
		System.exit(0);
	}

	private void start(Intent intent) {
		try {
			// Runs create, start and resume through setup, and passes the intent on, so the
			// activity sees the extras the app put on it. The intent must name its component by
			// class.
			stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Does the host's part: starts what the top activity asked for and closes what finished. */
	private void follow() {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		// getNextStartedActivity removes the intent it returns, so if two activities are started
		// in one pass, each is followed on its own pass. It is read before the finishing check, so
		// an activity that starts another and then finishes hands over to the new one.
		Intent next = shadowOf(top.get()).getNextStartedActivity();
		if (top.get().isFinishing()) {
			stack.remove(top);
			top.pause().stop().destroy();
			// The activity underneath is brought back with restart and resume only when nothing
			// new was started; otherwise the new activity goes on top of it.
			if (next == null && !stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		} else if (next != null) {
			// A running activity that started another is paused and stopped, as the system does
			// when a new activity covers it.
			top.pause().stop();
		}
		if (next != null) {
			start(next);
		}
	}

	private void command(Activity activity, String line) {
		// The line was already trimmed, so words[0] is the command and words[1], when present, is
		// its argument.
		String[] words = line.split("\\s+");
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean dialogShows = dialog != null && dialog.isShowing();
		// A pinch needs one of these exact phrases and always acts on surfaceView1.
		boolean pinch = line.equals("pinch in") || line.equals("pinch out");
		if (words[0].equals("tap") && words.length == 2 || pinch) {
			String name = pinch ? "surfaceView1" : words[1];
			// The id is looked up by name at run time; getIdentifier returns 0 for a name the app
			// does not define.
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			// A showing dialog is searched first, so an id present in both the dialog and the
			// activity refers to the dialog's view.
			View view = dialogShows ? dialog.findViewById(id) : null;
			view = view != null ? view : activity.findViewById(id);
			if (view == null) {
				System.out.println("no view " + name);
			} else if (!pinch) {
				tap(view);
			} else if (words[1].equals("in")) {
				pinch(view, 600, 200);
			} else {
				pinch(view, 200, 600);
			}
		} else if (words[0].equals("pick") && words.length == 2 && dialogShows && dialog instanceof AlertDialog
				&& ((AlertDialog) dialog).getListView() != null) {
			// pick applies only to a showing AlertDialog with a list; otherwise the line falls
			// through to the usage text. A non-numeric n throws NumberFormatException, which ends
			// run as a failure.
			shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
		} else if (words[0].equals("menu") && words.length == 2) {
			// A fresh menu is filled by the activity's own onCreateOptionsMenu each time, so "menu
			// n" selects the nth item the activity adds.
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onOptionsItemSelected(menu.getItem(Integer.parseInt(words[1])));
		} else if (words[0].equals("back")) {
			// The key goes down and then up, as a real press arrives, so the activity can act on
			// either event.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			System.out.println("input: tap <view id name> | pick <n> | menu <n> | pinch in | pinch out | back");
		}
	}

	/** Prints the screen's texts when they changed, and each new toast. */
	private void show(Activity activity) {
		// The screen is the activity's name followed by its visible, non-empty texts in view-tree
		// order, then the same for a showing dialog.
		StringBuilder texts = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
		texts(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("\n  [dialog]");
			texts(dialog.getWindow().getDecorView(), texts);
		}
		if (!texts.toString().equals(screen)) {
			screen = texts.toString();
			System.out.println("=== screen: " + screen);
		}
		// Comparing the number of shown toasts catches a new toast even when its text repeats the
		// previous one.
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void texts(View view, StringBuilder texts) {
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
			if (!view.isEnabled()) {
				// Marks a text view or button that is shown but disabled.
				texts.append(" (off)");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
