/*
 * Reacts to a settings change by reading whether USB debugging (Settings.Secure.ADB_ENABLED) is
 * on, then sends message 2001 to a handler when it is on and 2000 when it is off.
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class AdbDebugObserver extends ContentObserver {

	/**
	 * A null context counts as off, and so does an unset value, which is read as 0.
	 */
	public static boolean isAdbEnabled(Context context) {
        if (context != null)
            return android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.ADB_ENABLED, 0) != 0;
        else
        	return false;
    }
	
	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.i("DebugModeObserver", "onChange");
		Handler handler = (Handler)this.handlerRef.get();
		// If the weakly held handler has been collected, the change is dropped.
		if (handler != null) {
			if (isAdbEnabled((Context)this.contextRef.get())) {
				// The return keeps message 2000 from also being sent.
				handler.sendEmptyMessage(2001);
				return;
			}
			handler.sendEmptyMessage(2000);
		}
		
	}

	WeakReference handlerRef;
	WeakReference contextRef;
	protected AdbDebugObserver() {
		super(null);
	}

}
