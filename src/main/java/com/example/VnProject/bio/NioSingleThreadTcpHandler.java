/*
 * Takes TCP segments from deviceToNetwork and acts as the server end toward the device, while a
 * non-blocking SocketChannel to the real server carries the bytes. run owns everything: it drains
 * the queue, then waits at most 10 ms on the selector, so the connections map, the selector and
 * readBuffer are used by that one thread only. A device SYN opens a channel; once it connects,
 * SYN|ACK goes back and the connection counts as established. Data then flows both ways with the
 * sequence numbers kept in Connection, and both FINs or any RST end the connection.
 */
package com.example.VnProject.bio;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import com.example.VnProject.protocol.tcpip.Packet;
import com.example.VnProject.protocol.tcpip.Packet.TCPHeader;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

/**
 * Carries the device's TCP connections (DNS over TCP) to their servers on one thread with a
 * Selector. Toward the device it is a minimal TCP endpoint: it tracks the sequence numbers and
 * answers with segments made by Packet.build. There are no retransmission timers and no window
 * handling.
 */
public class NioSingleThreadTcpHandler implements Runnable {
    private static final String TAG = NioSingleThreadTcpHandler.class.getSimpleName();
    private static final byte[] NO_DATA = new byte[0];

    private final BlockingQueue<Packet> deviceToNetwork;
    private final BlockingQueue<ByteBuffer> networkToDevice;
    private final VpnService vpnService;
    // Server data is read in pieces that fit one packet of the tun MTU (IPv4 + TCP headers: 40).
    private final ByteBuffer readBuffer;
    /**
     * Keyed by device address:port-server address:port, as handlePacket builds it; an entry exists
     * from the SYN until forget.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    private final Random random = new Random();
    private Selector selector;

    /** One connection: its endpoints, its channel and the sequence numbers toward the device. */
    private static class Connection {
        String id;
        SocketChannel channel;
        SelectionKey key;
        InetAddress deviceAddress, serverAddress;
        int devicePort, serverPort;
        long mySequence;     // next sequence number we send
        long theirSequence;  // next sequence number expected from the device, our ack
        boolean established; // SYN|ACK sent
        boolean finSent, finReceived;
    }

    public NioSingleThreadTcpHandler(BlockingQueue<Packet> deviceToNetwork, BlockingQueue<ByteBuffer> networkToDevice,
                                     VpnService vpnService) {
        this.deviceToNetwork = deviceToNetwork;
        this.networkToDevice = networkToDevice;
        this.vpnService = vpnService;
        int mtu = vpnService.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getInt("mtu", 1300);
        // With the default MTU of 1300, one read takes at most 1260 bytes; the max keeps the
        // buffer non-empty for an MTU of 40 or less.
        readBuffer = ByteBuffer.allocate(Math.max(mtu - 40, 1));
    }

