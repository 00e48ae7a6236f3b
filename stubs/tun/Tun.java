/*
 * Shadows of VpnService, its Builder and the platform close call that share one static record of
 * settings and socket ends, so a test can read and write the packets the service sends through its
 * interface.
 */
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tun device, which a JVM under Robolectric does not have. VpnService.Builder's
 * establish() hands the service one end of a Unix SOCK_SEQPACKET socket pair (one read, one
 * packet) and keeps the other end, the device side, for the test or run. Register the three
 * shadows with @Config(shadows = {Tun.Builder.class, Tun.Os.class, Tun.Service.class}).
 */
public class Tun {
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int socketpair(int domain, int type, int protocol, int[] sv);

        int close(int fd);
    }

    /** The device end of the last interface established, and the settings it was built with. */
    public static volatile ParcelFileDescriptor device;
    public static final List<String> settings = new CopyOnWriteArrayList<>();
    private static final Set<Integer> made = ConcurrentHashMap.newKeySet();

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder builder;

        // The String overloads need Android's InetAddress.parseNumericAddress: recorded here.
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            settings.add("address " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            settings.add("route " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            settings.add("dns " + address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            // No value is checked here: Android's setMtu throws IllegalArgumentException for an
            // MTU of zero or less, which this shadow records instead.
            settings.add("mtu " + mtu);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            int[] sv = new int[2];
            if (LibC.INSTANCE.socketpair(1 /* AF_UNIX */, 5 /* SOCK_SEQPACKET */, 0, sv) != 0) {
                return null;
            }
            made.add(sv[0]);
            made.add(sv[1]);
            device = ParcelFileDescriptor.adoptFd(sv[1]);
            return ParcelFileDescriptor.adoptFd(sv[0]);
        }
    }

    /** Robolectric's close is a no-op: the socket pair's ends are really closed here. */
    @Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
    public static class Os {
        @Implementation
        protected void close(FileDescriptor fd) throws Exception {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            int number = field.getInt(fd);
            if (made.remove(number)) {
                LibC.INSTANCE.close(number);
                field.setInt(fd, -1);
            }
        }
    }

    /** The host's sockets cannot be kept out of a tunnel that does not exist: protect succeeds. */
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
