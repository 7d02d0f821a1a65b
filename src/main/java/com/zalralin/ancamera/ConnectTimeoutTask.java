/*
 * Checks once more after a connection wait. If the activity still has no output stream, it retries
 * connect while attempts ≤ 1; otherwise it reports waiting for a client.
 */
package com.zalralin.ancamera;

final class ConnectTimeoutTask implements Runnable{
	final PreviewActivity activity;
	
	ConnectTimeoutTask(PreviewActivity activity){
		this.activity = activity;
	}
	
	public final void run(){
		if(this.activity.outputStream == null)
		{
			if(this.activity.attempts <= 1)
			{
				PreviewActivity.connect(this.activity, true);
			}
			else
			{
	        	this.activity.onWaitingForClient();
			}
		}
	}
}
