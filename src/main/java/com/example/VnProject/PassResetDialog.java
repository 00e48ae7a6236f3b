/*
 * Builds the confirmation as an AlertDialog inside a DialogFragment, so the fragment manager owns
 * its showing and dismissal; each button hands its choice back through the host activity.
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Confirms the password change. OK passes "OK" to PassReset.DialogRes and Cancel passes
 * "Cancel". The host activity must be PassReset because of the casts.
 */
public class PassResetDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // ダイアログの設定
        builder.setTitle("確認")
                .setMessage("パスワードを変更します。よろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The host is looked up at click time rather than kept from creation, so
                        // the answer goes to whichever activity the fragment is attached to at
                        // that moment.
                        PassReset passReset = (PassReset) getActivity();
                        passReset.DialogRes("OK");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PassReset passReset = (PassReset) getActivity();
                        passReset.DialogRes("Cancel");
                    }
                });

        return builder.create();
    }
}
