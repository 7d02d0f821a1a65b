/*
 * Turns Wi-Fi state broadcasts into PreviewActivity handler messages, and PreviewHandler handles
 * both with connect(activity, false). When Wi-Fi is disabling or disabled, message 22 is sent at
 * once. When Wi-Fi becomes enabled, message 23 is posted with a 3000 ms delay. The enabling and
 * unknown states do nothing.
 */
package com.zalralin.ancamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver{
	final PreviewActivity activity;
	
	WifiStateReceiver(PreviewActivity activity){
		this.activity = activity;
	}
	
	public final void onReceive(Context paramContext, Intent intent){
		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		
        switch(wifiState){
        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_DISABLED: 
            // Removing 23 first stops a reconnect that was queued when Wi-Fi came up from running
            // after Wi-Fi has gone down.
            this.activity.handler.removeMessages(23);
        	this.activity.handler.sendEmptyMessage(22);
        	break;
        	
        case WifiManager.WIFI_STATE_ENABLING:
        	
            break;
        case WifiManager.WIFI_STATE_ENABLED:
                
                this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Repeated enabled broadcasts within 3000 ms each post their own message 23,
                // because nothing removes earlier ones here.
                this.activity.handler.sendEmptyMessageDelayed(23, 3000);  
                
                break;
		case WifiManager.WIFI_STATE_UNKNOWN: 
				
		default:
			break;
        }
	}
	
}
