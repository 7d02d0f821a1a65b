package com.zalralin.ancamera;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

final class BroadcastThread extends Thread {

    final AnCameraActivity activity;

    /**
     * The default-charset bytes of the message replace the 1024-byte buffer, so the packet length
     * equals the encoded message length.
     */
    BroadcastThread(AnCameraActivity activity, String s, int i) {
        this.activity = activity;
        buffer = new byte[1024];
        message = s;
        buffer = message.getBytes();
        port = i;
    }

    /**
     * Sends the same payload twice: once to the limited broadcast address and once to a multicast
     * group, both on port. A failure in the first send does not skip the second.
     */
    public final void run() {
        Log.i("server", "MultiBrocastThread run!!! ");
        DatagramSocket my_broad = null;
        MulticastSocket m_broad = null;
        
        // plain broadcast to the local network
        try {
            // Binds the same port it sends to, and throws IOException if another socket already
            // holds that port.
            my_broad = new DatagramSocket(port);
            my_broad.setBroadcast(true);
            DatagramPacket basicpacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(activity.getSharedPreferences("Meise_pref", 0).getString("broadcast_address", "255.255.255.255")), port);
            my_broad.send(basicpacket);
            my_broad.close();
            Log.i("server", "broadSocket sended");
        } catch (UnknownHostException unknownhostexception) {
            Log.i("server", "broadSocket send brocast fail 1" + unknownhostexception.getMessage());
            unknownhostexception.printStackTrace();
            if(my_broad != null)
                my_broad.close();
        } catch (IOException ioexception) {
            Log.i("server", "broadSocket send brocast fail 2" + ioexception.getMessage());
            ioexception.printStackTrace();
            if(my_broad != null)
                my_broad.close();
        } finally {
            // Closing an already closed DatagramSocket has no effect, so the repeated closes
            // change nothing.
            if(my_broad != null)
                my_broad.close();
        }
        
        // multicast to the group address
        try {
            m_broad = new MulticastSocket(port);
            // A TTL of 1 keeps the multicast packet on the local subnet.
            m_broad.setTimeToLive(1);
            InetAddress addr = InetAddress.getByName(activity.getSharedPreferences("Meise_pref", 0).getString("multicast_group", "233.0.0.1"));
            m_broad.joinGroup(addr);
            DatagramPacket basicpacket = new DatagramPacket(buffer, buffer.length, addr, port);
            m_broad.send(basicpacket);
            m_broad.close();
            Log.i("server", "send_MultiBrocast sended");
        } catch (UnknownHostException unknownhostexception) {
            Log.i("server", "send brocast fail 1" + unknownhostexception.getMessage());
            unknownhostexception.printStackTrace();
            if(m_broad != null)
                m_broad.close();
        } catch (IOException ioexception) {
            Log.i("server", "send brocast fail 2" + ioexception.getMessage());
            ioexception.printStackTrace();
            if(m_broad != null)
                m_broad.close();
        } finally {
            if(m_broad != null)
                m_broad.close();
        }
    }

    public String message;
    private byte buffer[];
    public int port;
}
