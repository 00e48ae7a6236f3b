/*
 * Drives MainActivity end to end under Robolectric against a local HTTP server that each test
 * starts fresh with two ID:password pairs. The tests cover the screen, sign-in with and without
 * VPN consent, refusal and the in-use dialog, pausing and resuming the tun, Stop, and toasts
 * raised through VnetClass. Every sign-in goes through Support. awaitStarted turns the service
 * start that the activity requests into a real LocalVPNService, because Robolectric only records
 * started services. After each test the server stops, and an ENDCALL broadcast, delivered by
 * idling the main looper, ends any service still running.
 */
package com.example.VnProject;

import static com.example.VnProject.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;

import server.VnetServer;
import tun.Tun;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ALICE = "alice." + MainActivity.DOMAIN;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent already given
        // Port 0 lets the server take a free port, which is read back from its address to build
        // the URL the tests type in.
        server = VnetServer.start(0, ALICE + ":alicepass", "bob." + MainActivity.DOMAIN + ":bobpass");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // This is sent even when no service was built, so a service left running by one test does
        // not carry into the next; the idle delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocalVPNService.ENDCALL));
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity signIn(String id, String password) {
        return Support.signIn(url, id, password);
    }

    /** Waits for the engine to start the service, then lets Robolectric create it. */
    ServiceController<LocalVPNService> awaitStarted(MainActivity activity) throws Exception {
        // Polls until the status shows a VIP line, and only then takes the next recorded service
        // start, which must be for LocalVPNService.
        await(() -> status(activity).startsWith("VIP: 198.1"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalVPNService.class.getName(), started.getComponent().getClassName());
        // create() and then startCommand(flags 0, startId 1) run the service as Android would
        // after the recorded start, using the activity's own intent and its extras.
        return Robolectric.buildService(LocalVPNService.class, started).create().startCommand(0, 1);
    }

    /**
     * NATIVE graphics mode draws real pixels; at xhdpi the 360x640dp qualifier gives a bitmap of
     * 720x1280 pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void startShowsTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int field : new int[]{R.id.txtUrl, R.id.txtFqdn, R.id.txtPass}) {
            assertTrue(activity.findViewById(field).isShown());
        }
        for (String button : new String[]{"Start", "Stop", "Pause", "Settings", "Change password"}) {
            assertTrue(button(activity, button).isShown());
        }
        // Before any start, the status shows the same text that Stop later restores.
        assertEquals("停止中", status(activity));
        click(activity, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        android.view.View root = activity.findViewById(android.R.id.content).getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // FileOutputStream needs the target directory to exist; nothing asserts on the PNG, it
        // only records the drawn layout.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void signInStartsTheVnetAfterConsent() throws Exception {
        // A non-null prepare result makes the activity ask for consent through
        // startActivityForResult before anything starts.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity activity = signIn("alice", "alicepass");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.PREPARE", consent.getAction());
        // Feeding RESULT_OK back is what lets the sign-in go on to start the service.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        awaitStarted(activity);
        String vip = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getString("vip", "");
        // The status line is built from the VIP saved under "vip" in DataSave and the server's
        // host as RIP, with two spaces between them and a line break after.
        await(() -> status(activity).startsWith("VIP: " + vip + "  RIP: 127.0.0.1\n"));
    }

    @Test
    public void signInFailsOrAsksWhenTheIdIsInUse() throws Exception {
        MainActivity refused = signIn("alice", "wrong");
        await(() -> "ログインできませんでした".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("停止中", status(refused));
        ShadowToast.reset();
        // The non-numeric port makes the URL impossible to build, and this must end in the same
        // refusal toast rather than an exception.
        Support.signIn("http://127.0.0.1:port", "alice", "alicepass"); // a URL that cannot be built
        await(() -> "ログインできませんでした".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity first = signIn("alice", "alicepass");
        awaitStarted(first);
        String aliceVip = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getString("vip", "");

        // The first sign-in is still running, so each further sign-in with the same ID shows
        // RunningDialog. Its negative button starts nothing, and its positive one starts the
        // service again.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            MainActivity again = signIn("alice", "alicepass");
            await(() -> again.getSupportFragmentManager().findFragmentByTag("running_dialog") != null);
            RunningDialog dialog = (RunningDialog) again.getSupportFragmentManager().findFragmentByTag("running_dialog");
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                assertNull(shadowOf(app).getNextStartedService());
            } else {
                awaitStarted(again);
            }
        }

        MainActivity bob = signIn("bob", "bobpass");
        awaitStarted(bob);
        // The second ID gets a VIP different from the first one's, read from the same preference
        // after it is overwritten.
        assertNotEquals(aliceVip, app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getString("vip", ""));
    }

    @Test
    public void pauseReleasesAndResumeRebuildsTheInterface() throws Exception {
        MainActivity activity = signIn("alice", "alicepass");
        awaitStarted(activity);
        ParcelFileDescriptor before = Tun.device;
        // Waits for writer threads to exist and keeps a snapshot of them, since after Resume
        // writers() would also return the new ones.
        await(() -> !writers().isEmpty());
        java.util.Set<Thread> writers = writers();
        click(activity, "Pause");
        // An empty read means end of stream on the old descriptor.
        assertEquals(0, read(before).limit()); // the service closed its end
        await(() -> writers.stream().noneMatch(Thread::isAlive));
        click(activity, "Resume");
        assertNotSame(before, Tun.device);
        assertEquals("Pause", ((TextView) activity.findViewById(R.id.btnPause)).getText().toString());
    }

    /** The threads that write into the tun. */
    private static java.util.Set<Thread> writers() {
        // Matches by class-name suffix over every live thread's stack, so a frame from any class
        // whose name ends in WriteVpnThread, nested ones included, marks the thread.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("WriteVpnThread")))
                .map(java.util.Map.Entry::getKey).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    public void stopEndsTheVnet() throws Exception {
        MainActivity activity = signIn("alice", "alicepass");
        ServiceController<LocalVPNService> service = awaitStarted(activity);
        click(activity, "Stop");
        await(() -> status(activity).equals("停止中"));
        // Stop ends through the service's own stopSelf and also closes the tun; destroy then runs
        // onDestroy so nothing outlives the test.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, read(Tun.device).limit());
        service.destroy();
    }

    @Test
    public void dreMessageIsShown() throws Exception {
        // A MainActivity is set up first, and the toast is awaited rather than checked at once
        // because await idles the main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        VnetClass vnetClass = new VnetClass();
        vnetClass.setContext(app);
        vnetClass.ShowDREToast("DRE: route changed");
        await(() -> "DRE: route changed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
