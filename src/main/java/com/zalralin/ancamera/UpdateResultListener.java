/*
 * Handles the result of the update check started by PreviewHandler. Code 0 passes updateInfo with
 * the activity on to com.umeng.b.b.a. Codes 1, 2 and 3 show toasts for no update, Wi-Fi-only
 * updating and timeout. Any other code does nothing.
 */
package com.zalralin.ancamera;

import android.widget.Toast;

final class UpdateResultListener implements com.umeng.b.e{
	final PreviewHandler handler;
	
	UpdateResultListener(PreviewHandler handler){
		this.handler = handler;
	}
	
	public final void a(int result, com.umeng.b.f updateInfo) {
		switch (result){
		case 0: 
			com.umeng.b.b.a(this.handler.activity, updateInfo);
            break;
		case 1: 
			Toast.makeText(this.handler.activity, this.handler.activity.getResources().getString(R.string.noupdateTips), Toast.LENGTH_SHORT).show();;
			break;
		case 2:  
			Toast.makeText(this.handler.activity, this.handler.activity.getResources().getString(R.string.onlyUpdateWithWifi), Toast.LENGTH_SHORT).show();;
            break;
		case 3: 
			Toast.makeText(this.handler.activity, this.handler.activity.getResources().getString(R.string.updateTimeout), Toast.LENGTH_SHORT).show();;
            break;
	    default:
	    	break;
		}
	}
}
