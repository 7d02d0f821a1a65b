package com.zalralin.ancamera;

import android.widget.Toast;

final class UpdateResponseListener implements com.umeng.b.e {

    final CameraHandler handler;

    UpdateResponseListener(CameraHandler handler) {
        this.handler = handler;
    }

	/**
	 * Code 0 passes the response to com.umeng.b.b.a. Codes 1 to 3 show a toast, where 0 is
	 * Toast.LENGTH_SHORT. Any other code is ignored.
	 */
	public final void a(int i, com.umeng.b.f updateresponse) {
        switch (i) {
	        case 0:
	            com.umeng.b.b.a(handler.activity, updateresponse);
	            return;
	
	        case 1:
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.noupdateTips), 0).show();
	            return;
	
	        case 2:
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.onlyUpdateWithWifi), 0).show();
	            return;
	
	        case 3:
	        	Toast.makeText(this.handler.activity, handler.activity.getResources().getString(R.string.updateTimeout), 0).show();
	            return;
        }
    }
}
