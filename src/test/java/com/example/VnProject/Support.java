/*
 * Helpers shared by the Robolectric tests: polling with the main looper, finding and clicking
 * buttons by label, filling and submitting the main screen, and building and reading raw packets.
 * await and click both idle the main looper, so work posted to it, such as toasts and status text,
 * runs before the test looks. read and readUntil block on the tun descriptor through a shared
 * thread pool, and checksumsHold recomputes a packet's IPv4 and transport checksums.
 */
package com.example.VnProject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.VnProject.protocol.tcpip.Packet;

import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the tests share: waiting, clicking, and the device side of the tun stand-in. */
final class Support {
    /**
     * A cached pool gives each blocking read its own thread, so a read that never returns cannot
     * hang a test past its timeout.
     */
    private static final ExecutorService reader = Executors.newCachedThreadPool();

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds, polling every 20 ms; the condition is checked once before the
        // first idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void click(Activity activity, String text) {
        button(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, String text) {
        Button button = find(activity.findViewById(android.R.id.content), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        return button;
    }

    private static Button find(View view, String text) {
        // The search is depth-first in child order, and the first Button whose text matches
        // exactly wins.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills in the main screen and presses the button. */
    static MainActivity mainScreen(String url, String id, String password, String button) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txtUrl)).setText(url);
        ((TextView) activity.findViewById(R.id.txtFqdn)).setText(id);
        ((TextView) activity.findViewById(R.id.txtPass)).setText(password);
        click(activity, button);
        return activity;
    }

    static MainActivity signIn(String url, String id, String password) {
        return mainScreen(url, id, password, "Start");
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    static byte[] dnsQuery(int id, String name, int type) {
        ByteBuffer query = ByteBuffer.allocate(512);
        // DNS header: the ID, flags 0x0100 (recursion desired), one question, and zero answer,
        // authority and additional counts, the last two written as one int.
        query.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        // Each label is written as a length byte followed by its bytes, so "a.example" becomes 1 a
        // 7 example and then the 0 below.
        for (String label : name.split("\\.")) {
            query.put((byte) label.length()).put(label.getBytes());
        }
        // Root terminator, then the query type and class 1 (IN).
        query.put((byte) 0).putShort((short) type).putShort((short) 1);
        byte[] bytes = new byte[query.position()];
        query.flip().get(bytes);
        return bytes;
    }

    static ByteBuffer udp(String from, int fromPort, String to, int toPort, byte[] payload) throws IOException {
        return Packet.build(Packet.UDP, InetAddress.getByName(from), fromPort, InetAddress.getByName(to), toPort,
                0, 0, 0, payload, 0, payload.length);
    }

    /** Writes one packet (a buffer positioned at its end, as Packet.build leaves it) into the tun. */
    static void write(ParcelFileDescriptor device, ByteBuffer packet) throws IOException {
        // Writes the bytes up to position, so the buffer must not have been flipped.
        new FileOutputStream(device.getFileDescriptor()).write(packet.array(), 0, packet.position());
    }

    /** The next packet the service writes into the tun; an empty buffer once the service has closed it. */
    static ByteBuffer read(ParcelFileDescriptor device) throws Exception {
        byte[] bytes = new byte[VnetClass.BUFFER_SIZE];
        // read returns -1 at end of stream, which max turns into an empty buffer; a read taking
        // more than 10 seconds makes get throw TimeoutException.
        int n = reader.submit(() -> new FileInputStream(device.getFileDescriptor()).read(bytes)).get(10, TimeUnit.SECONDS);
        return ByteBuffer.wrap(bytes, 0, Math.max(n, 0));
    }

    static Packet readUntil(ParcelFileDescriptor device, Predicate<Packet> wanted) throws Exception {
        while (true) {
            Packet packet = new Packet(read(device));
            if (wanted.test(packet)) {
                return packet;
            }
        }
    }

    /** Whether the IPv4 header checksum and the TCP or UDP checksum of a packet are right. */
    static boolean checksumsHold(ByteBuffer packet) {
        int length = packet.limit();
        long header = 0;
        // The pseudo-header sum starts with the protocol byte and the segment length, which is the
        // packet length minus a 20-byte IP header without options.
        long segment = (packet.get(9) & 0xFF) + length - 20;
        for (int i = 0; i < length; i += 2) {
            // An odd final byte is paired with a zero low byte.
            int word = ((packet.get(i) & 0xFF) << 8) | (i + 1 < length ? packet.get(i + 1) & 0xFF : 0);
            // The IP header sum covers bytes 0 to 19. From byte 12 on, the source and destination
            // addresses and the whole segment go into the segment sum.
            if (i < 20) {
                header += word;
            }
            if (i >= 12) {
                segment += word;
            }
        }
        // When the ones'-complement checksums are right, each folded sum is 0xFFFF.
        return fold(header) == 0xFFFF && fold(segment) == 0xFFFF;
    }

    private static long fold(long sum) {
        while ((sum >> 16) != 0) {
            // Carries are added back in until none remain; for example, 0x1FFFE folds to 0xFFFE +
            // 1 = 0xFFFF.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }
}
