/*
 * Checks the app's camera, image and network rules with exact values. Some are called directly,
 * and others through Device.call, which is given the class, the method name and the parameter
 * types. Each test builds its own inputs, from Camera.Size lists to shadowed Wi-Fi state, and
 * expects the two versions of a rule found in different classes to agree.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * JUnit makes a new test instance for each test method, so this field is read once per test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Camera.Size is an inner class, so a Camera from Camera.open(0) is needed to build the sizes,
	 * and it is released once they exist. Arguments come as width, height pairs: (640, 480, 320,
	 * 240) gives two sizes, and an odd count throws at wh[i + 1].
	 */
	private static List<Camera.Size> sizes(int... wh) {
		Camera camera = Camera.open(0);
		List<Camera.Size> sizes = new ArrayList<>();
		for (int i = 0; i < wh.length; i += 2) {
			sizes.add(camera.new Size(wh[i], wh[i + 1]));
		}
		camera.release();
		return sizes;
	}

	/**
	 * The target is null and there is a single List parameter. The result stays an Object, so
	 * assertEquals compares it with equals.
	 */
	private static Object pickPreviewSize(List<Camera.Size> sizes) throws Exception {
		return Device.call(null, PreviewActivity.class, "pickPreviewSize", new Class<?>[] { List.class }, sizes);
	}

	@Test
	public void sizeRulesKeepTheLastGrowingSizeThatFitsElseTheFirst() throws Exception {
		// With a 480 x 480 bound, 640 x 480 is too wide while 480 x 320 and 320 x 240 both fit,
		// and 480 x 320 is the expected pick. AnCameraActivity.chooseSize and PreviewActivity's
		// pickPreviewSize must agree on it.
		List<Camera.Size> sizes = sizes(640, 480, 480, 320, 320, 240);
		assertEquals(sizes.get(1), AnCameraActivity.chooseSize(sizes, 480, 480));
		assertEquals(sizes.get(1), pickPreviewSize(sizes));
		// Raising the bound to 640 x 480 lets the first size fit, and it is then the expected
		// pick.
		assertEquals(sizes.get(0), AnCameraActivity.chooseSize(sizes, 640, 480));
		// Neither 1280 x 720 nor 800 x 600 fits in 480 x 480, so the expected pick falls back to
		// the list's first entry.
		List<Camera.Size> tooBig = sizes(1280, 720, 800, 600);
		assertEquals(tooBig.get(0), AnCameraActivity.chooseSize(tooBig, 480, 480));
		assertEquals(tooBig.get(0), pickPreviewSize(tooBig));
	}

	@Test
	public void frameRateIsTheLastNotAboveTwentyElseTwentyButASingleRateStays() throws Exception {
		// The activity is only built, never created, so pickFrameRate runs on a bare instance.
		AnCameraActivity activity = Robolectric.buildActivity(AnCameraActivity.class).get();
		// Picks pair with lists by index. {15, 10} gives 15 and {30, 15, 24, 20} gives 20, the
		// largest rate not above 20. {25, 30} has no such rate and gives 20, while the lone {30}
		// stays 30 although it is above 20.
		Integer[][] lists = { { 30 }, { 25, 30 }, { 30, 15, 24, 20 }, { 15, 10 } };
		int[] picked = { 30, 20, 20, 15 };
		for (int i = 0; i < lists.length; i++) {
			// Each list is copied into a new ArrayList, so every call gets its own resizable list.
			// picked[i] is boxed, so the call must return an Integer to be equal.
			assertEquals(picked[i], Device.call(activity, AnCameraActivity.class, "pickFrameRate",
					new Class<?>[] { List.class }, new ArrayList<>(Arrays.asList(lists[i]))));
		}
		IntegerComparator comparator = new IntegerComparator(activity);
		// Integer.MIN_VALUE - Integer.MAX_VALUE wraps to 1, so these extreme pairs would get the
		// wrong sign from a comparison done by subtraction.
		assertTrue(comparator.compare(Integer.MIN_VALUE, Integer.MAX_VALUE) < 0);
		assertTrue(comparator.compare(Integer.MAX_VALUE, Integer.MIN_VALUE) > 0);
		assertEquals(0, comparator.compare(7, 7));
	}

	@Test
	public void nv21ToArgbReadsVThenUAndSharesAChromaRowBetweenTwoRows() throws Exception {
		// 4x2: luma white, black, red, red on both rows; chroma pairs neutral, then red (V 240, U 90)
		byte[] yuv = { (byte) 235, 16, 81, 81, (byte) 235, 16, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90 };
		// Eight luma bytes and one interleaved chroma row of two pairs, 12 bytes in all, make the
		// 4 x 2 NV21 layout. argb holds one int per pixel.
		int[] argb = new int[8];
		Device.call(null, AnCameraActivity.class, "yuvToArgb", new Class<?>[] { int[].class, byte[].class, int.class,
				int.class }, argb, yuv, 4, 2);
		// Y 235 with neutral chroma must give 0xFFFEFEFE, Y 16 black, and Y 81 with the red pair
		// 0xFFFE0000. row[i % 4] makes the second row repeat the first because both read the same
		// chroma row.
		int[] row = { 0xFFFEFEFE, 0xFF000000, 0xFFFE0000, 0xFFFE0000 };
		for (int i = 0; i < 8; i++) {
			// Comparing hex strings makes a failure show readable colours.
			assertEquals(Integer.toHexString(row[i % 4]), Integer.toHexString(argb[i]));
		}
	}

	@Test
	public void ipHexPadsEachByteAndTheBroadcastAddressFillsTheHostBits() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals("0a000001", WifiConnection.getLocalIpHex(app));
		assertEquals("0a000001", Device.call(null, AnCameraActivity.class, "getLocalIpHex",
				new Class<?>[] { Context.class }, app));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0501A8C0; // 192.168.1.5
		dhcp.netmask = 0x00FFFFFF; // 255.255.255.0
		shadowOf(wifi).setDhcpInfo(dhcp);
		// DhcpInfo keeps the first address byte lowest. The expected broadcast is ip | ~netmask:
		// 0x0501A8C0 | 0xFF000000 = 0xFF01A8C0, which reads 192.168.1.255.
		assertEquals("192.168.1.255", new WifiConnection(app, null).getBroadcastAddress().getHostAddress());
	}

	@Test
	public void broadcastThreadSendsToTheConfiguredBroadcastAddress() throws Exception {
		Launcher.wifiOnLoopback(app);
		AnCameraActivity activity = Robolectric.buildActivity(AnCameraActivity.class).get();
		// run() is called directly, so the send happens on the test thread before the log is
		// awaited. The log text is matched exactly as written.
		new BroadcastThread(activity, "ppp:1:1234:1235:7f000001", 7790).run();
		Device.awaitLog("server", "broadSocket sended", 1);
	}
}
