package com.example.VnProject;

import static com.example.VnProject.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.VnProject.protocol.tcpip.Packet;
import com.example.VnProject.protocol.tcpip.Packet.TCPHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import tun.Tun;

/** The service as VnetClass.StartTun starts it, with the DNS servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LocalVPNServiceTest {
    private static final String NAME = "alice." + MainActivity.DOMAIN;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalVPNService service;
    private String vip;

    @Before
    public void startService() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        sp.edit().putString("primary", "127.0.0.1").putString("secondary", "127.1.0.1").apply();
        new VnetClass().setContext(app);
        VnetClass.Clibrary.INSTANTCE.AndroidPonWrapper("http://127.0.0.1", NAME, "", "", MainActivity.DOMAIN, 1300,
                new VnetClass.Clibrary.RReqListener(), new VnetClass.Clibrary.StopListener(), new VnetClass.Clibrary.RipListener());
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(LocalVPNService.class, started).create().startCommand(0, 1).get();
        vip = sp.getString("vip", null);
    }

    @After
    public void endService() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocalVPNService.ENDCALL));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interfaceIsBuiltFromTheSettingsAndTheNotificationPosted() throws Exception {
        assertEquals(java.util.List.of("address " + vip + "/32", "dns 127.0.0.1", "dns 127.1.0.1", "route 127.0.0.1/32",
                "route 127.1.0.1/32", "route 198.18.0.0/15", "mtu 1300"), Tun.settings.subList(Tun.settings.size() - 7, Tun.settings.size()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.vnet_color), notification.color);

        service.onDestroy(); // by the system, without the end broadcast
        assertEquals(0, read(Tun.device).limit());
    }

    @Test
    public void vnetNamesAreAnsweredByTheEngine() throws Exception {
        write(Tun.device, udp(vip, 40000, "127.0.0.1", 53, dnsQuery(7, NAME, 1)));
        ByteBuffer own = read(Tun.device);
        Packet reply = new Packet(own.duplicate());
        assertEquals("127.0.0.1", reply.ip4Header.sourceAddress.getHostAddress());
        assertEquals(vip, reply.ip4Header.destinationAddress.getHostAddress());
        assertEquals(40000, reply.udpHeader.destinationPort);
        assertEquals(7, own.getShort(28));
        assertEquals(vip, InetAddress.getByAddress(java.util.Arrays.copyOfRange(own.array(), own.limit() - 4, own.limit())).getHostAddress());

        // another name, asked of the secondary server
        write(Tun.device, udp(vip, 40001, "127.1.0.1", 53, dnsQuery(8, "bob." + MainActivity.DOMAIN, 1)));
        ByteBuffer other = read(Tun.device);
        assertEquals("127.1.0.1", new Packet(other.duplicate()).ip4Header.sourceAddress.getHostAddress());
        byte[] address = java.util.Arrays.copyOfRange(other.array(), other.limit() - 4, other.limit());
        assertTrue((address[0] & 0xFF) == 198 && (address[1] & 0xFE) == 18);
        assertNotEquals(vip, InetAddress.getByAddress(address).getHostAddress());

        write(Tun.device, udp(vip, 40002, "127.0.0.1", 53, dnsQuery(9, NAME, 28)));
        ByteBuffer aaaa = read(Tun.device);
        assertEquals(0, aaaa.getShort(34)); // no answers

        String[] octets = vip.split("\\.");
        write(Tun.device, udp(vip, 40003, "127.0.0.1", 53,
                dnsQuery(10, octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0] + ".in-addr.arpa", 12)));
        ByteBuffer ptr = read(Tun.device);
        assertEquals(1, ptr.getShort(34));
        assertTrue(new String(ptr.array(), 0, ptr.limit(), StandardCharsets.ISO_8859_1).endsWith("\u0005alice\u000bvnet-domain\u0007example\u0000"));
    }

    @Test
    public void echoRequestToTheVirtualNetworkIsAnswered() throws Exception {
        long up = MainActivity.upByte.get();
        long down = MainActivity.downByte.get();
        ByteBuffer ping = ByteBuffer.allocate(VnetClass.BUFFER_SIZE);
        ping.put((byte) 0x45).put((byte) 0).putShort((short) 32).putInt(0).put((byte) 64).put((byte) 1).putShort((short) 0)
                .put(InetAddress.getByName(vip).getAddress()).put(new byte[]{(byte) 198, 18, 4, 5})
                .put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) 77).putShort((short) 1).put("ping".getBytes());
        write(Tun.device, ping);
        ByteBuffer pong = read(Tun.device);
        assertEquals(32, pong.limit());
        assertEquals("198.18.4.5", new Packet(pong.duplicate()).ip4Header.sourceAddress.getHostAddress());
        assertEquals(0, pong.get(20)); // echo reply
        assertEquals("ping", new String(pong.array(), 28, 4, StandardCharsets.US_ASCII));
        assertTrue(MainActivity.upByte.get() >= up + 32);
        assertTrue(MainActivity.downByte.get() >= down + 32);
    }

    @Test
    public void otherUdpToTheDnsServersIsRelayed() throws Exception {
        for (String server : new String[]{"127.0.0.1", "127.1.0.1"}) {
            try (DatagramSocket resolver = new DatagramSocket(new InetSocketAddress(server, 0))) {
                byte[] query = dnsQuery(11, "example.org", 1);
                write(Tun.device, udp(vip, 40010, server, resolver.getLocalPort(), query));
                DatagramPacket received = new DatagramPacket(new byte[512], 512);
                resolver.receive(received);
                byte[] answer = (new String(received.getData(), 12, received.getLength() - 12, StandardCharsets.ISO_8859_1) + " answered").getBytes(StandardCharsets.ISO_8859_1);
                resolver.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));

                ByteBuffer bytes = read(Tun.device);
                Packet reply = new Packet(bytes.duplicate());
                assertTrue(checksumsHold(bytes));
                assertEquals(server, reply.ip4Header.sourceAddress.getHostAddress());
                assertEquals(resolver.getLocalPort(), reply.udpHeader.sourcePort);
                assertEquals(vip, reply.ip4Header.destinationAddress.getHostAddress());
                assertEquals(40010, reply.udpHeader.destinationPort);
                assertArrayEquals(answer, java.util.Arrays.copyOfRange(bytes.array(), 28, bytes.limit()));
            }
        }
    }

    @Test
    public void tcpToTheDnsServerIsCarried() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = listener.getLocalPort();
            Thread server = new Thread(() -> {
                try (Socket socket = listener.accept(); InputStream in = socket.getInputStream()) {
                    byte[] message = new byte[3];
                    while (in.readNBytes(message, 0, 3) == 3) {
                        socket.getOutputStream().write(new String(message).toUpperCase().getBytes());
                    }
                } catch (Exception e) {
                    // the test fails on what it reads
                }
            });
            server.start();
            write(Tun.device, tcp(port, 1000, 0, TCPHeader.SYN, ""));
            Packet synAck = readUntil(Tun.device, p -> p.isTCP());
            assertEquals(TCPHeader.SYN | TCPHeader.ACK, synAck.tcpHeader.flags);
            assertEquals(1001, synAck.tcpHeader.acknowledgementNumber);
            long next = synAck.tcpHeader.sequenceNumber + 1;
            write(Tun.device, tcp(port, 1001, next, TCPHeader.ACK, ""));
            long sequence = 1001;
            for (String message : new String[]{"one", "two"}) {
                write(Tun.device, tcp(port, sequence, next, TCPHeader.PSH | TCPHeader.ACK, message));
                sequence += 3;
                long expected = sequence;
                Packet data = readUntil(Tun.device, p -> p.backingBuffer.hasRemaining());
                assertEquals(next, data.tcpHeader.sequenceNumber);
                assertEquals(expected, data.tcpHeader.acknowledgementNumber);
                assertEquals(message.toUpperCase(), StandardCharsets.US_ASCII.decode(data.backingBuffer).toString());
                next += 3;
            }
            write(Tun.device, tcp(port, sequence, next, TCPHeader.FIN | TCPHeader.ACK, ""));
            ByteBuffer bytes = readUntil(Tun.device, p -> (p.tcpHeader.flags & TCPHeader.FIN) != 0).backingBuffer;
            assertTrue(checksumsHold(bytes.position(0)));
            server.join(5000);

            // nothing listens: refused
            listener.close();
            write(Tun.device, tcp(port, 5000, 0, TCPHeader.SYN, ""));
            Packet refused = readUntil(Tun.device, p -> (p.tcpHeader.flags & TCPHeader.RST) != 0);
            assertEquals(5001, refused.tcpHeader.acknowledgementNumber);
        }
    }

    @Test
    public void tcpErrorPathsAnswerOrPassOnReset() throws Exception {
        // a segment of no known connection is refused
        write(Tun.device, tcp(9, 300, 77, TCPHeader.ACK, "x"));
        Packet refused = readUntil(Tun.device, p -> p.isTCP());
        assertEquals(TCPHeader.RST | TCPHeader.ACK, refused.tcpHeader.flags);
        assertEquals(77, refused.tcpHeader.sequenceNumber);
        assertEquals(301, refused.tcpHeader.acknowledgementNumber);

        // the device's RST closes the connection to the server
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            write(Tun.device, tcp(listener.getLocalPort(), 1000, 0, TCPHeader.SYN, ""));
            try (Socket accepted = listener.accept()) {
                readUntil(Tun.device, p -> p.isTCP());
                write(Tun.device, tcp(listener.getLocalPort(), 1001, 0, TCPHeader.RST, ""));
                accepted.setSoTimeout(5000);
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    private ByteBuffer tcp(int port, long sequence, long acknowledgement, int flags, String data) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return Packet.build(Packet.TCP, InetAddress.getByName(vip), 40020, InetAddress.getByName("127.0.0.1"), port,
                sequence, acknowledgement, flags, bytes, 0, bytes.length);
    }
}
