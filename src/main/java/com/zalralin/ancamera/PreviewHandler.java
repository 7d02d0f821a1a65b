/*
 * Dispatches PreviewActivity events on the main thread according to msg.what. Cases ending in
 * break pick a message string, and control then reaches the single alert dialog at the end; that
 * string defaults to connectFailTips. Cases ending in return carry out their own action and show
 * no dialog from here. Unknown codes hit the default case and are ignored.
 */
package com.zalralin.ancamera;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

final class PreviewHandler extends Handler {
	final PreviewActivity activity;

	PreviewHandler(PreviewActivity activity) {
		this.activity = activity;
	}
	
	public final void handleMessage(Message msg) {
		Resources res = this.activity.getResources();
		// This is the fallback text for cases that break without choosing a more specific message.
		String message = res.getString(R.string.connectFailTips);
		
		switch (msg.what) {
		default:
			return;
		// The hint depends on state: a Wi-Fi attempt in progress takes priority, then a plugged
		// USB cable, then the generic tip. The start button is shown again so the user can retry.
		case PreviewActivity.MSG_CONNECT_FAIL:
			if(PreviewActivity.isConnecting(this.activity))
            {
            	message = res.getString(R.string.connectWifiTips);
            }
            else if(PreviewActivity.isUsbPlugged(this.activity))
            {
            	message = res.getString(R.string.connectUSBTips);
            }
            else
            {
            	message = res.getString(R.string.connectFailOtherTips);
            }
			
			this.activity.startButton.setVisibility(View.VISIBLE); 
			
			this.activity.startButton.setEnabled(true);
			
			break;
		// Code 3 shows its dialog directly. The text stays connectFailTips unless neither a Wi-Fi
		// connection is underway nor USB is plugged.
		case 3:	{
			if(!PreviewActivity.isConnecting(this.activity)) {
				if(!PreviewActivity.isUsbPlugged(this.activity))
					message = this.activity.getResources().getString(R.string.useWifiOrUSBTips);
			} else {
				PreviewActivity.isUsbPlugged(this.activity);
			}
            
			PreviewActivity.showAlertDialog(this.activity, message);
			
			return;
		}
		
		case PreviewActivity.MSG_CHECK_UPDATE:
		{
			// These calls start an update check. Its outcome arrives in UpdateResultListener,
			// which uses this handler to reach the activity.
			com.umeng.b.b.a(this.activity);
			com.umeng.b.b.a();
			com.umeng.b.b.a(new UpdateResultListener(this));
			
			return;
		}
		case PreviewActivity.MSG_CLIENT_COUNT_CHANGE:
            message = res.getString(R.string.disconnectTips);
            break;
		case PreviewActivity.MSG_OPEN_CAMERA_FAIL:
			message = res.getString(R.string.openCameraFailTips);
			break;
		case 8: 
			message = res.getString(R.string.networkFaildTips);
           	break;
		case 9:
			message = res.getString(R.string.useUSBTips);
			break;	
		case 10: 
			// Code 10 only closes a dialog that is currently on screen.
			if (this.activity.dialog != null &&
	        		this.activity.dialog.isShowing()) this.activity.dialog.dismiss();
			return;
		case PreviewActivity.MSG_FLASH_OFF:
            PreviewActivity.switchFlashLight(this.activity, false);;
			return;
		case 12:
			PreviewActivity.switchFlashLight(this.activity, true);;
			return;
    	// Code 13 implements press-back-twice to exit, and a startTime of 0 means no earlier
    	// press. Presses at 0 ms and then 1500 ms show a toast and then finish. A second press at
    	// 2500 ms is more than 2000 ms later, so it shows the toast again and restarts the window.
    	case 13:
    		if (this.activity.startTime == 0L) {
    	        this.activity.startTime = System.currentTimeMillis();
    	        Toast.makeText(this.activity, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
    	        return;
    	}
    	if (System.currentTimeMillis() - this.activity.startTime > 2000L) {
    		this.activity.startTime = System.currentTimeMillis();
    		Toast.makeText(this.activity, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	this.activity.finish();
    	return;	
        case 14: this.activity.switchCamera(); return;
        case 15:
        	this.activity.initCamera();
        	return;
        case 16:
        	this.activity.focusCamera();
        	return;
        case PreviewActivity.MSG_REFRESH_URL:
        	PreviewActivity.connect(this.activity, false);
        	return; 
        case 19:
			// Codes 19 and 20 set and clear bit 0 of stateFlags, and every other bit is kept.
			this.activity.stateFlags = (0x1 | this.activity.stateFlags);
			return;
		case 20:
			this.activity.stateFlags = (0xFFFFFFFE & this.activity.stateFlags);
			return;    
		// The message depends on whether USB is plugged: a plugged cable gets the USB hint,
		// otherwise the user is told to use Wi-Fi or USB.
		case PreviewActivity.MSG_NO_WIFI_CONNECTTED:
			if(!PreviewActivity.isUsbPlugged(this.activity))
            	message = this.activity.getResources().getString(R.string.useWifiOrUSBTips);
            else
            	message = this.activity.getResources().getString(R.string.connectUSBTips);
            
			break;
		// Codes 22 and 23 come from WifiStateReceiver on Wi-Fi going down and coming up; both
		// reconnect the same way as MSG_REFRESH_URL.
		case 22:
			
			PreviewActivity.connect(this.activity, false);
			return; 
		case 23:
			PreviewActivity.connect(this.activity, false);
			return;       
		}
		
		PreviewActivity.showAlertDialog(this.activity, message);
	}
}
