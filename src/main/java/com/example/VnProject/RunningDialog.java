/*
 * Asks the user to confirm a start when the ID may already be in use, and hands the choice to the
 * hosting MainActivity. OK passes the PostAns given to the constructor to DialogRes, and the
 * negative button passes null. The dialog dismisses itself whenever it is paused.
 */
package com.example.VnProject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class RunningDialog extends DialogFragment {

    private PostAns postAns = null;

    public RunningDialog(PostAns postAns){
        this.postAns = postAns;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // ダイアログの設定
        builder.setTitle("確認")
                .setMessage("このVNET IDは現在使用中の可能性があります。\nこのVNET IDがすでに使用中でない場合は\n"
                        + "「OK」ボタンを押して、VNETを起動します。")
                // setPositiveButtonで肯定のアクションを設定
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getActivity() is cast to MainActivity, so this dialog must be shown from
                        // that activity; under any other host the cast throws ClassCastException.
                        MainActivity main = (MainActivity) getActivity();
                        main.DialogRes(postAns);
                    }
                })
                // setNegativeButtonでキャンセルアクションを設定
                .setNegativeButton("Cansel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity main = (MainActivity) getActivity();
                        main.DialogRes(null);
                    }
                });

        return builder.create();
    }
    @Override
    public void onPause() {
        // Dismissing here closes the dialog when the user leaves the screen, and in that case
        // neither button's DialogRes call runs.
        super.onPause();
        // ダイアログ終了
        dismiss();
    }
}
