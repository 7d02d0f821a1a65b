/*
 * Plain stand-in for the outside self-update service (not its real code). a(Context) asks for the
 * check; the answer goes to the listener on the main thread once the caller's own calls are done:
 * 2 (only over Wi-Fi) when the active network is not Wi-Fi, else 1 (no update). It never offers an
 * update and never goes on the network.
 */
package com.umeng.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class b {
	private static final String TAG = "update";
	private static e listener;

	private b() {
	}

	/** Asks for the update check. */
	public static void a(final Context context) {
		Log.i(TAG, "check asked");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				NetworkInfo info = ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				boolean wifi = info != null && info.isConnected()
						&& info.getType() == ConnectivityManager.TYPE_WIFI;
				if (listener != null) {
					listener.a(wifi ? 1 : 2, null);
				}
			}
		});
	}

	/** The check's option call; the stand-in has no options. */
	public static void a() {
		Log.i(TAG, "option");
	}

	/** Sets the listener that the check answers. */
	public static void a(e updateListener) {
		listener = updateListener;
	}

	/** Would offer the given update; the stand-in never has one. */
	public static void a(Context context, f response) {
		Log.i(TAG, "no update to offer");
	}
}
