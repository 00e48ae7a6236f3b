/*
 * Sends a login or password-registration request as a URL-encoded POST to the server's
 * /api/login_check_json.php on a background thread, then hands the parsed reply to a listener on
 * the UI thread. doInBackground picks the plain HTTP or the HTTPS path from the first PostData's
 * url. Both paths build the same form body, read the whole reply and fill the shared postAns field
 * from its JSON. onPostExecute then passes that postAns, not the returned token, to the Listner
 * given through setListner.
 */
package com.example.VnProject;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

//HTTP 또는 HTTPS를 연결하기 위해 AsyncTask 클래스를 선언
public class Login extends AsyncTask<PostData, String, String> {
    /**
     * Receives the parsed reply in onPostExecute; if it is still null at that point, the reply is
     * dropped.
     */
    private Listner listner;
    /**
     * Written on the background thread by HttpConnect or HttpsConnect and read in onPostExecute.
     * It stays null when the server did not answer 200, or on HTTPS answered with an empty body.
     */
    private PostAns postAns;

    @Override //post data를 http 또는 https로 연결한다음 로그인 순서 확인하여 결과 반환
    protected String doInBackground(PostData... values) {
        String token = "";
        //http:
        if (values[0].url.indexOf("http:") >= 0) {
            token = HttpConnect(values);
        }
        //https:
        else {
            token = HttpsConnect(values);
        }
        return token;
    }


    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        // The token string returned by doInBackground is not passed on; the listener gets the
        // PostAns built during the request.
        if (listner != null) {
            listner.onSuccess(postAns);
        }
    }

    //할당된 값을 HTTP로 연결하는 함수
    private String HttpConnect(PostData... values) {
        HttpURLConnection conn = null;
        String token = "";
        try {
            URL url = new URL(values[0].url + "/api/login_check_json.php");

            StringBuffer data = new StringBuffer();

            // "registration_pass" adds new_password between password and query. Every other query
            // sends only fqdn, password and query, each value URL-encoded as UTF-8.
            if (values[0].query.equals("registration_pass")) {
                data.append("fqdn=" + URLEncoder.encode(values[0].fqdn, "UTF-8"));
                data.append("&password=" + URLEncoder.encode(values[0].password, "UTF-8"));
                data.append("&new_password=" + URLEncoder.encode(values[0].newpassword, "UTF-8"));
                data.append("&query=" + URLEncoder.encode(values[0].query, "UTF-8"));
            } else {
                data.append("fqdn=" + URLEncoder.encode(values[0].fqdn, "UTF-8"));
                data.append("&password=" + URLEncoder.encode(values[0].password, "UTF-8"));
                data.append("&query=" + URLEncoder.encode(values[0].query, "UTF-8"));
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply fails the 200 check below and yields an
            // empty token with postAns unchanged.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only the connect phase is limited, to 3000 ms. A timeout surfaces as an IOException,
            // and the method returns an empty token.
            conn.setConnectTimeout(3000);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data.toString().getBytes());


            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                //실제 response를 읽어오는 부분
                StringBuilder builder = new StringBuilder();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(builder.toString());

                postAns = new PostAns();
                if (json.has("result"))
                    postAns.SetPostRresult(json.getString("result"));
                // getInt throws JSONException if "result" is missing or not numeric; the handler
                // below catches it, leaving postAns set but token empty. A result of 0 or less
                // skips the remaining fields.
                if (json.getInt("result") > 0) {
                    if (json.has("ad_address"))
                        postAns.SetPostAddress(json.getString("ad_address"));
                    if (json.has("key"))
                        postAns.SetPostKey(json.getString("key"));
                    if (json.has("adat_running"))
                        postAns.SetAdatRunning(json.getString("adat_running"));
                    // "key" is read here without a has() check, so a positive result without a key
                    // ends in the JSONException handler, with the fields above already stored in
                    // postAns.
                    token = json.getString("key");
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after a caught exception.
            if (conn != null)
                conn.disconnect();
        }

        return token;
    }

    //할당받은 값을 HTTPS로 연결하는 함수
    private String HttpsConnect(PostData... values) {
        HttpsURLConnection conn = null;
        String token = "";
        try {
            if (values[0].url.indexOf("https:") < 0)
                values[0].url = "https://" + values[0].url;

            URL url = new URL(values[0].url + "/api/login_check_json.php");

            StringBuffer data = new StringBuffer();

            if (values[0].query.equals("registration_pass")) {
                data.append("fqdn=" + URLEncoder.encode(values[0].fqdn, "UTF-8"));
                data.append("&password=" + URLEncoder.encode(values[0].password, "UTF-8"));
                data.append("&new_password=" + URLEncoder.encode(values[0].newpassword, "UTF-8"));
                data.append("&query=" + URLEncoder.encode(values[0].query, "UTF-8"));
            } else {
                data.append("fqdn=" + URLEncoder.encode(values[0].fqdn, "UTF-8"));
                data.append("&password=" + URLEncoder.encode(values[0].password, "UTF-8"));
                data.append("&query=" + URLEncoder.encode(values[0].query, "UTF-8"));
            }
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(3000);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data.toString().getBytes());


            int resCode = conn.getResponseCode();
            if (resCode == HttpsURLConnection.HTTP_OK) {
                //실제 response를 읽어오는 부분
                StringBuilder builder = new StringBuilder();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // An empty body skips parsing, so postAns keeps whatever it held before.
                if (!builder.toString().equals("")) {
                    JSONObject json = new JSONObject(builder.toString());

                    postAns = new PostAns();
                    if (json.has("result"))
                        postAns.SetPostRresult(json.getString("result"));
                    if (json.getInt("result") > 0) {
                        if (json.has("ad_address"))
                            postAns.SetPostAddress(json.getString("ad_address"));
                        // The token is taken only when "key" is present, so a positive result
                        // without it returns an empty token without throwing.
                        if (json.has("key")) {
                            postAns.SetPostKey(json.getString("key"));
                            token = json.getString("key");
                        }
                        if (json.has("adat_running"))
                            postAns.SetAdatRunning(json.getString("adat_running"));
                    }
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return token;
    }

    /**
     * Must be called before the task finishes; onPostExecute skips the callback when no listener
     * is set.
     */
    void setListner(Listner listner) {
        this.listner = listner;
    }

    /**
     * Called on the UI thread with the PostAns from the request, which may be null.
     */
    interface Listner {
        void onSuccess(PostAns postAns);
    }
}
