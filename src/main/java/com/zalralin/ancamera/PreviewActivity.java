/*
 * Opens a camera and shows its preview on a surface view sized to the chosen preview resolution.
 * Once onStreamReady hands over a network stream, it sends preview frames as JPEG, each preceded
 * by an 8-byte header. initCamera runs from onResume and on camera switches; it restores each
 * camera's saved resolution from shared preferences, while changeScale and applyPreviewSize move
 * through previewSizes and save the new choice. Connection progress lives in stateFlags and
 * outputStream, and a failed write drops the stream and starts a fresh connection. Static one-line
 * wrappers let other classes in the package reach private members.
 */
package com.zalralin.ancamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own surface, preview-frame, stream, sensor, autofocus, touch and scale
 * listener, so every callback shares the fields below directly.
 */
public class PreviewActivity extends Activity implements Callback, OnClickListener,
		PreviewCallback, StreamListener, SensorEventListener, AutoFocusCallback, OnTouchListener,
		OnScaleGestureListener {
	/**
	 * Message codes posted to handler, some delayed; onKeyDown also posts the literal code 13.
	 */
	static final int MSG_CONNECT_FAIL = 2;

	static final int MSG_CHECK_UPDATE = 5;
	static final int MSG_CLIENT_COUNT_CHANGE = 6;
	static final int MSG_OPEN_CAMERA_FAIL = 7;
	static final int MSG_FLASH_OFF = 11;
	static final int MSG_REFRESH_URL = 17;
	static final int MSG_NO_WIFI_CONNECTTED = 21;
	public static int clientCount = 0;
	int stateFlags = 0; // 状态标记位，CONNECTING 位表示正在连接 socket
	private static final int CONNECTING = 2;
	Handler handler = new PreviewHandler(this);
	private TextView statusText;
	private USBStatusBrocastReceiver batteryReceiver;
	private Button lightButton;
	CustomDialog dialog;

	/**
	 * Fed by onTouch and onTouchEvent; its results reach onScaleBegin and onScaleEnd.
	 */
	private ScaleGestureDetector scaleDetector;
	/**
	 * True while changeScale is running; onScaleBegin refuses a new gesture while it is set, and
	 * every return path of changeScale clears it.
	 */
	private boolean scaling;
	/**
	 * Steps sizeIndex through previewSizes in the order the camera reported them. Direction 0
	 * moves to the previous entry and 1 to the next; any other value only logs. The new index is
	 * then applied through applyPreviewSize.
	 */
	private void changeScale(int direction) {
		synchronized (lock) {
			if (scaling) {
				return;
			}
			scaling=true;
			// An empty list would make previewSizes.get throw below, so bail out and clear the
			// flag.
			if (previewSizes == null || previewSizes.isEmpty()) {
				scaling = false;
				return;
			}
			Log.i("PreviewActivity","scale "+direction);
			if (direction==0) {
				sizeIndex--;
				Toast.makeText(this, "scale up "+sizeIndex, Toast.LENGTH_SHORT).show();
				// Clamp at the first entry. For example, from index 0 the decrement gives -1,
				// which is reset to 0 with no size change.
				if (sizeIndex < 0) {
					sizeIndex = 0;
					Toast.makeText(this, "已是最大尺寸", Toast.LENGTH_SHORT).show();
					scaling = false;
					return;
				}
				Size newSize = previewSizes.get(sizeIndex);
				applyPreviewSize(newSize);
			} else if (direction==1) {
				sizeIndex++;
				// Clamp at the last entry. With 5 sizes and index 4, the increment gives 5, which
				// is reset to 4.
				if (sizeIndex >= previewSizes.size()) {
					sizeIndex = previewSizes.size() - 1;
					Toast.makeText(this, "已是最小尺寸", Toast.LENGTH_SHORT).show();
					scaling = false;
					return;
				}

				Size newSize = previewSizes.get(sizeIndex);
				applyPreviewSize(newSize);
			}
			scaling=false;
		}

	}

	// 供其他类调用的辅助方法
	static void scaleUp(PreviewActivity activity) {
		// Only direction 0 is exposed here.
		activity.changeScale(0);
	}

	private Size previewSize;
	private WifiManager.MulticastLock multicastLock;
	private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
	/**
	 * Returns the last size, in list order, that fits within 480x480 and is at least as wide and
	 * as tall as the previous pick. If none qualifies, it falls back to the first entry. For
	 * 640x480, 480x320, 320x240, 176x144 it returns 480x320. An empty list throws at list.get(0),
	 * so callers check emptiness first.
	 */
	private static Size pickPreviewSize(List<Size> list) {
		Size lastSize = null;
		int w = 0, h = 0;
		if (list.size() > 0) {
			for (Size size : list) {
				if (size.width >= w && size.height >= h && size.width <= 480
						&& size.height <= 480) {
					w = size.width;
					h = size.height;
					lastSize = size;
					Log.i("camera", "w=" + size.width + " h=" + size.height);
				}
			}
		}

		if (lastSize == null) {
			lastSize = list.get(0);
		}
		return lastSize;
	}

	private static Camera openCamera(int cameraId) {
		Camera c = null;
		if (android.os.Build.VERSION.SDK_INT > 8) {
			// An index past the last camera is clamped to the last one. For example, index 1 on a
			// one-camera device opens camera 0.
			if (cameraId >= Camera.getNumberOfCameras()) {
				cameraId = Camera.getNumberOfCameras() - 1;
			}
			try {
				c = Camera.open(cameraId);
			} catch (Exception e) {
				// Camera.open() will throw an exception if the camera is not
				// available
				// (e.g., in use,
				// or does not exist)
			}
		} else {
			try {
				c = Camera.open();
			} catch (Exception e) {
				// Camera.open() will throw an exception if the camera is not
				// available
				// (e.g., in use,
				// or does not exist)
			}
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Set through markStreaming and cleared when a frame write fails.
	 */
	boolean streaming = false;
	long startTime = 0;

	static void markStreaming(PreviewActivity activity) {
		activity.streaming = true;
	}

	/**
	 * Keys carry the camera index, so each camera remembers its own resolution; commit writes
	 * synchronously before returning.
	 */
	private void saveCameraSize(int w, int h, int index) {
		Log.i("PreviewActivity", "svae preview size " + w + " " + h + " index:" +index);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Meise_pref", MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putInt("camera_width_"+index, w);
		edit.putInt("camera_height_"+index, h);
		edit.commit();
	}

	/**
	 * Monitor held by changeScale only; previewSize uses the activity's own monitor instead.
	 */
	private Object lock = new Object();
	/**
	 * Rebuilt by initCamera from the camera's supported sizes; sizeIndex points into it.
	 */
	private List<Size> previewSizes = new ArrayList<Size>();
	private int sizeIndex = 0;
	/**
	 * Toggled between 0 and 1 by switchCamera and persisted under camera_index, which initCamera
	 * reads back.
	 */
	volatile int cameraIndex = 0;

	/**
	 * Applies a new preview size. It stops the preview, records the size, resizes the surface
	 * view, saves the size for the current camera, pushes the parameters (a rejected set is
	 * ignored), then restarts the preview and reattaches the frame callback so streaming
	 * continues.
	 */
	private void applyPreviewSize(Size s) {
		if (camera == null) {
			return;
		}
		Parameters parameters = camera.getParameters();
		if (parameters == null) {
			return;
		}
		camera.stopPreview();
		// onPreviewFrame reads width and height under this same monitor.
		synchronized (this) {
			previewSize = s;
		}
		parameters.setPreviewSize(s.width, s.height);
		adjustSurfaceHeight(s);
		saveCameraSize(s.width,s.height,cameraIndex);
		try {
			
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
		}
		camera.startPreview();
		// Attached after startPreview so frames flow to onPreviewFrame again.
		camera.setPreviewCallback(this);
	}

	static void updatePreviewSize(PreviewActivity activity, Size size) {
		activity.applyPreviewSize(size);
	}

	static void showAlertDialog(PreviewActivity activity, String message) {
		// Only one alert at a time: a call while a dialog is showing does nothing.
		if (activity.dialog == null || !activity.dialog.isShowing()) {
			activity.dialog = new CustomDialog(activity, DialogType.DIALOG_ALERT_OK);
			activity.dialog.setBackgrounds(activity.getResources().getDrawable(R.drawable.common_background_dialog),
					activity.getResources().getDrawable(R.drawable.dialog_btn),
					activity.getResources().getDrawable(R.drawable.dialog_btn));
			activity.dialog.setButtons(new PreviewDismissListener(activity), new PreviewCloseListener(activity), message);
			activity.dialog.show();
		}
	}

	static void clearDialog(PreviewActivity activity) {
		activity.dialog = null;
	}

	// 预览画面是旋转后显示的，所以高度按预览宽高比由视图宽度算出
	private void adjustSurfaceHeight(Size size) {
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		// For example, a view 720 px wide with a 640x480 preview gets 720 * 640 / 480 = 960 px of
		// height.
		layoutParams.height = (int) ((float) (size.width * layoutParams.width) / size.height);
		surfaceView.setLayoutParams(layoutParams);
	}

	private WifiConnection serverConnection;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	View startButton;
	Camera camera;
	/**
	 * Changing the flash mode is done with the preview stopped and restarted around setParameters.
	 * Turning the torch on schedules MSG_FLASH_OFF after 2 * 60 * 1000 = 120000 ms; turning it off
	 * cancels that pending message.
	 */
	private void setFlashLight(boolean on) {
		if (camera != null) {
			Parameters parameters = camera.getParameters();
			if (parameters != null)

			{
				camera.stopPreview();
				if (on) {
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					handler.sendEmptyMessageDelayed(MSG_FLASH_OFF,
							2 * 60 * 1000);
					Toast.makeText(this, getResources().getString(R.string.flashLightProtectedTips),Toast.LENGTH_LONG).show();
				} else {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					handler.removeMessages(MSG_FLASH_OFF);
					surfaceView.setOnClickListener(this);
				}
				try {
					
					camera.setParameters(parameters);
				} catch (RuntimeException e) {
				}
				camera.startPreview();
			}
		}
	}

	static void switchFlashLight(PreviewActivity activity, boolean on) {
		activity.setFlashLight(on);
	}

	static boolean isConnecting(PreviewActivity activity) {
		// Bit value 2 is CONNECTING; bit value 1 is read by isUsbPlugged.
		return (activity.stateFlags & CONNECTING) != 0;
	}

	static boolean isUsbPlugged(PreviewActivity activity) {
		return (activity.stateFlags & 1) != 0;
	}

	/**
	 * Flipped by the light button before each setFlashLight call.
	 */
	private boolean lightOn = false;
	/**
	 * Cleared by focusCamera and set by onAutoFocus; onSensorChanged refocuses only while it is
	 * true.
	 */
	private boolean focused = false;
	private SensorManager sensorManager;
	private android.hardware.Sensor sensor;
	/**
	 * Makes the first sensor reading become the baseline, so it produces zero deltas.
	 */
	private boolean sensorPrimed = true;
	private float lastX;
	private float lastY;
	private float lastZ;

	/**
	 * Any index other than 1 switches to 1, so the index only alternates between 0 and 1. The
	 * resolution button is disabled while the camera is reopened.
	 */
	final void switchCamera() {
		if (cameraIndex == 1) {
			cameraIndex = 0;
		} else {
			cameraIndex = 1;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Meise_pref", MODE_PRIVATE);
		// initCamera reads the index back from preferences, so it must be committed first, or the
		// old camera would be reopened.
		sharedPreferences.edit().putInt("camera_index", cameraIndex).commit();
		changeResolutionBtn.setEnabled(false);
		initCamera();
		changeResolutionBtn.setEnabled(true);
	}
	private View changeCameraBtn;
	private View changeResolutionBtn;
	/**
	 * Reopens the camera chosen in preferences, first closing any open one. A failed open posts
	 * MSG_OPEN_CAMERA_FAIL. It then sets a focus mode, rebuilds previewSizes, restores the saved
	 * or a middle size, sets the display rotation, and starts the preview.
	 */
	void initCamera() {
		Log.i("PreviewActivity", "init camera");
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Meise_pref", MODE_PRIVATE);
		cameraIndex = sharedPreferences.getInt("camera_index", 0);
		if (camera != null) {
			closeCamera();
		}
		camera = openCamera(cameraIndex);
		if (camera == null) {
			handler.sendEmptyMessage(MSG_OPEN_CAMERA_FAIL);
			return;
		}
		Parameters parameters = camera.getParameters();
		if (parameters != null)

		{
			if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)){
				// Above API 8, continuous video focus is used when listed; otherwise auto focus is
				// used, with any exception from the query swallowed.
				if (android.os.Build.VERSION.SDK_INT > 8) {
					List<String> supportedFocusModes = parameters
							.getSupportedFocusModes();
					if (supportedFocusModes != null
							&& supportedFocusModes
									.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					}
				} else {
					try {
						List<String> supportedFocusModes = parameters
								.getSupportedFocusModes();
						if (supportedFocusModes != null
								&& supportedFocusModes
										.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
							parameters
									.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
					} catch (Exception e) {
					}
				}
			}
			previewSizes.clear();
			List<Size> supportedPreviewSizes = parameters
					.getSupportedPreviewSizes();
			for (Size s : supportedPreviewSizes) {
				// Integer division makes this a loose check: 640x480 gives 160 and 160, while
				// 800x480 gives 200 and 160 and is logged. Every size is added either way.
				if (s.width / 4 != s.height / 3) {
					Log.i("PreviewActivity", "not 4:3 " + s.width + " "
							+ s.height);
				}
				previewSizes.add(s);
			}
			// Returning here also skips the orientation and preview setup below.
			if (previewSizes == null || previewSizes.size() == 0) {
				return;
			}
			Size defaultSize = PreviewActivity.pickPreviewSize(supportedPreviewSizes);

			// With nothing saved yet, width and height default to pickPreviewSize's choice, which
			// is in the list, so the loop below finds it. The else branch runs only when a saved
			// size is no longer offered.
			int width = sharedPreferences.getInt("camera_width_"+cameraIndex, defaultSize.width);
			int height = sharedPreferences.getInt("camera_height_"+cameraIndex, defaultSize.height);
			boolean lastSizeSupported = false;
			synchronized (this) {
				previewSize = defaultSize;
			}

			for (Size s : previewSizes) {
				if (s.width == width && s.height == height) {
					lastSizeSupported = true;
					sizeIndex = previewSizes.indexOf(s);
					synchronized (this) {
						previewSize = s;
					}
					break;
				}
			}
			if (lastSizeSupported) {
				parameters.setPreviewSize(width, height);

			} else {
				// For example, 9 sizes give index 4.
				int index = previewSizes.size() / 2; // 取中值
				Size newSize = previewSizes.get(index);
				//把默认尺寸换到中间
				parameters
						.setPreviewSize(newSize.width, newSize.height
						);
				previewSize = newSize;
				sizeIndex = index;

			}

			adjustSurfaceHeight(previewSize);
			// Saved so the next initCamera for this camera restores the same size.
			saveCameraSize(previewSize.width,previewSize.height,cameraIndex);
			try {
				camera.setParameters(parameters);
				
			} catch (RuntimeException e) {
			}
		}

		// Maps display rotation to a preview rotation. For example, ROTATION_0 gives 90 and
		// ROTATION_90 gives 0.
		int rotation = this.getWindowManager().getDefaultDisplay().getOrientation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 90; break;
			case Surface.ROTATION_90: degrees = 0; break;
			case Surface.ROTATION_180: degrees = 270; break;
			case Surface.ROTATION_270: degrees = 180; break;
		}

		// setDisplayOrientation exists from API 8; older devices get raw orientation and rotation
		// parameters instead.
		if (android.os.Build.VERSION.SDK_INT >= 8) {  
			camera.setDisplayOrientation(degrees);
		} else {
			Parameters params = camera.getParameters();
			if(params!=null){
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  
		        { 
		            params.set("orientation", "portrait");   
		            params.set("rotation", degrees); // 应用于 imageCapture  
		        } 
		        
		        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  
		        {   
		            params.set("orientation", "landscape");  
		            params.set("rotation", degrees); // 应用于 imageCapture
		        }
		        try{
		        	camera.setParameters(params);
		        }catch (RuntimeException e) {
				}
		        
			}
			
		}
		// restartPreview reattaches the callback once the preview is running.
		camera.setPreviewCallback(null);
		restartPreview();
		// Autofocus works only while the preview runs; on API 8 it then starts the motion refocus.
		if (android.os.Build.VERSION.SDK_INT <= 8) {
			focusCamera();
		}
	}

	/**
	 * Releases the camera in order: stop the preview, drop the callback, detach the surface,
	 * release. Nulling the field makes later calls skip.
	 */
	private void closeCamera() {
		Log.i("PreviewActivity", "closeCamera");
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			try {
				camera.setPreviewDisplay(null);
			} catch (IOException e) {
			}
			camera.release();
			camera = null;
		}
	}

	final void focusCamera() {
		Log.i("PreviewActivity", "focus camera");
		// Reset so motion refocus waits until this focus attempt reports back in onAutoFocus.
		focused = false;
		if (camera != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
		{
			Log.i("PreviewActivity", "focus camera 2");
			camera.autoFocus(this);
		}
	}

	/**
	 * Binds the surface holder, starts the preview and reattaches the frame callback. A failed
	 * binding is only logged and the preview is still started; surfaceCreated calls this again
	 * once the surface exists.
	 */
	final void restartPreview() {
		Log.i("PreviewActivity", "reset camera");
		if (camera == null) {
			Log.e("PreviewActivity", "camera is null");
			return;
		}

		try {
			
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(null);
		} catch (IOException ex) {
			Log.e("PreviewActivity", "set holder fail");
		}
		camera.startPreview();
		camera.setPreviewCallback(this);
	}

	/**
	 * Frames are sent only while this is non-null. It is cleared on a failed write, in onDestroy,
	 * and when a new connection object is created.
	 */
	OutputStream outputStream;

	public final void onWaitingForClient() {
		// StreamListener callback; the UI reaction happens in the handler.
		handler.sendEmptyMessage(MSG_CONNECT_FAIL);
	}

	/**
	 * Counts connection tries since the last start with preserve false.
	 */
	int  attempts;

	/**
	 * Starts or repeats a connection. With preserve false the counter restarts at 1; with true it
	 * grows, for example from 2 to 3. An existing WifiConnection is reused, and only a new one
	 * clears outputStream.
	 */
	private void startConnection(
			boolean preserve) {
			
		if (!preserve) {
			attempts = 0;
			
		}
		attempts ++;
		if (serverConnection == null) {
			outputStream = null;
			serverConnection = new WifiConnection(this, this);
		}
		
		serverConnection.connect();

		stateFlags |= CONNECTING;

		// Without Wi-Fi the CONNECTING bit is cleared, a tip is shown and MSG_NO_WIFI_CONNECTTED
		// follows in 3 s. With Wi-Fi, any pending no-Wi-Fi message is cancelled,
		// ConnectTimeoutTask runs after 3 s, and the local address is shown.
		if (!WifiConnection.isWifiConnected(this)) {
			stateFlags
					&= ~CONNECTING;

			this.statusText.setText(getResources().getString(R.string.noWifiTips));
			handler.sendEmptyMessageDelayed(MSG_NO_WIFI_CONNECTTED, 3000);
		} else {

			handler.removeMessages(MSG_NO_WIFI_CONNECTTED);
			handler.postDelayed(new ConnectTimeoutTask(this),3000);
			this.statusText.setText(WifiConnection.getLocalIpHex(this));
		}

	}

	static void connect(PreviewActivity activity, boolean preserve) {
		activity.startConnection(preserve);
	}

	/**
	 * Wires the buttons and surface view, creates the scale detector, and schedules
	 * MSG_CHECK_UPDATE after 5 s. The camera switch button appears only above API 8 with more than
	 * one camera, and the light button is enabled only if the device reports a flash.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startButton = findViewById(R.id.startBtn);
		startButton.setOnClickListener(this);
		this.changeResolutionBtn = findViewById(R.id.changeResolutionBtn);
		changeResolutionBtn.setOnClickListener(this);
		changeCameraBtn = findViewById(R.id.changeCameraBtn);
		changeCameraBtn.setOnClickListener(this);
		if (android.os.Build.VERSION.SDK_INT > 8
				&& Camera.getNumberOfCameras() > 1) {
			changeCameraBtn.setVisibility(View.VISIBLE);
		}
		this.lightButton = (Button) findViewById(R.id.switchLightButton);
		lightButton.setOnClickListener(this);
		// 如果没有闪光灯功能
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			lightButton.setEnabled(false);
		} else {
			lightButton.setEnabled(true);
		}

		statusText = ((TextView) findViewById(R.id.textView1));
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		surfaceView.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
		// Camera preview needs push buffers on platforms before API 11; later versions ignore the
		// type.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		scaleDetector=new ScaleGestureDetector(this, this);
		surfaceView.setOnTouchListener(this);
		com.umeng.a.a.c(this);
		handler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, 5000);
		
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// Lets the Wi-Fi interface receive multicast packets; held until onDestroy.
		this.multicastLock = wifi.createMulticastLock("meise");
		multicastLock.acquire();
	}

	@Override
	protected void onDestroy() {
		// Pending messages and runnables are removed first so none runs against the destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		outputStream = null;
		// Ends the whole process after cleanup.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent paramKeyEvent) {
		// Back goes to message 13, which finishes only on a second press within 2 s.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.sendEmptyMessage(13);
			return true;
		}
		return super.onKeyDown(keyCode, paramKeyEvent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The refresh is scheduled again in onResume.
		this.handler.removeMessages(MSG_REFRESH_URL);
		// onResume registers it again.
		unregisterReceiver(wifiReceiver);
		// Releasing the camera here leaves it free while the activity is in the background;
		// onResume reopens it through initCamera.
		closeCamera();
		// The listener is registered only on API 8 in onResume, so it is removed only there.
		if (android.os.Build.VERSION.SDK_INT == 8) {
			sensorManager.unregisterListener(this);

		}
		if (this.serverConnection != null) {
			this.serverConnection.disconnect();
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera paramCamera) {
		// Frames arrive from the camera whether or not a client exists; without a stream each one
		// is dropped.
		if (null != outputStream) {
			int imageFormat = paramCamera.getParameters().getPreviewFormat();
			// JPEG 格式的帧直接发送，其余格式先压缩成 JPEG
			byte[] jdata = data;
			// JPEG frames need no recompression.
			if (imageFormat != ImageFormat.JPEG) {
				int width, height;
				synchronized (this) {
					width = previewSize.width;
					height = previewSize.height;
				}
				// YuvImage exists only from API 8, so API 7 converts by hand. NV21 or YUY2 becomes
				// ARGB, RGB_565 is decoded, and any other format drops the frame.
				if (android.os.Build.VERSION.SDK_INT == 7) {
					Log.i("PreviewActivity",
							"android.os.Build.VERSION.SDK_INT == 7");
					Bitmap image;
					if (imageFormat == ImageFormat.NV21
							|| imageFormat == ImageFormat.YUY2) {

						// Y 平面之后是交错存放的 V/U 数据，逐像素转换为 ARGB
						int[] argb = new int[data.length];
						int r, g, b;
						int y1192, y, u, v;
						// dY is the size of the Y plane; for 320x240 it is 76800 bytes. Pixel row
						// i reads chroma from row i >> 1 after it, so two pixel rows share one
						// chroma row.
						final int dY = height * width;
						int uvp;
						for (int i = 0, k = 0; i < height; i++) {
							uvp = dY + (i >> 1) * width;
							u = v = 0;
							for (int j = 0; j < width; j++, k++) {
								y = (data[k] & 0xFF) - 16;
								if (0 > y) {
									y = 0;
								}
								// One V/U pair covers two neighbouring pixels, so it is read only
								// on even columns.
								if ((j & 1) == 0) {
									v = (data[uvp++] & 0xFF) - 128;
									u = (data[uvp++] & 0xFF) - 128;
								}
								y1192 = 1192 * y;
								r = (y1192 + 1634 * v);
								g = (y1192 - 833 * v - 400 * u);
								b = (y1192 + 2066 * u);
								// Channels are clamped to 18 bits, 262143 = 2^18 - 1; the shifts
								// then keep the top 8 bits. At the maximum, (r << 6) & 0xff0000
								// gives 0xff0000, (g >> 2) & 0xff00 gives 0xff00 and (b >> 10) &
								// 0xff gives 0xff.
								r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
								g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
								b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
								argb[k] = 0xff000000
										| ((r << 6) & 0xff0000)
										| ((g >> 2) & 0xff00)
										| ((b >> 10) & 0xff);
							}
						}
						Bitmap bmp = Bitmap.createBitmap(argb, width,
								height, Bitmap.Config.RGB_565);

						image = bmp;

					} else if (imageFormat != ImageFormat.RGB_565) {

						return;
					} else {

						image = BitmapFactory.decodeByteArray(data, 0,
								data.length);
					}
					ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

					BufferedOutputStream outstr = new BufferedOutputStream(
							jpegStream);
					try {
						// JPEG quality 50, the same as the YuvImage path below.
						image.compress(Bitmap.CompressFormat.JPEG, 50,
								outstr);
						outstr.flush();
						outstr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					jdata = jpegStream.toByteArray();
				} else {
					ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

					// The Date stamps only feed the timing log.
					Date d0 = new Date();
					YuvImage outputYuv = new YuvImage(data, imageFormat,
							width, height, null);

					Date d1 = new Date();
					outputYuv.compressToJpeg(new Rect(0, 0, width,
							height), 50, jpegStream);
					Date d2 = new Date();
					jdata = jpegStream.toByteArray();
					Date d3 = new Date();
					Log.i("time", " " + (d1.getTime() - d0.getTime()) + " "
							+ (d2.getTime() - d1.getTime()) + " "
							+ (d3.getTime() - d2.getTime()) + " "
							+ (d3.getTime() - d0.getTime()));

				}
			}
			try {

				// An 8-byte header: five fixed marker bytes, then the JPEG length in three
				// big-endian bytes, which holds lengths up to 16777215. For example, 70000 =
				// 0x011170 is sent as 0x01, 0x11, 0x70.
				this.outputStream
						.write(new byte[] { 'S', 'E', 'S', 'E', 'd',
								(byte) (jdata.length >> 16 & 0xFF),
								(byte) (jdata.length >> 8 & 0xFF),
								(byte) (0xFF & jdata.length >> 0) });

				this.outputStream.write(jdata);

				this.outputStream.flush();
			} catch (IOException e) {
				Log.i("PreviewActivity", "write io exception");
				// On a failed write: disconnect, mark not streaming, notify the client count
				// change, and start a fresh connection with the counter reset. Clearing
				// outputStream makes later frames skip sending.
				this.serverConnection.disconnect();
				streaming = false;

				handler.sendEmptyMessage(MSG_CLIENT_COUNT_CHANGE);
				startConnection(false);
				com.umeng.a.a.a(this, "socket_break");
				this.outputStream = null;
			}

		}

	}

	@Override
	protected void onResume() {
		com.umeng.a.a.b(this);
		Log.i("PreviewActivity", "resume");
		super.onResume();
		// On API 8 only, the accelerometer drives refocus; the manager and sensor are created on
		// first resume and reused.
		if (android.os.Build.VERSION.SDK_INT == 8) {
			Log.i("PreviewActivity", "initSensorFocus");

			if (sensorManager == null) {
				sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
				sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
			}
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Reopens the camera released in onPause.
		initCamera();
		
		// The battery-change receiver, built once and given the handler, is registered only when
		// AdbDebugObserver.isAdbEnabled returns true.
		if (AdbDebugObserver.isAdbEnabled(this)) {
			if (null==batteryReceiver) {
			batteryReceiver = new USBStatusBrocastReceiver(handler);
			}
			IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			this.registerReceiver(batteryReceiver, batteryFilter);
		}

		registerReceiver(wifiReceiver,
				new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

		handler.sendEmptyMessageDelayed(MSG_REFRESH_URL, 3000);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Feeds the pinch detector for touches on the preview surface.
		scaleDetector.onTouchEvent(event);
		// Not consumed, so the view's own click handling still turns a tap into onClick.
		return false;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event){
		Log.i("PreviewActivity", "onTouchEvent");
	    // Touches outside the surface view reach the same detector.
	    return scaleDetector.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder paramSurfaceHolder,
			int paramInt1, int paramInt2, int paramInt3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
		// If the camera opened before the surface existed, binding now attaches the preview to the
		// valid surface.
		if (this.camera != null) {
			this.restartPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {

		case R.id.switchLightButton:
			lightOn = !lightOn;
			setFlashLight(lightOn);

			break;
		case R.id.changeCameraBtn:
			switchCamera();
			break;
		case R.id.startBtn:
			startButton.setEnabled(false);
			startConnection(false);
			break;
		case R.id.changeResolutionBtn:
			
			// Nothing to offer without an open camera and a size list.
			if(camera==null||previewSizes==null||previewSizes.size()==0){
				break;
			}
			
			int camId=cameraIndex;
			SharedPreferences sharedPreferences = getSharedPreferences(
					"Meise_pref", MODE_PRIVATE);
			// With nothing saved, the first listed size counts as current.
			int camera_width = sharedPreferences.getInt("camera_width_"+camId, previewSizes.get(0).width);
			int camera_height = sharedPreferences.getInt("camera_height_"+camId,previewSizes.get(0).height);
			List<Size> list=new ArrayList<Camera.Size>();
			// The saved size is left out, so the dialog lists only other choices.
			for(Size s:previewSizes){
				if(s.width==camera_width&&s.height==camera_height){
					
				}else{
					list.add(s);
				}
			}
			
			ResolutionAdapter listAdapter = new ResolutionAdapter(this,this,list);
			AlertDialog.Builder dlgalert = new AlertDialog.Builder(this);
			dlgalert.setTitle(getResources().getString(R.string.title_reslution)+previewSize.width+"x"+previewSize.height);
			dlgalert.setCancelable(true);
			dlgalert.setAdapter(listAdapter,new ResolutionClickListener(this, listAdapter));
			dlgalert.show();
			break;
		case R.id.surfaceView1:
			// Tap on the preview starts an autofocus pass.
			focusCamera();
			break;
		}

	}


	/**
	 * 网络已经连上了，工作了。这里还是保持UI线程。只改变UI状态， 不执行其他工作。
	 */
	@Override
	public final void onStreamReady(OutputStream stream) {
		Log.i("PreviewActivity", "connect success");
		// The stream is handed to StreamReadyTask on the UI thread, because this callback may come
		// from another thread.
		this.runOnUiThread(new StreamReadyTask(this,stream));
	}

	@Override
	public void onAccuracyChanged(android.hardware.Sensor paramSensor, int paramInt) {
	}

	@Override
	public void onAutoFocus(boolean paramBoolean, Camera paramCamera) {
		Log.i("PreviewActivity", "onAutoFocus");
		// The success flag is ignored; any completed attempt enables motion refocus.
		focused = true;
	}

	/***
	 * 发生在主线程上
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event compares the axes with a baseline. While focused, a change above 0.5 on any
		// axis starts a new focus pass, and the baseline moves to the current reading. Movement
		// during a pass is measured later against the old baseline. For example, lastX 0.1 and x
		// 0.7 give 0.6, which refocuses.
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];
		float z = event.values[SensorManager.DATA_Z];

		if (sensorPrimed) {
			lastX = x;
			lastY = y;
			lastZ = z;
			sensorPrimed = false;
		}

		float deltaX = Math.abs(lastX - x);
		float deltaY = Math.abs(lastY - y);
		float deltaZ = Math.abs(lastZ - z);

		Log.i("PreviewActivity", " " + focused + " " + deltaX + " " + deltaY
				+ " " + deltaZ);
		if (focused) {

			// These are orthogonal axes
			if (deltaX > .5 || deltaY > .5 || deltaZ > .5) {
				focusCamera();
			}
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector arg0) {
		// Returning false keeps the detector measuring from the gesture start, so onScaleEnd sees
		// the total factor.
		return false;
	}

	//仅用于下面的动作用不产生多个变化。实际变化等手指拖放完毕再动作。
	@Override
	public boolean onScaleBegin(ScaleGestureDetector arg0) {
		return !scaling;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		//这个大致估算接近两个手指放两边，与中央的距离。
		float scale = detector.getScaleFactor();
		if (scale>2) {
			changeScale(0);
		}else if(scale<0.5){
			changeScale(1);
		}
		Log.i("PreviewActivity", "onScale"+scale);
	}
}
