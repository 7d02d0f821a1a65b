/*
 * Streams live camera preview frames as JPEG over a socket and advertises the device so a client
 * can connect. onResume opens the camera, sets preview size, format and frame rate, registers the
 * activity as preview callback and starts a ServerThread. onPreviewFrame sends each frame behind
 * an 8-byte header to outputStream whenever clientSocket is connected. startNetwork chooses Wi-Fi
 * or USB from the active network, usbStatus and the ADB setting, broadcasts an announcement on
 * Wi-Fi and posts handler messages. onPause and onStop call releaseResources, which closes both
 * sockets and releases the camera, so onResume must build everything again.
 */
package com.zalralin.ancamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AnCameraActivity extends Activity implements PreviewCallback,
		SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * Set by chooseSize in onResume unless useFixedSize is on.
	 */
	Size previewSize;
	Camera camera = null;
	/**
	 * Set by releaseResources and cleared again by startDataThread.
	 */
	boolean stopping = false;
	ServerSocket serverSocket = null;
	/**
	 * Both ports are advertised in the announcement string built by startNetwork.
	 */
	int serverPort = 1234;
	private int prepareNetworkPort = 1235;
	Socket clientSocket = null;
	OutputStream outputStream = null;
	/**
	 * One buffer shared by every frame; writeHeader overwrites all 8 bytes before each write.
	 */
	private byte[] header = new byte[8];

	ServerThread dataThread = null;

	// connect type
	public int connectMode = 0;
	/**
	 * Values stored in connectMode by startNetwork; showTips picks its message for mode 2 from
	 * them.
	 */
	static final int CONNECT_AS_NOONE = 0;
	static final int CONNECT_AS_WIFI = 1;
	static final int CONNECT_AS_USB = 2;
	static final int CONNECT_AS_DISABLE = 3;

	Button startButton;

	/**
	 * Upper bound used by pickFrameRate.
	 */
	int maxFrameRate = 20;

	/**
	 * When true, fixedPreviewSize must be non-null before onResume runs, because it is read
	 * without a check.
	 */
	boolean useFixedSize = false;
	Size fixedPreviewSize;

	public Boolean connected = false;
	private IntentFilter batteryFilter = new IntentFilter();
	private WifiManager.MulticastLock multicastLock;
	/**
	 * startNetwork treats -1 as not yet reported and 0 as no USB; any other value means USB is
	 * present.
	 */
	int usbStatus = -1;

	/**
	 * onResume only counts up while this is 0 or below and calls startNetwork once it is positive:
	 * starting from -1, the first resume gives 0, the second gives 1, the third starts the
	 * network.
	 */
	int startCount = -1;
	/**
	 * While 0, onResume chooses and sets the preview format and frame rate; afterwards that step
	 * is skipped.
	 */
	int formatInitCount = 0; 
	/**
	 * Holds the connectMode from the first startNetwork call; reportStatus uses it to pick a
	 * suffix.
	 */
	int initialMode = -1;

	long frameCount = 0;

	/**
	 * onStop reports "fail" while this is 0.
	 */
	int connectResult = 0;
	int streamMode = 0;

	private BroadcastThread secondaryBroadcastThread;
	private BroadcastThread primaryBroadcastThread;

	/**
	 * Message codes used here: 2 is posted 2 s after a successful startNetwork, 4 after 500 ms, 5
	 * five seconds after onCreate, 9 when ADB is disabled; onPause removes 1, 2, 4 and 5.
	 */
	Handler handler = new CameraHandler(this);

	public BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

	List supportedSizes = null;

	/**
	 * Stops streaming and frees the camera; called from onPause, onStop, surfaceCreated on
	 * failure, and onResume when a camera is still held.
	 */
	private void releaseResources() {
		this.stopping = true;
		// Blocks the calling thread, the UI thread for pause and stop, for one second before the
		// sockets are closed.
		SystemClock.sleep(1000);
		try {
			if ((this.serverSocket != null) && (!serverSocket.isClosed())) {
				this.serverSocket.close();
			}
			if ((clientSocket != null) && (clientSocket.isConnected())) {
				this.clientSocket.close();
			}
		} catch (IOException ex) {
			serverSocket = null;
			clientSocket = null;
		} finally {
			// Both sockets end up null on every path, which lets startDataThread start a new
			// server later, since it only acts while serverSocket is null.
			serverSocket = null;
			clientSocket = null;
		}

		if (this.camera != null) {
			// The preview is stopped and the callback cleared before release, so no further
			// onPreviewFrame call arrives for this camera.
			this.camera.stopPreview();
			this.camera.setPreviewCallback(null);
			try {
				this.camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.camera.release();
			this.camera = null;
		}
	}

	private View.OnClickListener startClickListener = new CaptureClickListener(
			this);

	/**
	 * Mode 16 only dismisses a visible dialog; codes without a case keep the connectFailTips text.
	 */
	void showTips(int mode) {
		Resources resources = getResources();

		String title = getResources().getString(R.string.connectFailTips);
		switch (mode) {
		case 7: {
			title = resources.getString(R.string.openCameraFailTips);
		}
			break;
		case 6: {
			title = resources.getString(R.string.disconnectTips);
		}
			break;
		case 2: {
			if (connectMode == CONNECT_AS_USB) {
				title = resources.getString(R.string.connectUSBTips);
			} else if (connectMode == CONNECT_AS_WIFI) {
				title = resources.getString(R.string.connectWifiTips);
			} else if (connectMode == CONNECT_AS_DISABLE) {
				title = resources.getString(R.string.turnOnUSBDebugTips);
			} else {
				title = resources.getString(R.string.connectFailOtherTips);
			}
		}
			break;
		case 8: {
			title = resources.getString(R.string.networkFaildTips);
		}
			break;
		case 9: {
			title = resources.getString(R.string.useUSBTips);
		}
			break;
		case 3: {
			title = this.getResources().getString(R.string.useWifiOrUSBTips);
		}
			break;
		case 16: {
			if ((tipsDialog != null) && (tipsDialog.isShowing())) {
				tipsDialog.dismiss();
			}
			return;
		}
		default:
			break;
		}

		// A new dialog is built only when none is showing, so a tip requested while another is
		// visible is dropped.
		if ((tipsDialog == null) || (!tipsDialog.isShowing())) {
			tipsDialog = new CustomDialog(this, DialogType.DIALOG_ALERT_OK);
			tipsDialog.setBackgrounds(getResources().getDrawable(
					R.drawable.common_background_dialog), getResources()
					.getDrawable(R.drawable.dialog_btn), getResources()
					.getDrawable(R.drawable.dialog_btn));

			tipsDialog.setButtons(new DismissClickListener(this),
					new CloseDialogListener(this), title);
			tipsDialog.show();
		}
	}

	CustomDialog tipsDialog = null;

	/**
	 * Sorts the caller's list in place, then keeps the last rate not above maxFrameRate and stops
	 * at the first one above it; in ascending order [15, 24, 30] with a max of 20 this returns 15.
	 * A single-entry list is returned as is, even above the max, and if the first rate already
	 * exceeds the max the result stays maxFrameRate.
	 */
	private Integer pickFrameRate(List listRate) {
		Integer pickRate = this.maxFrameRate;
		Collections.sort(listRate, new IntegerComparator(this));
		if (listRate.size() == 1) {
			pickRate = (Integer) listRate.get(0);
		} else {
			for (Iterator iterator = listRate.iterator(); iterator.hasNext();) {
				Integer rate = (Integer) iterator.next();
				if (rate.intValue() > this.maxFrameRate) {
					break;
				}
				pickRate = rate;
			}
		}

		return pickRate;
	}

	/**
	 * Five marker bytes, then the length as a 24-bit big-endian number; 70000 (0x011170) gives
	 * 0x01, 0x11, 0x70, and bits above 24 are dropped.
	 */
	private void writeHeader(long length) {
		header[0] = 0x53; // S
		header[1] = 0x45; // E
		header[2] = 0x53; // S
		header[3] = 0x45; // E
		header[4] = 0x64; // d
		header[5] = (byte) ((length >> 16) & 0xFF);
		header[6] = (byte) ((length >> 8) & 0xFF);
		header[7] = (byte) ((length >> 0) & 0xFF);
	}

	/**
	 * Adds a suffix to the status from initialMode; any other initialMode value sends nothing.
	 */
	private void reportStatus(String status) {
		if (initialMode == CONNECT_AS_NOONE || initialMode == -1) {
			com.umeng.a.a.a(this, "user_status", status);
		} else if (initialMode == CONNECT_AS_WIFI) {
			com.umeng.a.a.a(this, "user_status", status + "_" + "Fwifi");
		} else if (initialMode == CONNECT_AS_USB) {
			com.umeng.a.a.a(this, "user_status", status + "_" + "Fusb");
		} else if (initialMode == CONNECT_AS_DISABLE) {
			com.umeng.a.a.a(this, "user_status",
					status + "_" + "Fusb_dis");
		}

	}

	// converts a YUV 4:2:0 semi-planar frame (VU interleaved) to ARGB pixels
	private static void yuvToArgb(int[] rgb, byte[] yuv, int width,
			int height) {
		// The first width*height bytes are the Y plane; chroma follows, with one V,U byte pair per
		// 2x2 pixel block, so row pairs share one chroma row of width bytes.
		int frameSize = width * height;
		int yIndex = 0;
		for (int row = 0; row < height; row++) {
			int uvIndex = frameSize + (row >> 1) * width;
			int u = 0;
			int v = 0;
			for (int col = 0; col < width; col++, yIndex++) {
				// BT.601 conversion in fixed point scaled by 1024: 1192, 1634, 833, 400 and 2066
				// are 1.164, 1.596, 0.813, 0.391 and 2.018 times 1024.
				int y = (yuv[yIndex] & 0xff) - 16;
				if (y < 0) {
					y = 0;
				}
				// A new V,U pair is read on even columns and reused for the odd column after it.
				if ((col & 1) == 0) {
					v = (yuv[uvIndex++] & 0xff) - 128;
					u = (yuv[uvIndex++] & 0xff) - 128;
				}

				int y1192 = y * 1192;
				int r = y1192 + v * 1634;
				int g = y1192 - v * 833 - u * 400;
				int b = y1192 + u * 2066;

				// 262143 is 2^18 - 1, the largest 8-bit value times 1024.
				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				// The shifts move bits 10 to 17 of each channel into their ARGB byte; Y 235 with
				// neutral chroma gives y 219, 219*1192 = 261048, and 261048 >> 10 = 254.
				rgb[yIndex] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while no client socket is connected.
		if ((this.clientSocket != null) && (clientSocket.isConnected())) {
			frameCount++;
			Camera.Parameters parameters = camera.getParameters();
			Integer format = Integer.valueOf(parameters.getPreviewFormat());
			// A JPEG frame is already compressed and goes out as is.
			if (format.intValue() == ImageFormat.JPEG) {
				writeHeader(data.length);
				try {
					outputStream.write(header);
					outputStream.write(data);
					outputStream.flush();
				} catch (IOException ex) {
					ex.printStackTrace();
					try {
						clientSocket.close();
						clientSocket = null;
						onSocketBreak();
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			} else {
				// Fallback size, used only when the parameters report no preview size.
				int w = 420;
				int h = 320;

				if (parameters.getPreviewSize() != null) {
					w = parameters.getPreviewSize().width;
					h = parameters.getPreviewSize().height;
					Log.i("server", "onPreviewFrame getPreviewSize().width "
							+ w + "height " + h);
				}

				byte[] result = null;
				// YuvImage exists only from API level 8, so API 7 converts to a Bitmap and encodes
				// at quality 80; formats other than NV21, YUY2 and RGB_565 drop the frame.
				if (Build.VERSION.SDK_INT == 7) {// 2.1
					Log.i("server", "android.os.Build.VERSION.SDK_INT == 7");
					Bitmap bmp = null;
					if ((format.intValue() == ImageFormat.NV21)
							|| (format.intValue() == ImageFormat.YUY2)) {
						int[] rgb = new int[data.length];
						yuvToArgb(rgb, data, w, h);
						bmp = Bitmap.createBitmap(rgb, w, h,
								Bitmap.Config.RGB_565);
					} else {
						if (format.intValue() == ImageFormat.RGB_565) {
							bmp = BitmapFactory.decodeByteArray(data, 0,
									data.length);
						} else {
							return;
						}
					}

					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(
							localByteArrayOutputStream);
					try {
						bmp.compress(Bitmap.CompressFormat.JPEG, 80,
								localBufferedOutputStream);
						localBufferedOutputStream.flush();
						localBufferedOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					result = localByteArrayOutputStream.toByteArray();
				} else {
					Log.i("server", "android.os.Build.VERSION.SDK_INT !!!!!= 7");
					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					// Compresses the raw frame directly at quality 60.
					YuvImage localYuvImage = new YuvImage(data, format.intValue(), w, h, null);
					localYuvImage.compressToJpeg(new Rect(0, 0, w, h), 60,
							localByteArrayOutputStream);
					result = localByteArrayOutputStream.toByteArray();
				}

				// The header must precede the body, since it carries the body's byte count.
				writeHeader(result.length);

				try {
					this.outputStream.write(header);
					Log.i("server", "onPreviewFrame socket write");
					this.outputStream.write(result);
					this.outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						clientSocket.close();
						clientSocket = null;
						onSocketBreak();
					} catch (IOException exception) {
						exception.printStackTrace();

					}
				}
				Log.i("server", "onPreviewFrame socket write OK, quit onPreviewFrame");
			}
		}
	}

	private static String getLocalIpHex(Context context) {
		WifiInfo info = ((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

		if (null == info) {
			return "";
		}

		// WifiInfo packs the address with the first octet in the lowest byte, so ip0 is the first
		// octet.
		int ipAddress = info.getIpAddress();
		int ip0 = ipAddress & 0xFF;
		int ip1 = (ipAddress >> 8) & 0xFF;
		int ip2 = (ipAddress >> 16) & 0xFF;
		int ip3 = (ipAddress >> 24) & 0xFF;
		String ipStr = String.valueOf(ip0) + "." + String.valueOf(ip1) + "."
				+ String.valueOf(ip2) + "." + String.valueOf(ip3);
		StringTokenizer ipTok = new StringTokenizer(ipStr, ".");
		String hexStr = "";
		while (ipTok.hasMoreTokens()) {
			String tmpStr = ipTok.nextToken();
			long temp = Integer.parseInt(tmpStr);
			String Hex = Long.toHexString(temp);
			if (Hex.length() == 2)
				hexStr += Hex;
			else
				hexStr += "0" + Hex;
		}
		return hexStr;
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.a.a.b(this);
		// Drops a camera still held from an earlier resume before opening a new one.
		if (this.camera != null) {
			releaseResources();
		}
		boolean available = true;
		try {
			// Camera.open can return null or throw; either case ends in showTips(7).
			this.camera = Camera.open();

			if (this.camera == null) {
				available = false;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			available = false;
		}

		if (available) {
			int rotation = 0;
			// Maps display rotation to preview rotation: natural orientation gives 90, a quarter
			// turn gives 0.
			switch (getWindowManager().getDefaultDisplay().getOrientation()) {
			case Surface.ROTATION_0:
				rotation = 90;
				break;
			case Surface.ROTATION_90:
				rotation = 0;
				break;
			case Surface.ROTATION_180:
				rotation = 270;
				break;
			case Surface.ROTATION_270:
				rotation = 180;
			}
			Camera.Parameters parameter = this.camera.getParameters();
			// setDisplayOrientation exists from API level 8 and is looked up by reflection; a
			// failure there is ignored and leaves the default orientation.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				// set the display orientation through reflection
				try {
					Method method = camera.getClass().getMethod(
							"setDisplayOrientation", int.class);
					if (method != null) {
						method.invoke(camera, rotation);
					}
				} catch (Exception ex) {
				}
			} else {
				// Before API 8, the rotation is passed as "orientation" and "rotation" camera
				// parameters.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					parameter.set("orientation", "portrait");
					parameter.set("rotation", rotation);
				}
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					parameter.set("orientation", "landscape");
					parameter.set("rotation", rotation);
				}
				try {
					camera.setParameters(parameter);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.i("server", "initOrietation camera.setParameters fail");
				}
			}

			// Collects the chosen settings, sent once with the "camera_param" event.
			Map data = new HashMap();

			Camera.Parameters localParameters = this.camera.getParameters();
			if (useFixedSize) {
				localParameters.setPreviewSize(fixedPreviewSize.width,
						fixedPreviewSize.height);
				data.put("viewSize",
						Integer.toString(fixedPreviewSize.width) + "*"
								+ Integer.toString(fixedPreviewSize.height));
			} else {
				this.supportedSizes = localParameters.getSupportedPreviewSizes();
				if ((supportedSizes != null) && (supportedSizes.size() != 0)) {
					// Caps the preview at 480 on both sides; the non-empty check above keeps
					// chooseSize from reading an empty list.
					previewSize = chooseSize(supportedSizes, 480, 480);
					Log.i("camera", " " + previewSize.width
							+ previewSize.height);
					localParameters.setPreviewSize(previewSize.width,
							previewSize.height);
					data.put("viewSize",
							Integer.toString(previewSize.width) + "*"
									+ Integer.toString(previewSize.height));
				}
			}

			if (this.formatInitCount == 0) {
				List listFormat = localParameters
						.getSupportedPreviewFormats();
				// Prefers JPEG, since onPreviewFrame then sends frames without re-encoding;
				// otherwise NV21, otherwise the first listed format.
				Integer pickFormat = ImageFormat.JPEG;
				if ((listFormat != null) && (listFormat.size() != 0)) {
					if (listFormat.contains(pickFormat)) {
						pickFormat = ImageFormat.JPEG;
					} else if (listFormat.contains(Integer.valueOf(ImageFormat.NV21))) {
						pickFormat = ImageFormat.NV21;
					} else {
						pickFormat = (Integer) listFormat.get(0);
					}
					localParameters.setPreviewFormat(pickFormat.intValue());
					Log.i("server", "viewformat" + pickFormat);
					data.put("viewformat", pickFormat.toString());
				} else {
					data.put("viewformat", "-1");
				}
				List listframeRate = localParameters
						.getSupportedPreviewFrameRates();
				if ((listframeRate != null) && (listframeRate.size() != 0)) {
					Integer pickFrameRate = pickFrameRate(listframeRate);
					localParameters.setPreviewFrameRate(pickFrameRate);
					data.put("viewFrameRate", pickFrameRate.toString());
				} else {
					data.put("viewFrameRate", "-1");
				}
				com.umeng.a.a.a(this, "camera_param", data);
				formatInitCount++;
			}

			// If setParameters throws, setPreviewCallback in the same block is skipped and no
			// frames are delivered.
			try {
				camera.setParameters(localParameters);
				camera.setPreviewCallback(this);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i("server", "setupResouces camera.setParameters fail");
			}
			// A surface that outlived the pause is not created again, so the preview starts here.
			if (surfaceReady) {
				surfaceCreated(surfaceHolder);
			}
			// Starts the server whether or not the network step below runs.
			startDataThread();
			if (startCount > 0) {
				startNetwork();
			} else {
				startCount++;
			}
		} else {
			com.umeng.a.a.a(this, "ocam_err");
			showTips(7);
		}

	}

	/**
	 * Returns false and posts a delayed message when neither Wi-Fi nor usable USB is found; runs
	 * on the calling thread, which it can block for up to 1.5 s while waiting for usbStatus or 0.5
	 * s between broadcasts.
	 */
	final boolean startNetwork() {
		boolean result = true;

		Message msg = Message.obtain();
		NetworkInfo wifiInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Wi-Fi wins whenever the active network is a connected Wi-Fi network, whatever usbStatus
		// holds.
		if ((wifiInfo != null)
				&& (wifiInfo.getState() == NetworkInfo.State.CONNECTED)
				&& (wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			Log.i("server", "Connect_AS_WIFI");
			connectMode = CONNECT_AS_WIFI;
			result = true;
		} else {
			Log.i("server", "mUSB_STATUS" + usbStatus);

			// Waits up to three times 500 ms for usbStatus to leave -1.
			if (usbStatus == -1) {
				SystemClock.sleep(500);
			}
			if (usbStatus == -1) {
				SystemClock.sleep(500);
			}
			if (usbStatus == -1) {
				SystemClock.sleep(500);
			}

			int flag = -1;
			if ((usbStatus == 0) || (usbStatus == -1)) {
				flag = -1;
			} else {
				// USB counts only with ADB enabled in secure settings; a 0 there leads to flag -2.
				int debugFlag = android.provider.Settings.Secure.getInt(
						getContentResolver(),
						android.provider.Settings.Secure.ADB_ENABLED, 0);

				Log.i("server",
						"Settings.Secure.ADB_ENABLED" + debugFlag);
				if (debugFlag == 0) {
					com.umeng.a.a.a(this, "adb_disable");
					flag = -2;
				} else {
					flag = 0;
				}
			}

			switch (flag) {
			case 0: {
				Log.i("server", "Connect_AS_USB");
				connectMode = CONNECT_AS_USB;
				result = true;
			}
				break;
			case -2: {
				Log.i("server",
						"Connect_AS_NOONE --> MESSAGE_OPEN_ENABLE_ADB_DEBUG");
				connectMode = CONNECT_AS_DISABLE;
				msg.what = 9;
				result = false;
			}
				break;
			default: {
				connectMode = CONNECT_AS_NOONE;
				result = false;
			}
			}
		}

		if (initialMode == -1) {
			initialMode = connectMode;
		}

		if (!result) {
			// The message has what 9 when ADB is disabled and keeps Message.obtain's default of 0
			// otherwise.
			handler.sendMessageDelayed(msg, 100);
		}

		if (!result) {
			Log.i("server", "startNetwork return false");
		} else {
			if (connectMode == CONNECT_AS_WIFI) {
				showVerifyCode();
				// With the default ports the text is "ppp:1:1234:1235:" followed by the hex
				// address, sent by two broadcast threads on ports 7788 and 7790, started 500 ms
				// apart.
				String announcement = "ppp:1:" + serverPort + ":"
						+ prepareNetworkPort + ":"
						+ getLocalIpHex(AnCameraActivity.this);

				primaryBroadcastThread = new BroadcastThread(
						AnCameraActivity.this, announcement, 7788);
				primaryBroadcastThread.start();

				SystemClock.sleep(500);

				secondaryBroadcastThread = new BroadcastThread(
						AnCameraActivity.this, announcement, 7790);
				secondaryBroadcastThread.start();
			}

			Message msgMonitor = Message.obtain();
			msgMonitor.what = 2;
			handler.sendMessageDelayed(msgMonitor, 2000);

			handler.sendEmptyMessageDelayed(4, 500);
			// Has no effect when a server thread is already running.
			startDataThread();
		}

		return result;
	}

	private void onSocketBreak() {
		showTips(6);
		connected = false;
		startButton.setText(getResources().getString(R.string.start));
		startButton.setEnabled(true);
		com.umeng.a.a.a(this, "socket_break");

	}

	/**
	 * Starts a daemon ServerThread only when there is neither a server socket nor a running
	 * thread, so repeated calls start at most one.
	 */
	private void startDataThread() {
		this.stopping = false;
		if (this.serverSocket == null) {
			Log.i("server", "will start DataThread");
			if (dataThread == null) {
				try {
					Log.i("server", "start DataThread");
					dataThread = new ServerThread(this);
					dataThread.setDaemon(true);
					dataThread.start();
				} catch (IllegalThreadStateException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called by the ServerThread as it ends, so that startDataThread starts a new one.
	 */
	void onServerStopped() {
		dataThread = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.title_reslution);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 lists the camera's supported preview sizes in a dialog.
		switch (item.getItemId()) {
		case 0:
			List previewSizeList = camera.getParameters()
					.getSupportedPreviewSizes();
			CameraSizeAdapter sizeAdapter = new CameraSizeAdapter(this, this,
					previewSizeList);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.title_reslution);
			b.setCancelable(true);
			b.setAdapter(sizeAdapter, new PreviewSizeClickListener(this,
					sizeAdapter));
			b.show();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the last size at least as wide and as tall as the current best and within both limits;
	 * for 320x240, 640x480, 480x320 with a 480x480 cap it returns 480x320. Without a fit it
	 * returns the first entry, so the list must be non-empty.
	 */
	static Size chooseSize(List sizes, int maxW, int maxH) {
		Size find = null;
		int calcW = 0;
		int calcH = 0;
		if (sizes.size() > 0) {
			for (Iterator i = sizes.iterator(); i.hasNext();) {
				Size s = (Size) i.next();
				if ((s.width >= calcW) && (s.height >= calcH)
						&& (s.width <= maxW) && (s.height <= maxH)) {
					calcW = s.width;
					calcH = s.height;
					find = s;
					Log.i("camera", "w=" + s.width + " h=" + s.height);
				}
			}
		}

		return find == null ? (Size) sizes.get(0) : find;
	}

	public void onStop() {
		super.onStop();
		releaseResources();
		showTips(16);
		// Reports "fail" or a success status from connectResult and streamMode.
		if (connectResult == 0) {
			reportStatus("fail");
		} else {
			if (streamMode == CONNECT_AS_WIFI) {
				reportStatus("suceess_" + "wifi");
			} else if (streamMode == CONNECT_AS_USB) {
				reportStatus("suceess_" + "usb");
			} else {
				reportStatus("suceess_" + "noone");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.batteryReceiver);
		// Releases the lock acquired in onCreate.
		multicastLock.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		connected = false;
		startButton.setText(getResources().getString(R.string.start));
		startButton.setEnabled(true);
		// Pending messages are removed so none fires while the camera and sockets are released.
		handler.removeMessages(4);
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(5);
		com.umeng.a.a.a(this);
		releaseResources();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		com.umeng.a.a.c(this);
		this.batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(this.batteryReceiver, this.batteryFilter);
		setContentView(R.layout.main);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Held until onDestroy.
		multicastLock = wifiManager.createMulticastLock("mydebuginfo");
		multicastLock.acquire();

		startButton = (Button) findViewById(R.id.startBtn);
		startButton.setOnClickListener(startClickListener);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		surfaceHolder = surfaceView.getHolder();
		// Older Android versions need push buffers for a camera preview surface.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);

		// Posts message 5 to fire five seconds after creation.
		handler.sendEmptyMessageDelayed(5, 5000);
		
		findViewById(R.id.changeResolutionBtn).setOnClickListener(this);
	}

	/**
	 * Shows the hex-encoded Wi-Fi address from getLocalIpHex as the verify code.
	 */
	private void showVerifyCode() {
		String ipHex = getLocalIpHex(this);
		((TextView) findViewById(R.id.textView1)).setText(getResources()
				.getString(R.string.verifyCodeTips) + ipHex);
	}

	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Lets onResume tell whether a surface is already available.
	 */
	private boolean surfaceReady = false;

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (previewSize == null) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeResolutionBtn:
			startActivity(new Intent(this, Settings.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Also called directly by onResume when the surface outlived a pause; an IOException from
	 * setPreviewDisplay releases the camera and sockets.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				// Autofocus works only while the preview runs.
				camera.autoFocus(null);
				Log.i("camera", "after set camera");
			} catch (IOException ex) {
				releaseResources();
				ex.printStackTrace();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so onResume waits for a fresh surfaceCreated callback instead of using a
		// destroyed surface.
		surfaceReady = false;
	}

}
