/*
 * Checks the settings screen: its default values, saving that persists into a fresh instance and
 * reaches LocalVPNService, and refusal of an empty MTU. shown and fill use the FIELDS order
 * followed by the switch state as "true" or "false", so every value array holds five strings.
 */
package com.example.VnProject;

import static com.example.VnProject.Support.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tun.Tun;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final int[] FIELDS = {R.id.txtDomain, R.id.txtMTU, R.id.txtprimary, R.id.txtsecondary};

    private static String[] shown(SettingsActivity screen) {
        String[] values = new String[FIELDS.length + 1];
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = ((TextView) screen.findViewById(FIELDS[i])).getText().toString();
        }
        values[FIELDS.length] = String.valueOf(((Switch) screen.findViewById(R.id.switch2)).isChecked());
        return values;
    }

    private static SettingsActivity fill(String... values) {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) screen.findViewById(FIELDS[i])).setText(values[i]);
        }
        ((Switch) screen.findViewById(R.id.switch2)).setChecked(Boolean.parseBoolean(values[FIELDS.length]));
        // A save that passes its checks finishes the activity, which the tests read through
        // isFinishing.
        click(screen, "保存");
        return screen;
    }

    @Test
    public void settingsAreShownSavedAndUsed() {
        assertArrayEquals(new String[]{"vnet-domain.example", "1300", "64.6.64.6", "64.6.65.6", "false"},
                shown(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
        String[] values = {"corp.example", "1400", "127.0.0.1", "127.1.0.1", "true"};
        assertTrue(fill(values).isFinishing());
        assertArrayEquals(values, shown(Robolectric.buildActivity(SettingsActivity.class).setup().get()));

        new VnetClass().setContext(RuntimeEnvironment.getApplication());
        // With VnetClass given the application context, creating the service applies the saved
        // values; Tun.settings then holds the DNS entry, a /32 route for the secondary address,
        // and the MTU.
        Robolectric.buildService(LocalVPNService.class, new Intent()).create();
        assertTrue(Tun.settings.containsAll(java.util.List.of("dns 127.0.0.1", "route 127.1.0.1/32", "mtu 1400")));
        // ENDCALL ends the service created above, and the idle delivers the broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(LocalVPNService.ENDCALL));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyMtuSavesNothing() {
        assertFalse(fill("corp.example", "", "127.0.0.1", "127.1.0.1", "true").isFinishing());
        assertEquals("MTUには数字を入力してください", ShadowToast.getTextOfLatestToast());
        // When the MTU is empty nothing is written, not even the domain, which was valid.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE).contains("domain"));
    }
}
