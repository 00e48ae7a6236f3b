/*
 * Takes UDP packets from deviceToNetwork on its run thread and hands each one to a new thread.
 * That thread sends the payload from a fresh socket, waits up to TIMEOUT ms for a single reply and
 * queues it on networkToDevice. The packet's backingBuffer must already be positioned at the UDP
 * payload, as Packet leaves it.
 */
package com.example.VnProject.bio;

import android.net.VpnService;
import android.util.Log;

import com.example.VnProject.protocol.tcpip.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Relays the device's UDP packets (DNS queries for names outside the VNET) with blocking sockets:
 * each query is sent from its own protected socket on its own thread, and the reply goes back to
 * the device as an IPv4/UDP packet from the server.
 */
public class BioUdpHandler implements Runnable {
    private static final String TAG = BioUdpHandler.class.getSimpleName();
    private static final int TIMEOUT = 5000;

    private final BlockingQueue<Packet> deviceToNetwork;
    private final BlockingQueue<ByteBuffer> networkToDevice;
    private final VpnService vpnService;

    public BioUdpHandler(BlockingQueue<Packet> deviceToNetwork, BlockingQueue<ByteBuffer> networkToDevice, VpnService vpnService) {
        this.deviceToNetwork = deviceToNetwork;
        this.networkToDevice = networkToDevice;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                Packet packet = deviceToNetwork.take();
                // A thread per packet, so a server that never answers holds up only its own query.
                new Thread(() -> relay(packet)).start();
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "stopped");
        }
    }

    private void relay(Packet packet) {
        try (DatagramSocket socket = new DatagramSocket()) {
            vpnService.protect(socket);
            socket.setSoTimeout(TIMEOUT);
            ByteBuffer payload = packet.backingBuffer;
            socket.send(new DatagramPacket(payload.array(), payload.position(), payload.remaining(),
                    packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
            // 28 is the IPv4 (20) plus UDP (8) header bytes, so the reply with its headers fits a
            // buffer of the query's capacity; receive cuts a longer datagram to this size.
            byte[] reply = new byte[payload.capacity() - 28];
            DatagramPacket received = new DatagramPacket(reply, reply.length);
            socket.receive(received);
            // Source and destination are swapped, so the device sees the reply come from the
            // server it asked; offer drops the reply if the queue is full.
            networkToDevice.offer(Packet.build(Packet.UDP, packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort,
                    packet.ip4Header.sourceAddress, packet.udpHeader.sourcePort, 0, 0, 0, reply, 0, received.getLength()));
        } catch (IOException e) {
            Log.w(TAG, "UDP relay to " + packet.ip4Header.destinationAddress + " failed", e);
        }
    }
}
