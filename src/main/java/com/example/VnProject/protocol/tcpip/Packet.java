/*
 * Parses an IPv4 packet in place from a ByteBuffer and builds reply packets with valid checksums.
 * The constructor reads the IP header, then the UDP or TCP header, each from the buffer's current
 * position; a DNS question is parsed only for UDP to port 53. build fills a buffer from
 * ByteBufferPool field by field, then computes the IPv4 checksum and the TCP or UDP checksum over
 * a pseudo-header.
 */
package com.example.VnProject.protocol.tcpip;

import com.example.VnProject.util.ByteBufferPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * One IPv4 packet read from the tun device. After parsing, backingBuffer's position is at the
 * start of the UDP or TCP payload and its limit at the end of the packet. build makes the packets
 * written back to the tun device.
 */
public class Packet {
    public static final int TCP = 6;
    public static final int UDP = 17;

    public IP4Header ip4Header;
    public UDPHeader udpHeader;
    public TCPHeader tcpHeader;
    public DNSPacket dnsPacket;
    public ByteBuffer backingBuffer;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        backingBuffer = buffer;
        ip4Header = new IP4Header(buffer);
        if (ip4Header.version != 4) {
            // For other versions all headers but ip4Header stay null, so isUDP and isTCP are
            // false.
            return;
        }
        // Bytes past the IPv4 total length, such as padding, are left out of the payload.
        buffer.limit(Math.min(buffer.limit(), ip4Header.totalLength));
        // Moving to the header length, not just past the 20 fixed bytes, skips any IP options.
        buffer.position(ip4Header.headerLength);
        if (ip4Header.protocol == UDP) {
            udpHeader = new UDPHeader(buffer);
            if (udpHeader.destinationPort == 53) {
                try {
                    // A duplicate is parsed so backingBuffer's position stays at the start of the
                    // UDP payload.
                    dnsPacket = new DNSPacket(buffer.duplicate());
                } catch (BufferUnderflowException | IllegalArgumentException e) {
                    // not a DNS query: handled as plain UDP
                }
            }
        } else if (ip4Header.protocol == TCP) {
            tcpHeader = new TCPHeader(buffer);
        }
    }

    public boolean isDNS() {
        return dnsPacket != null;
    }

    public boolean isUDP() {
        return udpHeader != null;
    }

    public boolean isTCP() {
        return tcpHeader != null;
    }

    public static class IP4Header {
        public byte version;
        public int headerLength;
        public int totalLength;
        public int protocol;
        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            byte versionAndIHL = buffer.get();
            version = (byte) ((versionAndIHL >> 4) & 0x0F);
            // IHL counts 32-bit words: 0x45 gives version 4 and a 20-byte header.
            headerLength = (versionAndIHL & 0x0F) * 4;
            buffer.get();
            totalLength = buffer.getShort() & 0xFFFF;
            buffer.position(buffer.position() + 5);
            protocol = buffer.get() & 0xFF;
            buffer.getShort();
            byte[] address = new byte[4];
            buffer.get(address);
            sourceAddress = InetAddress.getByAddress(address);
            buffer.get(address);
            destinationAddress = InetAddress.getByAddress(address);
        }
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;

        UDPHeader(ByteBuffer buffer) {
            sourcePort = buffer.getShort() & 0xFFFF;
            destinationPort = buffer.getShort() & 0xFFFF;
            buffer.getInt();
        }
    }

    public static class TCPHeader {
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;

        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long acknowledgementNumber;
        public int flags;

        TCPHeader(ByteBuffer buffer) {
            sourcePort = buffer.getShort() & 0xFFFF;
            destinationPort = buffer.getShort() & 0xFFFF;
            sequenceNumber = buffer.getInt() & 0xFFFFFFFFL;
            acknowledgementNumber = buffer.getInt() & 0xFFFFFFFFL;
            // The data offset is the high nibble in 32-bit words: 0x50 >> 2 gives 20 bytes.
            int headerLength = (buffer.get() & 0xF0) >> 2;
            flags = buffer.get() & 0x3F;
            // 14 bytes (ports, numbers, offset and flags) have been read, so this skips the
            // window, checksum, urgent pointer and any options to reach the payload.
            buffer.position(buffer.position() + headerLength - 14);
        }
    }

    /**
     * The first question of a DNS query. label_length is the length of the encoded name, its
     * final zero byte included.
     */
    public static class DNSPacket {
        public int ID;
        public String q_domain;
        public int label_length;
        public int q_type;

        DNSPacket(ByteBuffer buffer) {
            ID = buffer.getShort() & 0xFFFF;
            buffer.position(buffer.position() + 10);
            int start = buffer.position();
            StringBuilder name = new StringBuilder();
            // Each label is a length byte followed by that many characters, up to a zero length; 5
            // alice 7 example 0 gives "alice.example" and a label_length of 15.
            for (int length; (length = buffer.get() & 0xFF) != 0; ) {
                if (name.length() > 0) {
                    name.append('.');
                }
                for (int i = 0; i < length; i++) {
                    name.append((char) (buffer.get() & 0xFF));
                }
            }
            label_length = buffer.position() - start;
            q_domain = name.toString();
            q_type = buffer.getShort() & 0xFFFF;
        }
    }

    /**
     * An IPv4 packet with a TCP or UDP header and data[offset, offset + length), checksums
     * filled in. The position is left at the end of the packet, as WriteVpnThread expects.
     * sequence, acknowledgement and flags are used for TCP only.
     */
    public static ByteBuffer build(int protocol, InetAddress source, int sourcePort, InetAddress destination,
                                   int destinationPort, long sequence, long acknowledgement, int flags,
                                   byte[] data, int offset, int length) {
        int headerLength = protocol == TCP ? 20 : 8;
        ByteBuffer buffer = ByteBufferPool.acquire();
        // 0x45 is version 4 with a 20-byte header; 0x4000 sets a zero identification and the
        // don't-fragment flag; TTL is 64 and the checksum starts as zero.
        buffer.put((byte) 0x45).put((byte) 0).putShort((short) (20 + headerLength + length))
                .putInt(0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(source.getAddress()).put(destination.getAddress())
                .putShort((short) sourcePort).putShort((short) destinationPort);
        if (protocol == TCP) {
            buffer.putInt((int) sequence).putInt((int) acknowledgement)
                    .putShort((short) (0x5000 | flags)).putShort((short) 0xFFFF).putInt(0);
        } else {
            buffer.putShort((short) (headerLength + length)).putShort((short) 0);
        }
        buffer.put(data, offset, length);
        // The IPv4 checksum is taken over the 20 header bytes while its own field still holds
        // zero, and is then written at offset 10.
        buffer.putShort(10, checksum(buffer, 0, 20, 0));
        // The pseudo-header sum: protocol, transport length and the four address words at offsets
        // 12 to 19.
        long pseudoHeader = protocol + headerLength + length;
        for (int i = 12; i < 20; i += 2) {
            pseudoHeader += buffer.getShort(i) & 0xFFFF;
        }
        short sum = checksum(buffer, 20, headerLength + length, pseudoHeader);
        // TCP's checksum field is 16 bytes into its header (offset 36), UDP's 6 bytes in (offset
        // 26); a UDP sum of 0 is sent as 0xFFFF because 0 there means no checksum.
        buffer.putShort(protocol == TCP ? 36 : 26, protocol == UDP && sum == 0 ? (short) 0xFFFF : sum);
        return buffer;
    }

    private static short checksum(ByteBuffer buffer, int from, int length, long sum) {
        // Ones'-complement sum of 16-bit words; an odd last byte counts as the high byte of a word
        // padded with zero.
        for (int i = 0; i + 1 < length; i += 2) {
            sum += buffer.getShort(from + i) & 0xFFFF;
        }
        if ((length & 1) != 0) {
            sum += (buffer.get(from + length - 1) & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }
}
