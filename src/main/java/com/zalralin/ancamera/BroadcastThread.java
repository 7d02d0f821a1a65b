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
     * The buffer holds the default-charset bytes of the message, so the packet length equals the
     * encoded message length.
     */
    BroadcastThread(AnCameraActivity activity, String message, int port) {
        this.activity = activity;
        this.message = message;
        buffer = message.getBytes();
        this.port = port;
    }

    public final void run() {
        Log.i("server", "MultiBrocastThread run!!! ");
        DatagramSocket broadcastSocket = null;
        MulticastSocket multicastSocket = null;
        
        // plain broadcast to the local network
        try {
            // The socket binds locally to port, the same number the packet is sent to, and a bind
            // failure goes to the IOException branch.
            broadcastSocket = new DatagramSocket(port);
            // A datagram socket must have SO_BROADCAST set before it can send to a broadcast
            // address.
            broadcastSocket.setBroadcast(true);
            // A preference value that names a host which can't be resolved raises
            // UnknownHostException.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(activity.getSharedPreferences("Meise_pref", 0).getString("broadcast_address", "255.255.255.255")), port);
            broadcastSocket.send(packet);
            broadcastSocket.close();
            Log.i("server", "broadSocket sended");
        } catch (UnknownHostException unknownhostexception) {
            Log.i("server", "broadSocket send brocast fail 1" + unknownhostexception.getMessage());
            unknownhostexception.printStackTrace();
            if(broadcastSocket != null)
                broadcastSocket.close();
        } catch (IOException ioexception) {
            Log.i("server", "broadSocket send brocast fail 2" + ioexception.getMessage());
            ioexception.printStackTrace();
            if(broadcastSocket != null)
                broadcastSocket.close();
        } finally {
            if(broadcastSocket != null)
                broadcastSocket.close();
        }
        
        // multicast to the group address
        try {
            multicastSocket = new MulticastSocket(port);
            // A time-to-live of 1 keeps the multicast packet on the local subnet.
            multicastSocket.setTimeToLive(1);
            InetAddress addr = InetAddress.getByName(activity.getSharedPreferences("Meise_pref", 0).getString("multicast_group", "233.0.0.1"));
            // joinGroup throws an IOException, caught below, when the preference value is not a
            // multicast address.
            multicastSocket.joinGroup(addr);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, addr, port);
            multicastSocket.send(packet);
            multicastSocket.close();
            Log.i("server", "send_MultiBrocast sended");
        } catch (UnknownHostException unknownhostexception) {
            Log.i("server", "send brocast fail 1" + unknownhostexception.getMessage());
            unknownhostexception.printStackTrace();
            if(multicastSocket != null)
                multicastSocket.close();
        } catch (IOException ioexception) {
            Log.i("server", "send brocast fail 2" + ioexception.getMessage());
            ioexception.printStackTrace();
            if(multicastSocket != null)
                multicastSocket.close();
        } finally {
            if(multicastSocket != null)
                multicastSocket.close();
        }
    }

    /**
     * message is kept as given, but the bytes that are sent were encoded once in the constructor,
     * so changing message later does not change what goes out.
     */
    public String message;
    private byte buffer[];
    /**
     * port is read when run executes, and it serves as both the local bind port and the
     * destination port for both packets.
     */
    public int port;
}
