package com.zalralin.ancamera;

import android.content.Context;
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
	
	public final void handleMessage(Message paramMessage) {
		Resources res = this.activity.getResources();
		final String failed = res.getString(R.string.connectFailTips);
		String message = failed;
		
		switch (paramMessage.what) {
		default:
			return;
		case 2:
			if(PreviewActivity.isConnecting(this.activity))
            {
            	message = res.getString(R.string.connectWifiTips);
            }
            else if(PreviewActivity.isFirstFlagSet(this.activity))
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
		case 3:	{
			if(!PreviewActivity.isConnecting(this.activity)) {
				if(!PreviewActivity.isFirstFlagSet(this.activity))
					message = this.activity.getResources().getString(R.string.useWifiOrUSBTips);
			} else {
				PreviewActivity.isFirstFlagSet(this.activity);
			}
            
			PreviewActivity.showAlertDialog(this.activity, message);
			
			return;
		}
		
		case 5:
		{
			com.umeng.b.b.a(this.activity);
			com.umeng.b.b.a();
			com.umeng.b.b.a(new UpdateResultListener(this));
			
			return;
		}
		case 6:
            message = res.getString(R.string.disconnectTips);
            break;
		case 7: 
			message = res.getString(R.string.openCameraFailTips);
			break;
		case 8: 
			message = res.getString(R.string.networkFaildTips);
           	break;
		case 9:
			message = res.getString(R.string.useUSBTips);
			break;	
		case 10: 
			if (this.activity.dialog != null &&
	        		this.activity.dialog.isShowing()) this.activity.dialog.dismiss();
			return;
		case 11:
            PreviewActivity.switchFlashLight(this.activity, false);;
			return;
		case 12:
			PreviewActivity.switchFlashLight(this.activity, true);;
			return;
    	case 13:
    		if (this.activity.startTime == 0L) {
    	        this.activity.startTime = System.currentTimeMillis();
    	        Toast.makeText((Context)this.activity, "再按一次返回键退出", 0).show();
    	        return;
    	}
    	if (System.currentTimeMillis() - this.activity.startTime > 2000L) {
    		this.activity.startTime = System.currentTimeMillis();
    		Toast.makeText((Context)this.activity, "再按一次返回键退出", 0).show();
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
        case 17:
        	PreviewActivity.connect(this.activity, false);
        	return; 
        case 19:
			this.activity.stateFlags = (0x1 | this.activity.stateFlags);
			return;
		case 20:
			this.activity.stateFlags = (0xFFFFFFFE & this.activity.stateFlags);
			return;    
		case 21:
			if(!PreviewActivity.isFirstFlagSet(this.activity))
            	message = this.activity.getResources().getString(R.string.useWifiOrUSBTips);
            else
            	message = this.activity.getResources().getString(R.string.connectUSBTips);
            
			break;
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
