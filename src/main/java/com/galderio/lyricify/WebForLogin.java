/*
 * Runs an OAuth authorization-code login against Spotify inside a WebView and keeps the resulting
 * refresh token. The page-load callback watches for the redirect to the callback host, cuts the
 * code out of that URL into the `code` field, shows a blocking dialog and then calls getToken.
 * getToken swaps the code for tokens on a worker thread, writes the refresh token to the "SP"
 * preferences and relaunches the app. Any failure dismisses the dialog and shows a toast instead.
 * `code` and `dialog` must both be set before getToken runs, because its thread reads `code` and
 * every exit path dismisses `dialog`.
 */
package com.galderio.lyricify;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class WebForLogin extends AppCompatActivity {

    private WebView wv_login;
    private String code;
    private TextView tv_loading_login;
    /**
     * Stays null until the redirect is seen; getToken's UI callbacks call dismiss on it, so it
     * must be assigned before getToken starts.
     */
    private Dialog dialog = null;


    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_for_login);

        wv_login = findViewById(R.id.wv_login);
        tv_loading_login = findViewById(R.id.tv_loading_login);
        WebSettings webSettings = wv_login.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Load authorization uri
        final String uri = "https://accounts.spotify.com/zh-CN/authorize?client_id=" + getResources().getText(R.string.clientID) + "&response_type=code&scope=user-read-currently-playing%20user-read-playback-state&redirect_uri=https:%2F%2Fcallback.example:8080%2Fspotify%2Fcallback&show_dialog=true";

        wv_login.loadUrl(uri);

        wv_login.setWebViewClient(new WebViewClient() {
            // Show processes bar when page does not load finished
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.pb_webLoading).setVisibility(View.VISIBLE);
                Log.e("webview", "loading:" + url);
                // The match is on a substring anywhere in the URL, so it fires when the redirect
                // starts loading, before the callback page itself has loaded.
                if (url.indexOf("https://callback.example:8080/") != -1) {
                    try {
                        Log.e("url", url);
                        code = GetStringAfter(url, "code=");
                        wv_login.setVisibility(View.GONE);
                        tv_loading_login.setVisibility(View.VISIBLE);
                        // After destroy the WebView must not be used again; this callback does not
                        // touch it afterwards.
                        wv_login.destroy();
                        // Show Alert Dialog

                        View dv = LayoutInflater.from(WebForLogin.this).inflate(R.layout.layout_logindialog, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(WebForLogin.this);
                        builder.setView(dv).setCancelable(false);
                        // show() returns the displayed dialog. Because the dialog cannot be
                        // cancelled, it stays up until one of getToken's paths dismisses it.
                        dialog = builder.show();

                        getToken();

                    } catch (Exception e) {
                        Log.e("LOGIN", e.getMessage());
                    }
                }
            }

            // Dismiss processes bar when page loaded finished
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.pb_webLoading).setVisibility(View.INVISIBLE);
                Log.e("webview", "loaded:" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself, including the callback
                // redirect, which is what lets onPageStarted see it.
                return false;
            }
        });
    }

    /**
     * Returns the part of a string after the first occurrence of a mark
     * @param mes original string
     * @param mark mark string
     * @return the text following the mark
     */
    private String GetStringAfter(String mes, String mark){
        // Example: mark "code=" (length 5) on "…/callback?code=abc" gives "abc". Anything after
        // the code, such as "&state=x", is kept. If the mark is absent, indexOf gives -1, so the
        // result starts at index mark.length()-1 rather than being empty.
        return mes.substring(mes.indexOf(mark) + mark.length());
    }

    private void restartApplication(){
        // Relaunches the package's launcher activity. CLEAR_TOP removes any activities above it if
        // it is already in the task.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);/*开启一个新的启动*/
    }

    private void getToken(){
        // OkHttp's execute() blocks, so the exchange runs off the UI thread. Every view or dialog
        // change is posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The redirect_uri must match the one sent in the authorize request, or the token
                // endpoint rejects the code.
                String mes = "grant_type=authorization_code&code="+ code + "&redirect_uri=https://callback.example:8080/spotify/callback";
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://accounts.spotify.com/api/token")
                            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), mes))
                            .addHeader("Authorization", "Basic " + getResources().getText(R.string.Basic))
                            .build();
                    Response response = okHttpClient.newCall(request).execute();
                    // execute() does not throw on HTTP error statuses, so error bodies arrive here
                    // too. Such a body has no refresh_token, so getString throws into the inner
                    // catch.
                    String result = response.body().string();
                    Log.e("mes", "response length: " + result.length());
                    // It stays empty when the response has no refresh_token, and then nothing is
                    // saved and the app is not restarted.
                    String refreshToken = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        refreshToken = jsonObject.getString("refresh_token");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This path does not return. refreshToken stays "", so the empty check
                        // below also runs, dismissing the dialog and showing a second toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WebForLogin.this, "Cannot get tokens:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    if(refreshToken.isEmpty()){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(WebForLogin.this, "Tokens are empty", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    Log.e("refreshToken", refreshToken.isEmpty() ? "empty" : "received");

                    SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("refreshToken", refreshToken);
                    // commit() writes synchronously, which is acceptable on this worker thread and
                    // ensures the token is stored before the app restarts.
                    ed.commit();
                    Log.e("refreshTokenSP", sp.contains("refreshToken") ? "saved" : "none");

                    Log.e("token", "");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(WebForLogin.this, "Login successful", Toast.LENGTH_SHORT).show();
                            // finish() runs before the relaunch, so this login screen is not left
                            // behind the restarted activity.
                            WebForLogin.this.finish();
                            restartApplication();
                        }
                    });
                } catch (Exception e) {
                    // Reached on network or I/O failures and on any other exception outside the
                    // JSON parsing, such as reading the body.
                    e.printStackTrace();
                    Log.e("tokenError", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(WebForLogin.this, "Cannot get token", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }
}
