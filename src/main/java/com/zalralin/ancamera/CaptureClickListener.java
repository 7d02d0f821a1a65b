/*
 * A click starts the activity's network side through the same startNetwork call that
 * BatteryReceiver makes, but here without the startCount check.
 */
package com.zalralin.ancamera;

import android.view.View;

final class CaptureClickListener  implements android.view.View.OnClickListener {
	
    final AnCameraActivity activity;

    CaptureClickListener(AnCameraActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
    	
    	activity.startNetwork();
    }
    }
