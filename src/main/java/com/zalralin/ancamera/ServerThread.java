/*
 * Runs a TCP server's accept loop, sharing its sockets, output stream and counters with the
 * activity. If the ServerSocket on activity.serverPort cannot be opened, it sends message 8 to the
 * activity's handler. Otherwise it accepts a client, sends message 1, and polls once a second
 * until stopping is set or the client socket is gone. After each session it turns the elapsed time
 * and activity.frameCount into an event map for com.umeng.a.a.a. When the loop exits on stopping
 * or on an IOException, it closes both sockets, clears them and calls activity.onServerStopped.
 */
package com.zalralin.ancamera;

import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class ServerThread extends Thread {

    final AnCameraActivity activity;

    ServerThread(AnCameraActivity activity) {
    	this.activity = activity;
    }

    /**
     * Serves one client at a time on activity.serverPort until stopped, and reports analytics when each
     * session ends.
     */
    public final void run() {
        try {
			// A failure here only prints the trace and leaves serverSocket unassigned, and the
			// null check below reports that as message 8.
			activity.serverSocket = new ServerSocket(activity.serverPort);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		
		try {
            if (activity.serverSocket == null) {
                com.umeng.a.a.a(activity, "ssocket_err");
                Message message = Message.obtain();
                message.what = 8;
                activity.handler.sendMessage(message);
                // This early return skips both the socket cleanup and onServerStopped below.
                return;
            }
            while(!activity.stopping) {
            	Log.i("server", "listening..");
            	// clientSocket is cleared before accept blocks, so while the thread waits for a
            	// client the activity sees no client.
            	activity.clientSocket = null;
            	// If serverSocket has been set to null, run returns at once and skips the cleanup
            	// below.
            	if (activity.serverSocket == null)
            		return;
                // accept blocks until a client connects, and closing serverSocket makes it throw,
                // which ends the loop through the IOException catch.
                activity.clientSocket = activity.serverSocket.accept();
                activity.outputStream = activity.clientSocket.getOutputStream();
                Map event = new HashMap();
                // Records the connect type of the first connection only; connectResult stays 1
                // afterwards.
                if(activity.connectResult==0) {
        			activity.connectResult=1;
        			activity.streamMode=activity.connectMode;
        		}
                // frameCount is zeroed so that the fps below covers only this session.
                activity.frameCount = 0L;
                long start_time = (new Date()).getTime();

                // The label follows connectMode at accept time, and any value other than the two
                // constants is labelled ERR_NOONE.
                if(activity.connectMode==AnCameraActivity.CONNECT_AS_USB)
                    com.umeng.a.a.a(activity, "start_sucess", "USB");
                else
                if(activity.connectMode==AnCameraActivity.CONNECT_AS_WIFI)
                    com.umeng.a.a.a(activity, "start_sucess", "WIFI");
                else
                	com.umeng.a.a.a(activity, "start_sucess", "ERR_NOONE");
                
                // The b call here and the c call after the session both take the "start_time" key,
                // one at each end of a session.
                com.umeng.a.a.b(activity, "start_time");
                Message m = Message.obtain();
                m.what = 1;
                activity.handler.sendMessage(m);
                Log.i("server", "connected.......");
                // Socket.isConnected stays true once a connection has been made, so this wait ends
                // when stopping is set or when clientSocket becomes null.
                while(!activity.stopping && (activity.clientSocket != null) && activity.clientSocket.isConnected()) {
                    try {
                        sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // outputStream is closed only when stopping, and closing a socket's output stream
                // also closes the socket.
                if(activity.stopping)
                    activity.outputStream.close();

                // For example, a 125 s session with 3000 frames gives elapsed_secs 125 and fps 24,
                // while a session shorter than one second uses the raw frame count as fps to avoid
                // dividing by zero.
                long elapsed_secs = ((new Date()).getTime() - start_time)/1000;
               
                long fps = elapsed_secs==0?activity.frameCount:(activity.frameCount/elapsed_secs);//online fps
                // Sessions of 999 s or more are reported in whole minutes under another key, so
                // 1500 s gives spend_time_min 25.
                if(elapsed_secs>=999)
                	event.put("spend_time_min", Long.toString(elapsed_secs/60));
                else
                	event.put("spend_time", Long.toString(elapsed_secs));
                // Frame counts from 99,900 up switch from hundreds to thousands, so 99,900 gives
                // frame_num_1000 99 while 99,899 gives frame_num_100 998.
                if((activity.frameCount/100)>=999)
                	event.put("frame_num_1000", Long.toString(activity.frameCount/1000));
                else
                	event.put("frame_num_100", Long.toString(activity.frameCount/100));
                event.put("fps", Long.toString(fps));
            

                // The same fps is added again under a key that names the connect mode.
                if(activity.connectMode==AnCameraActivity.CONNECT_AS_USB)
                    event.put("usb_fps", Long.toString(fps));
                else if(activity.connectMode==AnCameraActivity.CONNECT_AS_WIFI)
                    event.put("wifi_fps", Long.toString(fps));
                else
                	event.put("noone_fps", Long.toString(fps));
                	
                activity.frameCount = 0L;
                com.umeng.a.a.a(activity, "meise_fps", event);
                com.umeng.a.a.c(activity, "start_time");
            }
            Log.i("server", "quit");
		} catch (IOException e) {
			// socket errors end the loop and fall through to the cleanup below
		}
		try {
			// Each close is guarded, and an IOException from either one still leaves both fields
			// null through the catch and finally.
			if(activity.serverSocket!=null && !activity.serverSocket.isClosed())
				activity.serverSocket.close();
			if(activity.clientSocket!=null && activity.clientSocket.isConnected())
				activity.clientSocket.close();
		} catch (IOException e2) {
			activity.serverSocket=null;
			activity.clientSocket=null;
		}finally{
			activity.serverSocket=null;
			activity.clientSocket=null;
		}
    	// This runs after cleanup, so the activity sees both sockets as null.
    	activity.onServerStopped();
    }
}
