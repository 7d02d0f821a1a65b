/*
 * Announces this device on the local network by sending one UDP datagram, "ppp:1:1234:1235:"
 * followed by the hex form of the Wi-Fi IP, to port 7788. It sends the datagram twice: first as a
 * subnet broadcast, then to a multicast group. The task runs on its own thread, which
 * WifiConnection.connect starts only while Wi-Fi is connected. The two blocks are independent: an
 * exception in the broadcast is logged and the multicast send still runs.
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

final class BroadcastTask implements Runnable {
	final WifiConnection connection;
	
	BroadcastTask(WifiConnection connection){
		this.connection = connection;
	}
	
	public final void run(){
		{
			// The suffix comes from getLocalIpHex, which yields eight hex digits such as
			// "c0a80105", or "" when there is no connection info.
			String message = "ppp:1:1234:1235:"+ this.connection.getLocalIpHex((Context)this.connection.contextRef.get()); 
	        byte[] buf = message.getBytes(); 
	        DatagramSocket socket = null; 
	        try { 
	        	socket = new DatagramSocket(); 
	        	// Sending to a broadcast address requires SO_BROADCAST on the socket; without it
	        	// the send fails with an IOException.
	        	socket.setBroadcast(true); 
	        	DatagramPacket packet = new DatagramPacket(buf, buf.length, this.connection.getBroadcastAddress(), 7788);
	            socket.send(packet); 
	            Log.i(this.connection.tag,"SEND " + message+" port:7788"); 
	            socket.close(); 
	        } catch (UnknownHostException e) { 
	            Log.d(this.connection.tag, "error UnknownHostException", e); 
	        } catch (IOException e) { 
	            Log.e(this.connection.tag, "error IOException", e); 
	        } finally { 
	            // A second close after the one in the try block is harmless, because
	            // DatagramSocket.close does nothing on a socket that is already closed.
	            if (socket != null) 
	                socket.close(); 
	        } 
		}
		
        {
        	MulticastSocket ms = null; 
        	try {  
                String message= "ppp:1:1234:1235:"+ this.connection.getLocalIpHex((Context)this.connection.contextRef.get());  
                byte[] data = message.getBytes();  
                // The socket is also bound locally to 7788, so the port it sends from matches the
                // port it sends to.
                ms = new MulticastSocket(7788);  
                // A TTL of 1 keeps the multicast packet on the local subnet.
                ms.setTimeToLive(1);  
                InetAddress ia=InetAddress.getByName(((Context)this.connection.contextRef.get()).getSharedPreferences("Meise_pref", 0).getString("multicast_group", "233.0.0.1"));  
                ms.joinGroup(ia);  
                DatagramPacket dp= new DatagramPacket(data, data.length, ia,7788);  
                ms.send(dp);  
                ms.close();  
                Log.i("server", "groupcast sended");  
            } catch (UnknownHostException ex) {  
                Log.i("server", "send brocast fail 1" + ex.getMessage());  
                ex.printStackTrace();  
            } catch (IOException ex) {  
                Log.i("server", "send brocast fail 2" + ex.getMessage());  
                ex.printStackTrace();  
            } finally {  
                if (ms != null)  
                    ms.close();  
            } 
        }
	}
}
