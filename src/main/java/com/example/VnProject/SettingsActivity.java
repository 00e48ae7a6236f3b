/*
 * Shows and edits the connection settings kept in the "DataSave" preferences: domain, MTU, primary
 * and secondary DNS addresses and the always-on switch. onCreate fills each field from its stored
 * value or a default. SetetingButton puts them all into one editor, applies it, marks settingFlg
 * true and closes the screen. The up arrow closes the screen without saving.
 */
package com.example.VnProject;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This is the same "DataSave" file PassReset reads "domain" from, so a domain saved here
        // changes the key and host name used there.
        sharedPreferences = getSharedPreferences("DataSave",
                MODE_PRIVATE);

        TextView txtDomain = findViewById(R.id.txtDomain);
        String domain = sharedPreferences.getString("domain", "vnet-domain.example");
        txtDomain.setText(domain);

        TextView txtMTU = findViewById(R.id.txtMTU);
        // The MTU is stored as an int, so it is turned into text for the field and parsed back on
        // save.
        int mtu = sharedPreferences.getInt("mtu", 1300);
        txtMTU.setText(String.valueOf(mtu));

        TextView txtPrimary = findViewById(R.id.txtprimary);
        String primary = sharedPreferences.getString("primary", "64.6.64.6");
        txtPrimary.setText(primary);

        TextView txtSecondary = findViewById(R.id.txtsecondary);
        String secondary = sharedPreferences.getString("secondary", "64.6.65.6");
        txtSecondary.setText(secondary);

        // VPNの常時接続を有効化で使用
        Switch general = findViewById(R.id.switch2);
        boolean general_flg = sharedPreferences.getBoolean("general", false);
        general.setChecked(general_flg);

    }

    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Builds the fragment's screen from root_preferences, starting at rootKey when one is
            // given.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

    /**
     * Nothing is written until apply near the end, so the early return on a bad MTU also drops the
     * domain already put into the editor.
     */
    public void SetetingButton(View view) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String domain;
        int mtu;
        String primary;
        String secondary;

        TextView txtDomain = findViewById(R.id.txtDomain);
        domain = txtDomain.getText().toString();
        editor.putString("domain", domain);

        TextView txtMTU = findViewById(R.id.txtMTU);
        // Empty or non-numeric text: a toast asks for a number, nothing from this tap is saved and
        // the screen stays open.
        try {
            mtu = Integer.valueOf(txtMTU.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "MTUには数字を入力してください", Toast.LENGTH_SHORT).show();
            return;
        }
        editor.putInt("mtu", mtu);

        TextView txtPrimary = findViewById(R.id.txtprimary);
        primary = txtPrimary.getText().toString();
        editor.putString("primary", primary);

        TextView txtSecondary = findViewById(R.id.txtsecondary);
        secondary = txtSecondary.getText().toString();
        editor.putString("secondary", secondary);

        // settingFlg records that this screen has been saved at least once; it is set on every
        // successful save and never cleared here.
        editor.putBoolean("settingFlg", true);

        // Switchの常時接続を保存
        Switch general = findViewById(R.id.switch2);
        editor.putBoolean("general", general.isChecked());
        editor.apply();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a screen that reads them after finish sees the new values.
        finish();
    }

}
