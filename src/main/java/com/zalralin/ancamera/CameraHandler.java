/*
 * Dispatches messages by their what code. Codes 3, 8 and 9 show the tip with the same number. Code
 * 4 disables the start button as "connecting", and code 2 shows tip 2 and re-enables the button,
 * each only while the activity is not connected. Code 1 marks the activity connected, code 5 runs
 * the com.umeng.b.b calls with an UpdateResponseListener, and any other code is ignored.
 */
package com.zalralin.ancamera;

import android.os.Handler;
import android.os.Message;

final class CameraHandler extends Handler {

    final AnCameraActivity activity;

    CameraHandler(AnCameraActivity activity) {
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        switch (message.what)  {
        // Start Server failed
        case 8:
            activity.showTips(8);
            break;

        case 3:
            activity.showTips(3);
            break;
            
        case 9:
            activity.showTips(9);
            return;

        case 4:
            if (!activity.connected) {
            	activity.startButton.setText(activity.getResources().getString(R.string.connecting));
            	activity.startButton.setEnabled(false);
            }
            break;
            
        case 2:
        	if(false==activity.connected){
				activity.showTips(2);
				activity.startButton.setText(activity.getResources().getString(R.string.start));				
				activity.startButton.setEnabled(true);
			}
           break;
        // connected
        case 1:
            activity.startButton.setText(this.activity.getResources().getString(R.string.connectedTips));
            activity.startButton.setEnabled(false);
            // This handler never clears connected, so once it is set, later 2 and 4 messages leave
            // the button alone.
            activity.connected = true;
            break;
            
        // update
        case 5:
        	com.umeng.b.b.a(activity);
        	com.umeng.b.b.a();
        	com.umeng.b.b.a(new UpdateResponseListener(this));
            break;
        }
    }
}
