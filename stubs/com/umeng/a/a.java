/*
 * Plain stand-in for the outside analytics service (not its real code): every call only writes
 * what it is given to the log under the tag "analytics". Nothing is sent anywhere.
 */
package com.umeng.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
	private static final String TAG = "analytics";

	private a() {
	}

	/** The screen is paused: its session ends. */
	public static void a(Context context) {
		Log.i(TAG, "session end " + context.getClass().getSimpleName());
	}

	/** The screen is resumed: its session starts. */
	public static void b(Context context) {
		Log.i(TAG, "session start " + context.getClass().getSimpleName());
	}

	/** The screen is created. */
	public static void c(Context context) {
		Log.i(TAG, "created " + context.getClass().getSimpleName());
	}

	public static void a(Context context, String event) {
		Log.i(TAG, "event " + event);
	}

	public static void a(Context context, String event, String label) {
		Log.i(TAG, "event " + event + " " + label);
	}

	public static void a(Context context, String event, Map values) {
		Log.i(TAG, "event " + event + " " + values);
	}

	/** A timed event begins. */
	public static void b(Context context, String event) {
		Log.i(TAG, "begin " + event);
	}

	/** A timed event ends. */
	public static void c(Context context, String event) {
		Log.i(TAG, "end " + event);
	}
}
