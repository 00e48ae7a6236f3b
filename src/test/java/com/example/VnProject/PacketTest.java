/*
 * Checks how Packet reads IPv4, UDP, TCP and DNS headers from a buffer, with input built by
 * Support.udp, Support.dnsQuery and Packet.build. The first test moves the DNS question behind an
 * IP option and adds bytes past the packet's end. The second covers packets that must not count as
 * DNS, an unsigned sequence number, and a first byte that is not version 4.
 */
package com.example.VnProject;

import static com.example.VnProject.Support.dnsQuery;
import static com.example.VnProject.Support.udp;
import static org.junit.Assert.*;

import com.example.VnProject.protocol.tcpip.Packet;

import org.junit.Test;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** Packet's parsing rules, which VPNRunnable's routing rests on. */
public class PacketTest {
    @Test
    public void dnsQuestionIsReadBehindIpOptions() throws Exception {
        ByteBuffer built = udp("198.18.1.2", 40000, "127.0.0.1", 53, dnsQuery(0x1234, "www.vnet-domain.example", 28));
        // the same packet with a 4-byte IP option (IHL 6) and 3 bytes of padding after it
        ByteBuffer withOptions = ByteBuffer.allocate(VnetClass.BUFFER_SIZE);
        withOptions.put(built.array(), 0, 20).put(new byte[]{1, 1, 1, 0}).put(built.array(), 20, built.position() - 20).put(new byte[3]);
        // The high nibble of 0x46 is version 4 and the low nibble is the header length in 32-bit
        // words, 6 x 4 = 24 bytes; the total length counts the option but not the padding.
        withOptions.put(0, (byte) 0x46).putShort(2, (short) (built.position() + 4)).flip();

        Packet packet = new Packet(withOptions);
        assertEquals(4, packet.ip4Header.version);
        assertEquals("/198.18.1.2", packet.ip4Header.sourceAddress.toString());
        assertEquals(40000, packet.udpHeader.sourcePort);
        assertTrue(packet.isUDP() && packet.isDNS() && !packet.isTCP());
        assertEquals("www.vnet-domain.example", packet.dnsPacket.q_domain);
        // 25 is the encoded name: 1+3 for www, 1+11 for vnet-domain, 1+7 for example, and the
        // closing zero byte.
        assertEquals(25, packet.dnsPacket.label_length);
        assertEquals(28, packet.dnsPacket.q_type);
        assertEquals(0x1234, packet.dnsPacket.ID);
        // 32 = 24 IP bytes + 8 UDP bytes, and the limit drops the 3 padding bytes by following the
        // total length.
        assertEquals(32, packet.backingBuffer.position());
        assertEquals(built.position() + 4, packet.backingBuffer.limit());
    }

    @Test
    public void otherPacketsAreNotDns() throws Exception {
        Packet otherPort = new Packet(udp("198.18.1.2", 40000, "127.0.0.1", 5353, dnsQuery(1, "a.example", 1)).flip());
        assertTrue(otherPort.isUDP() && !otherPort.isDNS());

        // Port 53 alone is not enough, because 4 payload bytes are shorter than a 12-byte DNS
        // header.
        Packet truncated = new Packet(udp("198.18.1.2", 40000, "127.0.0.1", 53, new byte[]{0, 1, 0, 0}).flip());
        assertTrue(truncated.isUDP() && !truncated.isDNS());

        byte[] data = {'x'};
        Packet tcp = new Packet(Packet.build(Packet.TCP, InetAddress.getByName("198.18.1.2"), 40000,
                InetAddress.getByName("127.0.0.1"), 53, 0xFFFFFFF0L, 7, Packet.TCPHeader.SYN | Packet.TCPHeader.ACK, data, 0, 1).flip());
        assertTrue(tcp.isTCP() && !tcp.isUDP() && !tcp.isDNS());
        // A sequence number above 2^31 must come back unsigned in the long.
        assertEquals(0xFFFFFFF0L, tcp.tcpHeader.sequenceNumber);
        assertEquals(Packet.TCPHeader.SYN | Packet.TCPHeader.ACK, tcp.tcpHeader.flags);
        // Only the one data byte remains after the headers.
        assertEquals(1, tcp.backingBuffer.remaining());

        ByteBuffer ipv6 = ByteBuffer.allocate(60);
        ipv6.put(0, (byte) 0x60);
        Packet six = new Packet(ipv6);
        assertEquals(6, six.ip4Header.version);
        assertFalse(six.isUDP() || six.isTCP());
    }
}
