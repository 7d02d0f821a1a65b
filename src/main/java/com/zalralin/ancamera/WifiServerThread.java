/*
 * Background thread that waits once on TCP port 1234 for a single client and records the result in
 * the shared WifiConnection. It sets serverSocket, clientSocket, clientOutput and connected, then
 * hands the output stream to the connection's listener. Every change after accept is made while
 * holding connection.lock, so a reader that takes the same lock sees the socket, the stream and
 * the flag change together.
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

final class WifiServerThread extends Thread{
	final WifiConnection connection;
	
	WifiServerThread(WifiConnection connection){
		this.connection = connection;
	}
	
	public final void run()
	{
		// Both flags are cleared before listening, so each run of the thread starts from a
		// not-connected state.
		this.connection.connecting = false;
		this.connection.connected = false;
		
		listen:
		{
			try{
				this.connection.serverSocket = new ServerSocket(1234);
			}catch(IOException e)
			{
				com.umeng.a.a.a((Context)this.connection.contextRef.get(), "ssocket_err");
				e.printStackTrace();
				Log.i(this.connection.tag,"server cannot listen?");	
				
				// When binding fails, for example because the port is still held, the thread ends
				// without setting connected.
				break listen;
			}
			
			try
			{
				Log.i(this.connection.tag,"listening 1234");
				
				this.connection.clientSocket = this.connection.serverSocket.accept();
				
				synchronized(this.connection.lock)
				{
					Log.i(this.connection.tag,"got client===");
					
					this.connection.clientOutput = this.connection.clientSocket.getOutputStream();
					
					this.connection.connected = true;
					// The listening socket is closed after the first accept, so one run serves
					// only one client; another client needs a new thread.
					this.connection.serverSocket.close();
					this.connection.serverSocket = null;
					this.connection.listener.onStreamReady(this.connection.clientOutput);
				}
			}catch(IOException ie)
			{
				// accept also throws when serverSocket is closed from another thread. Closing it
				// therefore ends the wait, and this path resets the shared state.
				Log.d(this.connection.tag, "server socket force closed?", ie);
				synchronized(this.connection.lock)
				{
					this.connection.serverSocket = null;
					this.connection.connected = false;
				}
			}
		}
			
		Thread.currentThread().interrupt();
	}
}
