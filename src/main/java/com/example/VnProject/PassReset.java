package com.example.VnProject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password change screen fed by scanned QR data (url, fqdn, pass). The per-site salt is kept in
 * "DataSave" under the key domain + "_" + fqdn, for example "<domain>_abc".
 */
public class PassReset extends AppCompatActivity {
    private SharedPreferences sharedPreferences;
    public String salt = "";//入力された現在のソルトが入る
    public String newsalt = "";//新しく作るソルトが入る
    private boolean isSalt;
    private int saltSize = 16;//ソルトのバイトサイズ
    private int passMinLength = 6;
    /**
     * Accepts 0 to 128 printable ASCII characters from '!' to '~', so spaces and non-ASCII fail.
     * Together with passMinLength, new passwords are 6 to 128 characters.
     */
    private String passPattern = "^[!-~]{0,128}$";
    private Boolean newSaltFlg = false;

    private String url = "";
    private String fqdn = "";
    private String pass = "";
    private String domain = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_reset);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //読み取ったQRデータを取得
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        fqdn = intent.getStringExtra("fqdn");
        pass = intent.getStringExtra("pass");

        //ソルトデータ取り出し
        sharedPreferences = getSharedPreferences("DataSave", MODE_PRIVATE);
        // Falls back to MainActivity.DOMAIN until the domain has been saved in settings.
        domain = sharedPreferences.getString("domain", MainActivity.DOMAIN);

        //読み込んだキーを見てテキストに出すか判断
        String key = sharedPreferences.getString(domain + "_" + fqdn, "");

        // An empty string means no salt is stored for this site.
        if(key.equals("")){
            TextView textView10 = findViewById(R.id.textView10);
            textView10.setText("");
        }

        //ソルトの有無の取得
        isSalt = sharedPreferences.getBoolean("isSalt", false);
        //チェックボックスに保存されていた値を反映
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        checkBox2.setChecked(isSalt);

        // The saved isSalt flag is shared by all IDs and only sets the checkbox: the current
        // password counts as salted when a salt is stored for this ID, and salt is that key's value.
        isSalt = !key.equals("");
        salt = key;

        //受け取ったパスワードを表示
        if (!pass.equals("")) {
            TextView txtPass = findViewById(R.id.txtPass);
            txtPass.setText(pass);
        }
    }

    /**
     * Saves the checkbox state as "isSalt" before the dialog opens. The isSalt field tells whether
     * a salt is stored for this ID, which DialogRes uses to decide whether the current password was
     * salted. Also replaces pass with the text field contents, so hashing uses what is on screen
     * now.
     */
    public void SetetingButton(View view) {
        //ソルトの有無を保存
        SharedPreferences sharedPreferences = getSharedPreferences("DataSave", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//保存用

        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        boolean ischeck = checkBox2.isChecked();
        editor.putBoolean("isSalt", ischeck);

        editor.apply();

        TextView txtPass = findViewById(R.id.txtPass);
        pass = txtPass.getText().toString();

        DialogFragment newFragment = new PassResetDialog();

        // 呼び出し
        newFragment.show(getSupportFragmentManager(), "my_dialog");
    }

    /**
     * Only "OK" does anything; any other result leaves the screen unchanged. The checks run in
     * order, and the first failing one shows its toast and stops.
     */
    public void DialogRes(String res){

        if (res.equals("OK")) {
            //現在と新しいパスワードが入力されているかチェック
            TextView textView = findViewById(R.id.txtPass);
            String password = textView.getText().toString();//現在のパスワード
            if(password.equals("")){
                Toast toast = Toast.makeText(getApplicationContext(), "現在のパスワードを入力してください", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            textView = findViewById(R.id.txtNewPass);
            String newpassword = textView.getText().toString();//新しいパスワード
            if(newpassword.equals("")){
                Toast toast = Toast.makeText(getApplicationContext(), "新しいパスワードを入力してください", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            //passminlengthより少ないとエラーメッセージを返す
            if (newpassword.length() < passMinLength) {
                Toast toast = Toast.makeText(getApplicationContext(), "パスワードは最低でも" + passMinLength + "文字以上です", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            //入力したパスワードに使えない文字が含まれているかどうか
            if (!isAvailablePass(newpassword)) {
                return;
            }

            //ソルトを使うか使わないかによって実行する登録を変える
            String passnow = "";//入力された現在のパスワードをサーバーのユーザーで登録された状態に成型して入れる
            String passnew = "";//新しく登録するパスワード（サーバーのユーザーで登録された状態に成型）を入れる
            CheckBox checkBox2 = findViewById(R.id.checkBox2);
            newSaltFlg = false;
            // Four cases. The checkbox decides whether the new password gets a fresh salt. isSalt
            // decides whether the current password is sent hashed with the stored salt or as
            // typed.
            if(checkBox2.isChecked()){
                //新しくソルトを作成
                MakeSalt();

                if(isSalt){
                    passnow = NewHashPassword(pass,salt);//ユーザーが入力した現在のパスワードををソルトを使って暗号化
                    passnew = NewHashPassword(newpassword,newsalt);//ユーザーが入力した新しいパスワードをソルトを使って暗号化
                }else{
                    passnow = pass;//そのままユーザーが入力したパスワードを使う
                    passnew = NewHashPassword(newpassword,newsalt);//ユーザーが入力した新しいパスワードをソルトを使って暗号化
                }
            }else{
                if(isSalt){
                    passnow = NewHashPassword(pass,salt);//ユーザーが入力した現在のパスワードををソルトを使って暗号化
                    passnew = newpassword;//そのままユーザーが入力した新しいパスワードを使う
                }else{
                    passnow = pass;//そのままユーザーが入力したパスワードを使う
                    passnew = newpassword;//そのままユーザーが入力した新しいパスワードを使う
                }
            }

            passChange(passnow, passnew);
        }
    }

    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Shows its own toast on failure, so callers only need to return.
     */
    private Boolean isAvailablePass(String pass){
        if(pass.matches(passPattern)){
            return true;
        }else{
            Toast toast = Toast.makeText(getApplicationContext(), "パスワードに使用できる文字は大文字または小文字の半角英数字、\n" + "記号のみです。", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1, 65536 iterations and a 128-bit key gives 16 bytes, returned as 32
     * lowercase hex characters. The salt string is Base64-decoded to get the salt bytes.
     */
    public String NewHashPassword(String newPassword, String newsalt){
        StringBuilder sb = new StringBuilder();
        byte[] salt = Base64.decode(newsalt, Base64.DEFAULT);

        //鍵拡張を行うファクトリ作成
        SecretKeyFactory secretKeyFactory = null;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        /*4)PBEで用いるkeySpec */
        KeySpec keySpec = new PBEKeySpec(newPassword.toCharArray(), salt, 65536, 128);

        /*5)鍵を生成 */
        SecretKey secretKey = null;
        try {
            secretKey = secretKeyFactory.generateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        //16進数文字列に変換
        for (byte b : secretKey.getEncoded()) {
            // A byte formatted with %02x is treated as unsigned, so 0xAB becomes "ab" and no sign
            // digits appear.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Creates 16 random bytes and writes them to newsalt as 32 hex characters. If SHA1PRNG is
     * unavailable, newsalt and newSaltFlg are left as they were.
     */
    private void MakeSalt(){


        try {
            /*1)疑似乱数生成器*/
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            /*2)乱数の生成 */
            byte[] saltBytes = new byte[saltSize];
            secureRandom.nextBytes(saltBytes);

            /*3)16進数文字列に変換 */
            StringBuilder sb = new StringBuilder(saltBytes.length*2);
            for (byte b : saltBytes) {
                // The & 0xff masking gives the same two digits as formatting the byte directly.
                sb.append(String.format("%02x", b&0xff));
            }
            newsalt = sb.toString();

            newSaltFlg = true;

        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Login runs the request and reports through the listener. A toast appears only when
     * ans.result parses to 1, so ans.result must be a decimal integer string.
     */
    private void passChange(String old_pass,String new_pass){
        // Listnerを実装
        Login.Listner loginlistner = new Login.Listner() {
            @Override
            public void onSuccess(PostAns ans) {
                // No answer from the server: nothing changed.
                if (ans == null) {
                    return;
                }
                Integer result = Integer.valueOf(ans.result);

                if (result == 1) {
                    //新しいソルトをプリファレンス内に登録する
                    // Only once the server has taken the new password, so a refused change keeps
                    // the salt that the current password needs. A password set without a salt
                    // clears it, and the fields follow for a further change on this screen.
                    salt = newSaltFlg ? newsalt : "";
                    isSalt = newSaltFlg;
                    SharedPreferences.Editor editor = sharedPreferences.edit();//保存用
                    editor.putString(domain + "_" + fqdn, salt);
                    editor.apply();
                    Toast toast = Toast.makeText(getApplicationContext(), "パスワードを変更しました。", Toast.LENGTH_SHORT);
                    toast.show();
                }


            }
        };
        Login login = new Login();
        login.setListner(loginlistner);
        PostData pdata = new PostData();
        // The request uses fqdn + "." + the saved domain, as the salt key and the sign-in do. For
        // fqdn "abc" this sends "abc.<domain>".
        pdata.SetPostData(url, fqdn + "." + domain, old_pass, new_pass, "registration_pass");
        login.execute(pdata);
    }

}
