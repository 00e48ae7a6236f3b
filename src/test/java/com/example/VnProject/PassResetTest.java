/*
 * Tests PassReset against a fresh local server per test, reaching it as a user does through the
 * main screen's Change password button. It then fills both passwords and the checkBox2 salt option
 * and confirms the dialog. Success is judged by the confirmation toast and by whether a later
 * sign-in with the new or old password is refused; a salted change also leaves a non-empty
 * DataSave entry keyed by domain and ID. Bad input and a wrong current password must change
 * nothing.
 */
package com.example.VnProject;

import static com.example.VnProject.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import server.VnetServer;

@RunWith(RobolectricTestRunner.class)
public class PassResetTest {
    private static final String CHANGED = "パスワードを変更しました。";
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent already given
        server = VnetServer.start(0, MainActivityTest.ALICE + ":alicepass", "bob." + MainActivity.DOMAIN + ":bobpass");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens PassReset from the main screen's Change password button, as a user does. */
    private PassReset open(String password) {
        return open("alice", password);
    }

    private PassReset open(String id, String password) {
        MainActivity main = mainScreen(url, id, password, "Change password");
        // The activity is built from the intent MainActivity started, so whatever MainActivity put
        // into that intent reaches PassReset.
        return Robolectric.buildActivity(PassReset.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void change(PassReset screen, String current, String newPassword, boolean salt) {
        ((TextView) screen.findViewById(R.id.txtPass)).setText(current);
        ((TextView) screen.findViewById(R.id.txtNewPass)).setText(newPassword);
        ((CheckBox) screen.findViewById(R.id.checkBox2)).setChecked(salt);
        click(screen, "Change");
        // change() expects this dialog after every click of Change, bad-input cases included; its
        // positive button sends the change, and the idle lets the resulting toast show.
        PassResetDialog dialog = (PassResetDialog) screen.getSupportFragmentManager().findFragmentByTag("my_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean signsIn(String password) throws Exception {
        // Success means no new toast. The wait ends on a new toast, a VIP status, or
        // RunningDialog, which appears while an earlier sign-in with this ID is still running and
        // so also counts as accepted.
        int toasts = ShadowToast.shownToastCount();
        MainActivity main = signIn(url, "alice", password);
        await(() -> ShadowToast.shownToastCount() > toasts || status(main).startsWith("VIP")
                || main.getSupportFragmentManager().findFragmentByTag("running_dialog") != null);
        return ShadowToast.shownToastCount() == toasts;
    }

    @Test
    public void passwordIsChangedPlainThenSalted() throws Exception {
        change(open("alicepass"), "alicepass", "newpass1", false);
        await(() -> CHANGED.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(signsIn("newpass1"));

        ShadowToast.reset();
        change(open("newpass1"), "newpass1", "saltpass2", true);
        await(() -> CHANGED.equals(ShadowToast.getTextOfLatestToast()));
        // Only the salted change stores something under DOMAIN + "_alice".
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                .getString(MainActivity.DOMAIN + "_alice", "").isEmpty());
        assertTrue(signsIn("saltpass2"));
        // After the salted change, the previous password is refused.
        assertFalse(signsIn("newpass1"));

        // another ID, whose password has no salt
        ShadowToast.reset();
        change(open("bob", "bobpass"), "bobpass", "bobpass2", false);
        await(() -> CHANGED.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void badInputAndRefusalChangeNothing() throws Exception {
        PassReset screen = open("alicepass");
        String[][] cases = {
                {"", "newpass1", "現在のパスワードを入力してください"},
                {"alicepass", "", "新しいパスワードを入力してください"},
                {"alicepass", "abc", "パスワードは最低でも6文字以上です"},
                {"alicepass", "pass word", "パスワードに使用できる文字は大文字または小文字の半角英数字、\n記号のみです。"},
        };
        for (String[] c : cases) {
            change(screen, c[0], c[1], false);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        // a wrong current password: refused, and the salt that the current password needs stays
        int toasts = ShadowToast.shownToastCount();
        // The refusal is expected to raise no toast, so the test waits a fixed second, idles, and
        // then checks that the count has not changed.
        change(screen, "wrongpass", "newpass1", true);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Even with the salt box checked, a refused change stores no salt entry, and the old
        // password still signs in and can still be changed.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)
                .getString(MainActivity.DOMAIN + "_alice", ""));
        assertTrue(signsIn("alicepass"));
        change(open("alicepass"), "alicepass", "newpass1", false);
        await(() -> CHANGED.equals(ShadowToast.getTextOfLatestToast()));
    }
}