    @Override
    public void run() {
        Log.i(TAG, "Started");
        try {
            selector = Selector.open();
            while (!Thread.interrupted()) {
                Packet packet;
                // poll never blocks, so new device packets wait at most the 10 ms select timeout.
                while (!Thread.currentThread().isInterrupted() && (packet = deviceToNetwork.poll()) != null) {
                    handlePacket(packet);
                }
                if (selector.select(10) == 0) {
                    continue;
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    Connection c = (Connection) key.attachment();
                    if (key.isValid() && key.isConnectable()) {
                        onConnectable(c);
                    } else if (key.isValid() && key.isReadable()) {
                        onReadable(c);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "selector failed", e);
        } finally {
            for (Connection c : connections.values()) {
                closeQuietly(c.channel);
            }
            connections.clear();
            closeQuietly(selector);
            Log.i(TAG, "Stopped");
        }
    }

    private void handlePacket(Packet packet) {
        TCPHeader tcp = packet.tcpHeader;
        String id = packet.ip4Header.sourceAddress.getHostAddress() + ":" + tcp.sourcePort + "-"
                + packet.ip4Header.destinationAddress.getHostAddress() + ":" + tcp.destinationPort;
        boolean syn = (tcp.flags & TCPHeader.SYN) != 0;
        boolean fin = (tcp.flags & TCPHeader.FIN) != 0;
        boolean rst = (tcp.flags & TCPHeader.RST) != 0;
        ByteBuffer payload = packet.backingBuffer;
        int length = payload.remaining();
        Connection c = connections.get(id);
        if (c == null) {
            // Only a bare SYN opens a connection; for example, an ACK with seq 300, ack 77 and one
            // data byte is answered with RST|ACK seq 77, ack 301, and an RST is never answered.
            if (syn && (tcp.flags & TCPHeader.ACK) == 0) {
                open(id, packet);
            } else if (!rst) {
                // Not ours (anymore): refuse it
                send(Packet.build(Packet.TCP, packet.ip4Header.destinationAddress, tcp.destinationPort,
                        packet.ip4Header.sourceAddress, tcp.sourcePort, tcp.acknowledgementNumber,
                        add(tcp.sequenceNumber, length), TCPHeader.RST | TCPHeader.ACK, NO_DATA, 0, 0));
            }
            return;
        }
        if (rst) {
            forget(c);
            return;
        }
        // Until our SYN|ACK is out only RST matters; a repeated SYN is ignored
        if (!c.established || syn) {
            return;
        }
        // Only a segment that starts exactly at theirSequence is taken; an earlier or later one is
        // dropped and only re-acknowledged.
        boolean inOrder = tcp.sequenceNumber == c.theirSequence;
        try {
            if (length > 0 && inOrder) {
                // A non-blocking write may take only part of the payload, so it is repeated until
                // all of it has been handed to the socket.
                while (payload.hasRemaining()) {
                    c.channel.write(payload);
                }
                c.theirSequence = add(c.theirSequence, length);
            }
            if (fin && inOrder && !c.finReceived) {
                // A FIN takes one sequence number; shutdownOutput passes it on as a half-close, so
                // the server can still send.
                c.theirSequence = add(c.theirSequence, 1);
                c.finReceived = true;
                c.channel.shutdownOutput();
            }
        } catch (IOException e) {
            Log.w(TAG, c.id + ": write failed", e);
            reset(c);
            return;
        }
        // Out-of-order data and retransmissions get an ACK with the current numbers
        if (length > 0 || fin) {
            send(c, TCPHeader.ACK, 0);
        }
        if (c.finReceived && c.finSent) {
            forget(c);
        }
    }

    private void open(String id, Packet packet) {
        Connection c = new Connection();
        c.id = id;
        c.deviceAddress = packet.ip4Header.sourceAddress;
        c.devicePort = packet.tcpHeader.sourcePort;
        c.serverAddress = packet.ip4Header.destinationAddress;
        c.serverPort = packet.tcpHeader.destinationPort;
        // The device's SYN takes one sequence number: a SYN with seq 1000 is acknowledged with
        // 1001.
        c.theirSequence = add(packet.tcpHeader.sequenceNumber, 1);
        // Our initial sequence number is random, masked to an unsigned 32-bit value.
        c.mySequence = random.nextInt() & 0xFFFFFFFFL;
        // The entry goes in before connecting, so a repeated SYN finds it and is ignored until the
        // SYN|ACK is out.
        connections.put(id, c);
        try {
            c.channel = SocketChannel.open();
            c.channel.configureBlocking(false);
            // Keeps this socket out of the tunnel
            vpnService.protect(c.channel.socket());
            boolean connected = c.channel.connect(new InetSocketAddress(c.serverAddress, c.serverPort));
            // A connect that completes at once goes straight to reading; otherwise the key waits
            // for OP_CONNECT and onConnectable finishes it.
            c.key = c.channel.register(selector, connected ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, c);
            if (connected) {
                onConnected(c);
            }
        } catch (IOException e) {
            Log.w(TAG, id + ": connect failed: " + e);
            reset(c);
        }
    }

    private void onConnectable(Connection c) {
        try {
            if (!c.channel.finishConnect()) {
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, c.id + ": connect failed: " + e);
            reset(c);
            return;
        }
        c.key.interestOps(SelectionKey.OP_READ);
        onConnected(c);
    }

    private void onConnected(Connection c) {
        send(c, TCPHeader.SYN | TCPHeader.ACK, 0);
        // Our SYN takes one sequence number too, so data starts at the initial number plus one.
        c.mySequence = add(c.mySequence, 1);
        c.established = true;
    }

    private void onReadable(Connection c) {
        readBuffer.clear();
        int n;
        try {
            // At most one MTU-sized piece per readiness event; the selector reports the channel
            // again while data is left.
            n = c.channel.read(readBuffer);
        } catch (IOException e) {
            Log.w(TAG, c.id + ": read failed", e);
            reset(c);
            return;
        }
        if (n > 0) {
            send(c, TCPHeader.PSH | TCPHeader.ACK, n);
            // The segment goes out before mySequence moves, so it carries the number of its first
            // byte: 1260 bytes at 5000 go as seq 5000, and the next piece as 6260.
            c.mySequence = add(c.mySequence, n);
        } else if (n < 0) {
            // The server closed: pass its FIN on and stop reading
            send(c, TCPHeader.FIN | TCPHeader.ACK, 0);
            c.mySequence = add(c.mySequence, 1);
            c.finSent = true;
            // Interest 0 keeps the key registered but stops the selector reporting the ended
            // stream again and again.
            c.key.interestOps(0);
            if (c.finReceived) {
                forget(c);
            }
        }
    }

    /** RST|ACK to the device (seq 0 while our SYN|ACK is not out yet), then forget c. */
    private void reset(Connection c) {
        // Sent from the server side of the connection with theirSequence as the ack; after a
        // failed connect that is the SYN's seq plus one, e.g. 5001.
        send(Packet.build(Packet.TCP, c.serverAddress, c.serverPort, c.deviceAddress, c.devicePort,
                c.established ? c.mySequence : 0, c.theirSequence, TCPHeader.RST | TCPHeader.ACK, NO_DATA, 0, 0));
        forget(c);
    }

    private void forget(Connection c) {
        connections.remove(c.id);
        closeQuietly(c.channel);
    }

    /** A segment with the current numbers; length > 0 sends readBuffer's first length bytes. */
    private void send(Connection c, int flags, int length) {
        // Both numbers are read as they stand now; callers move mySequence afterwards by what the
        // segment took.
        send(Packet.build(Packet.TCP, c.serverAddress, c.serverPort, c.deviceAddress, c.devicePort,
                c.mySequence, c.theirSequence, flags, readBuffer.array(), 0, length));
    }

    private void send(ByteBuffer buffer) {
        try {
            // put waits while networkToDevice is full; an interrupt during the wait drops this
            // segment and sets the flag again, so run's loop ends.
            networkToDevice.put(buffer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long add(long sequence, long n) {
        // Sequence arithmetic wraps at 2^32: add(0xFFFFFFFF, 2) is 1.
        return (sequence + n) & 0xFFFFFFFFL;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignore
        }
    }
}
