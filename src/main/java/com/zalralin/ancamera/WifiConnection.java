/*
 * Manages the Wi-Fi side of the link: a server socket served by a WifiServerThread, the client
 * socket and its output stream, and the listener that receives that stream. connect starts the
 * server thread under lock, and only when no server is bound, no client output exists and no
 * thread is recorded. After that, if Wi-Fi is connected, connect launches a BroadcastTask to
 * announce the device. disconnect closes the client and server and forgets the thread, so a later
 * connect can start a fresh one. The context is held weakly, so methods that call contextRef.get()
 * rely on the activity still being alive.
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public final class WifiConnection {
	Object lock = new Object();
	
	final String tag = "MeiseWifiConnection";
	
	final WeakReference contextRef;
	StreamListener listener;
	volatile boolean connecting = false;
	boolean connected = false;
	OutputStream clientOutput;
	Socket clientSocket;
	WifiServerThread serverThread;
	ServerSocket serverSocket;

	public WifiConnection(Context context, StreamListener listener){
		contextRef = new WeakReference(context);
		this.listener = listener;
		this.connected = false;
		this.connecting = false;
	}
	
	/**
	 * Returns true only when the active network is Wi-Fi and connected. A null active network
	 * gives false.
	 */
	public static boolean isWifiConnected(Context context){
		ConnectivityManager connectivitymanager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivitymanager.getActiveNetworkInfo();
		if ((activeNetInfo != null) && (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
		        && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			return true;
		}
		return false;
	}
	
	/*
	 * 获取ip十六进制形式
	 */
	public static String getLocalIpHex(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		if(wifiinfo == null)
			return "";
		int ipAddress = wifiinfo.getIpAddress();
		String ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
		String localip = "";
		StringTokenizer st = new StringTokenizer(ip, ".");
		while (st.hasMoreTokens()) {
			final String nums = st.nextToken();
			// Each octet 0–255 gives one or two hex digits, and single digits are padded with a
			// leading zero. For example, 192, 168, 1, 5 become "c0" "a8" "01" "05", giving
			// "c0a80105". An address of 0 gives "00000000".
			String hs = Long.toHexString(Integer.parseInt(nums));
			if (hs.length() == 2)
				localip += hs;
			else {
				hs = 0 + hs;
				localip += hs;
			}
		}
		return localip;
	}
	
	final InetAddress getBroadcastAddress() throws UnknownHostException{
		WifiManager wifi = (WifiManager) ((Context)this.contextRef.get()).getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++){
          quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        InetAddress ia = InetAddress.getByAddress(quads);
        Log.i(this.tag, ia.getHostAddress());
        return ia;
	}
	
	public final void disconnect(){
		Log.i(this.tag, "disconnect");
		
		// Close failures are ignored, and each reference is cleared so the connect precondition
		// can see it as gone.
		if(this.clientSocket != null && !this.clientSocket.isClosed())		{try {clientSocket.close();} catch (IOException e) {} clientSocket = null;}
		if(this.clientOutput != null)		{try {clientOutput.close();} catch (IOException e) {} this.clientOutput = null;}
		// A server socket that was never bound is left open and its reference is not cleared.
		if(this.serverSocket != null && serverSocket.isBound())		{try {serverSocket.close();} catch (IOException e) {} serverSocket=null;}
		
		// Clearing the thread reference does not stop the thread; it only lets the next connect
		// create a new one.
		this.serverThread = null;
	}
	
	public final void connect()
	{		
		synchronized(lock){
			// Starting a server only when none is running or pending prevents two threads from
			// competing for the same port.
			if((this.serverSocket == null || !this.serverSocket.isBound()) && this.clientOutput == null && this.serverThread == null){
				Log.i(this.tag, "new server thread");
				this.serverThread = new WifiServerThread(this);
				this.serverThread.start();
			}
		}
		
		// This runs outside the lock and on every call, so each connect re-announces the device
		// even when the server is already running.
		if(isWifiConnected((Context)this.contextRef.get()))
			(new Thread(new BroadcastTask(this))).start();
	}
}
