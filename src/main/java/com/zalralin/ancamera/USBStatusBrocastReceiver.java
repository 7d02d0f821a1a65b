/*
 * Turns battery-change broadcasts into handler messages for the owner of the handler; broadcasts
 * with any other action send nothing.
 */
package com.zalralin.ancamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * Tells PreviewActivity's handler whether USB is plugged: message 19 when the battery broadcast's
 * plugged value is not 0, message 20 when it is 0.
 */
final class USBStatusBrocastReceiver extends BroadcastReceiver {

    final Handler handler;

    USBStatusBrocastReceiver(Handler handler) {
        this.handler = handler;
    }

    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as 0 and counts as unplugged. Any non-zero plugged value
            // counts as plugged, AC as well as USB.
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
                handler.sendEmptyMessage(19);
            } else {
                handler.sendEmptyMessage(20);
            }
        }
    }
}
