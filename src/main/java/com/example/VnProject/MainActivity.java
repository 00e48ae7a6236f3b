/*
 * Runs the sign-in and start of the VNET connection from the UI and shows its status. A start
 * press asks for VPN consent. onActivityResult then posts the login, and on success DialogRes
 * starts the engine on a new thread with three listeners. The engine's answers come back as local
 * broadcasts that set vip and rip and call showStatus, which re-posts itself every second while
 * vip is set to show the shared upByte and downByte counters. Stop goes to VnetClass.StopTun, and
 * Pause toggles LocalVPNService by broadcast.
 */
package com.example.VnProject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The launcher. Signs in to the VNET server, starts the VNET engine, and shows its state from the
 * broadcasts of VnetClass and LocalVPNService.
 */
public class MainActivity extends AppCompatActivity {
    // The VNET domain used until one is saved in the settings.
    public static final String DOMAIN = "vnet-domain.example";
    // Bytes read from and written to the tun device.
    public static final AtomicLong upByte = new AtomicLong();
    public static final AtomicLong downByte = new AtomicLong();

    /**
     * One instance per activity; setContext is called on it before each start or stop, so it holds
     * the application context rather than the activity.
     */
    private final VnetClass vnetClass = new VnetClass();
    // The engine keeps these callbacks, so they must stay strongly referenced.
    private VnetClass.Clibrary.RReqListener rReqListener;
    private VnetClass.Clibrary.StopListener stopListener;
    private VnetClass.Clibrary.RipListener ripListener;
    /**
     * fqdn, password, domain and mtu are filled in onActivityResult and read later by DialogRes,
     * so a start must always come through the login first.
     */
    private String fqdn;
    private String password;
    private String domain;
    private int mtu;
    /**
     * vip and rip come only from the broadcasts; a null vip means stopped and ends the refresh
     * loop.
     */
    private String vip;
    private String rip;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntentFilter filter = new IntentFilter();
        // TunStart and Rip carry the addresses, DRE carries a message to toast, and SocketStop and
        // Logout both mean the tunnel has ended.
        for (String action : new String[]{"VnProject.TunStart", "VnProject.Rip", "VnProject.DRE", "VnProject.SocketStop", "VnProject.Logout"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Drops a pending showStatus so it cannot run against the destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "VnProject.TunStart":
                    vip = intent.getStringExtra("vip");
                    break;
                case "VnProject.Rip":
                    rip = intent.getStringExtra("rip");
                    break;
                case "VnProject.DRE":
                    Toast.makeText(getApplicationContext(), intent.getStringExtra("mes"), Toast.LENGTH_LONG).show();
                    // return skips showStatus, so a message never changes the status text.
                    return;
                default: // SocketStop, Logout
                    vip = null;
                    rip = null;
                    // Puts the pause flag and label back to the state of a fresh start, so the
                    // next Pause press sends STOPCALL.
                    LocalVPNService.setPausing(true);
                    ((Button) findViewById(R.id.btnPause)).setText("Pause");
            }
            showStatus();
        }
    };

    // While running, the status is refreshed every second for the byte counts.
    private void showStatus() {
        // Broadcasts and the delayed post both call here; clearing first keeps at most one refresh
        // pending instead of stacking a loop per call.
        handler.removeCallbacksAndMessages(null);
        TextView status = findViewById(R.id.txtStatus);
        if (vip == null) {
            status.setText("停止中");
            return;
        }
        status.setText("VIP: " + vip + (rip == null ? "" : "  RIP: " + rip)
                + "\n↑ " + upByte.get() + " / ↓ " + downByte.get() + " bytes");
        handler.postDelayed(this::showStatus, 1000);
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    public void StartButton(View view) {
        // prepare returns null when consent was already given, so the result handler is called
        // directly with RESULT_OK.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    /**
     * After the VPN consent: signs in with the fqdn sent as ID + "." + domain. With a salt stored
     * for the ID, the password is sent hashed as PassReset registered it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("DataSave", MODE_PRIVATE);
        domain = sp.getString("domain", DOMAIN);
        mtu = sp.getInt("mtu", 1300);
        // With ID alice and the default domain, fqdn becomes alice.vnet-domain.example.
        fqdn = text(R.id.txtFqdn) + "." + domain;
        password = text(R.id.txtPass);
        // The salt is stored under domain + "_" + ID, e.g. vnet-domain.example_alice; the empty
        // default means none was stored, and the password is then sent as typed.
        String salt = sp.getString(domain + "_" + text(R.id.txtFqdn), "");
        if (!salt.equals("")) {
            password = new PassReset().NewHashPassword(password, salt);
        }
        Login login = new Login();
        login.setListner(postAns -> {
            if (postAns == null || !"1".equals(postAns.result)) {
                Toast.makeText(getApplicationContext(), "ログインできませんでした", Toast.LENGTH_SHORT).show();
            } else if ("1".equals(postAns.adat_running)) {
                new RunningDialog(postAns).show(getSupportFragmentManager(), "running_dialog");
            } else {
                DialogRes(postAns);
            }
        });
        PostData pdata = new PostData();
        // The password may be the salted hash at this point; the fourth field is left empty for a
        // login.
        pdata.SetPostData(text(R.id.txtUrl), fqdn, password, "", "login");
        login.execute(pdata);
    }

    /**
     * null (RunningDialog's Cancel) starts nothing. Otherwise the engine is started off the main
     * thread; it answers through RReqListener, which starts LocalVPNService.
     */
    public void DialogRes(PostAns postAns) {
        if (postAns == null) {
            return;
        }
        vnetClass.setContext(getApplicationContext());
        rReqListener = new VnetClass.Clibrary.RReqListener();
        stopListener = new VnetClass.Clibrary.StopListener();
        ripListener = new VnetClass.Clibrary.RipListener();
        // The lambda reads fqdn, password, domain and mtu from the fields when it runs on the new
        // thread, after this method has returned.
        new Thread(() -> VnetClass.Clibrary.INSTANTCE.AndroidPonWrapper(postAns.ad_address, fqdn, password,
                postAns.key, domain, mtu, rReqListener, stopListener, ripListener)).start();
    }

    public void StopButton(View view) {
        vnetClass.setContext(getApplicationContext());
        vnetClass.StopTun();
    }

    public void PauseButton(View view) {
        boolean pause = LocalVPNService.isPausing();
        // While isPausing() is true a press sends STOPCALL, clears the flag and shows Resume; the
        // next press sends PLAYCALL and shows Pause again.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(pause ? LocalVPNService.STOPCALL : LocalVPNService.PLAYCALL));
        LocalVPNService.setPausing(!pause);
        ((Button) view).setText(pause ? "Resume" : "Pause");
    }

    public void SettingButton(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void PassResetButton(View view) {
        Intent intent = new Intent(this, PassReset.class);
        intent.putExtra("url", text(R.id.txtUrl));
        intent.putExtra("fqdn", text(R.id.txtFqdn));
        intent.putExtra("pass", text(R.id.txtPass));
        startActivity(intent);
    }
}
