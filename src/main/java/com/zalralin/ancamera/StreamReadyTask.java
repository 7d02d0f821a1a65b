/*
 * Switches the activity into streaming once a client stream arrives. It cancels pending messages
 * 4, 1, connect-fail and update-check so that no stale failure dialog or retry fires. It stops the
 * preview and its callback before installing the stream and restarting the preview. Setting
 * outputStream also makes ConnectTimeoutTask skip any further retry. Finally, the start button is
 * disabled and any open dialog is dismissed.
 */
package com.zalralin.ancamera;

import java.io.OutputStream;

final class StreamReadyTask implements Runnable {
	final PreviewActivity activity;
	
	private final OutputStream stream;
	
	  StreamReadyTask(PreviewActivity activity, OutputStream stream){
		  this.activity = activity;
		  this.stream = stream;
	  }
	  
	  
	  public final void run(){
		  PreviewActivity.markStreaming(this.activity);
		  this.activity.handler.removeMessages(4);
		  this.activity.handler.removeMessages(PreviewActivity.MSG_CONNECT_FAIL);
		  this.activity.handler.removeMessages(1);
		  this.activity.handler.removeMessages(PreviewActivity.MSG_CHECK_UPDATE);
		  if (this.activity.camera != null){
		      this.activity.camera.stopPreview();
		      this.activity.camera.setPreviewCallback(null);
		  }
		  this.activity.outputStream = stream;
		  this.activity.restartPreview();
		  this.activity.startButton.setEnabled(false);
		  if ((this.activity.dialog != null) && (this.activity.dialog.isShowing())){
		      this.activity.dialog.dismiss();
		      PreviewActivity.clearDialog(this.activity);
		  }
	  }
}
