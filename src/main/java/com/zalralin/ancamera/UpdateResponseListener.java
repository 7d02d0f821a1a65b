/*
 * Passed by CameraHandler to com.umeng.b.b.a when it handles message 5. Its a method maps an int
 * code to an action, using the activity held by that handler as the context.
 */
package com.zalralin.ancamera;

import android.widget.Toast;

final class UpdateResponseListener implements com.umeng.b.e {

    final CameraHandler handler;

    UpdateResponseListener(CameraHandler handler) {
        this.handler = handler;
    }

	/**
	 * Code 0 passes the response to com.umeng.b.b.a. Codes 1 to 3 show a short toast. Any other
	 * code is ignored.
	 */
	public final void a(int code, com.umeng.b.f response) {
        switch (code) {
	        case 0:
	            // The response object is passed on unchanged, with the activity as the first
	            // argument.
	            com.umeng.b.b.a(handler.activity, response);
	            return;
	
	        case 1:
	        	// Toast.makeText needs a thread with a Looper, and the message text comes from the
	        	// activity's resources.
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.noupdateTips), Toast.LENGTH_SHORT).show();
	            return;
	
	        case 2:
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.onlyUpdateWithWifi), Toast.LENGTH_SHORT).show();
	            return;
	
	        case 3:
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.updateTimeout), Toast.LENGTH_SHORT).show();
	            return;
        }
    }
}
