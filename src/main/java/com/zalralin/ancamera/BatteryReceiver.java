/*
 * Handles battery-changed broadcasts by copying the plug state into the activity and by starting
 * the activity's network side on the first broadcast that finds startCount at zero or below.
 */
package com.zalralin.ancamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

final class BatteryReceiver extends BroadcastReceiver {

    final AnCameraActivity activity;

    BatteryReceiver(AnCameraActivity activity) {
        this.activity = activity;
    }

   /**
    * The usbStatus value is refreshed on every battery broadcast.
    */
   public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Zero means unplugged, and a missing extra is also read as 0.
            activity.usbStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (activity.startCount <= 0)
            {
            	activity.startNetwork();
                
                // Raising startCount after startNetwork stops later broadcasts from starting it
                // again.
                activity.startCount++;
            }
            Log.d("server", (new StringBuilder("usb status")).append(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)).toString());
        }
    }

}
