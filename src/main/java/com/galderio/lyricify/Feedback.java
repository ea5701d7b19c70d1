/*
 * Builds a feedback screen where the user picks a problem type and a lyric source, fills in song
 * details and an email, and sends them as JSON to a remote endpoint. The two radio-group
 * listeners, and the launching intent when it carries a song name, write the shared `type` and
 * `form` fields, which `submit()` later reads when it builds the request. `submit()` shows a
 * blocking dialog, posts the JSON on a background thread, and moves back to the UI thread to show
 * a result dialog. On success the returned code is stored through `addCode` and can be copied to
 * the clipboard. The `vaptchaInterface` bridge lets page script in the WebView hide that view and
 * trigger `submit()`.
 */
package com.galderio.lyricify;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the form views as fields so the listeners and `submit()` can read them after
 * `onCreate` has bound them.
 */
public class Feedback extends AppCompatActivity {
    public static final String CANCEL = "cancel";
    public static final String PASS = "pass";
    private Button btn_fb_getSong, btn_fb_submit;
    /**
     * Lyric source index: 0 is the default source and 1 the alternative, and `submit()` maps each
     * to a different `form` string.
     */
    private int form;
    private ImageView ib_fb_search;
    private LinearLayout ll_fb_permanent, ll_fb_type1, ll_fb_type2;
    private EditText mail;
    private ProgressBar pb_fb_submit;
    private EditText problem, singer;
    private RadioGroup rg_fb_form, rg_fb_type;
    private EditText songName, songid, songisrc;
    private TextView tv_fb_inputMail, tv_fb_selectType;
    /**
     * Label of the selected problem type sent as `type`; it stays null until a type radio is
     * checked or the intent prefills one.
     */
    private String type;
    private WebView vaptcha;

    /**
     * Bridge object exposed to page JavaScript under the name `vaptchaInterface` by
     * `setVaptcha()`.
     */
    public class vaptchaInterface {
        public vaptchaInterface() {
        }

        /**
         * Called from page script, so it runs off the UI thread; every view change is therefore
         * posted through `runOnUiThread`.
         */
        @JavascriptInterface
        public void signal(String json) {
            try {
                // Expects JSON such as {"signal":"pass"}; a missing key or malformed text throws
                // `JSONException`, which is only logged, so nothing happens.
                String signal = new JSONObject(json).getString("signal");
                // On "pass", hides the WebView and sends the feedback directly, without the email
                // check the submit button applies.
                if ("pass".equals(signal)) {
                    Feedback.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Feedback.this.vaptcha.setVisibility(View.GONE);
                            Feedback.this.submit();
                        }
                    });
                } else if ("cancel".equals(signal)) {
                    // On "cancel", only hides the WebView; any other signal value is ignored.
                    Feedback.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Feedback.this.vaptcha.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_feedback);
        this.rg_fb_type = (RadioGroup) findViewById(R.id.rg_fb_type);
        this.rg_fb_form = (RadioGroup) findViewById(R.id.rg_fb_form);
        this.ll_fb_type1 = (LinearLayout) findViewById(R.id.ll_fb_type1);
        this.ll_fb_type2 = (LinearLayout) findViewById(R.id.ll_fb_type2);
        this.ll_fb_permanent = (LinearLayout) findViewById(R.id.ll_fb_permanent);
        this.tv_fb_selectType = (TextView) findViewById(R.id.tv_fb_selectType);
        this.btn_fb_submit = (Button) findViewById(R.id.btn_fb_submit);
        this.songid = (EditText) findViewById(R.id.et_fb_songid);
        this.singer = (EditText) findViewById(R.id.et_fb_singer);
        this.songName = (EditText) findViewById(R.id.et_fb_songName);
        this.problem = (EditText) findViewById(R.id.et_fb_problem);
        this.mail = (EditText) findViewById(R.id.et_fb_mail);
        this.tv_fb_inputMail = (TextView) findViewById(R.id.tv_fb_inputMail);
        this.btn_fb_getSong = (Button) findViewById(R.id.btn_fb_getSong);
        this.songisrc = (EditText) findViewById(R.id.et_fb_songisrc);
        this.vaptcha = (WebView) findViewById(R.id.wv_fb_vaptcha);
        this.pb_fb_submit = (ProgressBar) findViewById(R.id.pb_fb_submit);
        this.ib_fb_search = (ImageView) findViewById(R.id.ib_fb_search);
        // Prefill applies only when the intent carries a non-empty "name" extra. If the extra is
        // absent, `getStringExtra` returns null, the resulting `NullPointerException` is caught,
        // and the form stays blank.
        try {
            Intent intent = getIntent();
            if (!intent.getStringExtra("name").equals("")) {
                this.singer.setText(intent.getStringExtra("singer"));
                this.songid.setText(intent.getStringExtra("id"));
                this.songName.setText(intent.getStringExtra("name"));
                // These radios are checked before the group listeners are registered further down,
                // so `form` and `type` must be set by hand here. Form 0 needs no assignment
                // because the field already defaults to 0.
                if (intent.getIntExtra("form", 0) == 0) {
                    ((RadioButton) findViewById(R.id.rb_fb_form_ny)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.rb_fb_form_qq)).setChecked(true);
                    this.form = 1;
                }
                ((RadioButton) findViewById(R.id.rb_fb_type_EWPL)).setChecked(true);
                this.ll_fb_permanent.setVisibility(View.VISIBLE);
                this.tv_fb_selectType.setVisibility(View.GONE);
                this.ll_fb_type1.setVisibility(View.VISIBLE);
                this.ll_fb_type2.setVisibility(View.GONE);
                this.type = "Error when playing lyrics";
                findViewById(R.id.rb_fb_type_EWPL).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Enables the up arrow; a tap on it reaches `onOptionsItemSelected` as
        // `android.R.id.home`.
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowCustomEnabled(true);
        setVaptcha();
        // The first type selection reveals the shared section and hides the select-type prompt.
        // Each case then toggles the two detail sections: Crash and Other show only section 2,
        // playback error shows only section 1, and lyric error shows both.
        this.rg_fb_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Feedback.this.ll_fb_permanent.setVisibility(View.VISIBLE);
                Feedback.this.tv_fb_selectType.setVisibility(View.GONE);
                switch (i) {
                    case R.id.rb_fb_type_Crash:
                        Feedback.this.ll_fb_type1.setVisibility(View.GONE);
                        Feedback.this.ll_fb_type2.setVisibility(View.VISIBLE);
                        Feedback.this.problem.setHint(Feedback.this.getResources().getText(R.string.feedBack_hint_crash));
                        Feedback.this.type = "Crash";
                        return;
                    case R.id.rb_fb_type_EWPL:
                        Feedback.this.ll_fb_type1.setVisibility(View.VISIBLE);
                        Feedback.this.ll_fb_type2.setVisibility(View.GONE);
                        // Unlike the other cases, this one leaves the problem hint unchanged.
                        Feedback.this.type = "Error when playing lyrics";
                        return;
                    case R.id.rb_fb_type_LE:
                        Feedback.this.ll_fb_type1.setVisibility(View.VISIBLE);
                        Feedback.this.ll_fb_type2.setVisibility(View.VISIBLE);
                        Feedback.this.problem.setHint(Feedback.this.getResources().getText(R.string.feedBack_hint_lrcErr));
                        Feedback.this.type = "Lyric error";
                        return;
                    case R.id.rb_fb_type_Other:
                        Feedback.this.ll_fb_type1.setVisibility(View.GONE);
                        Feedback.this.ll_fb_type2.setVisibility(View.VISIBLE);
                        Feedback.this.problem.setHint(Feedback.this.getResources().getText(R.string.feedBack_hint_other));
                        Feedback.this.type = "Other problems";
                        return;
                    default:
                        return;
                }
            }
        });
        // Keeps `form` in step with the source radios, including changes made in code by the
        // get-song button.
        this.rg_fb_form.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rb_fb_form_ny:
                        Feedback.this.form = 0;
                        return;
                    case R.id.rb_fb_form_qq:
                        Feedback.this.form = 1;
                        return;
                    default:
                        return;
                }
            }
        });
        this.btn_fb_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Trims the address first, so input made only of spaces counts as empty; for
                // example "  " becomes "" and the missing-email notice is shown instead of
                // sending.
                if (TextUtils.isEmpty(Feedback.this.mail.getText().toString().trim())) {
                    Feedback.this.tv_fb_inputMail.setVisibility(View.VISIBLE);
                    return;
                }
                Feedback.this.submit();
            }
        });
        // Copies the song details held by the main activity into the form. Calling `setChecked` on
        // a radio fires the form-group listener, which updates `form` to match.
        this.btn_fb_getSong.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String oldName = MainActivity.getMainActivity().oldName;
                String oldSinger = MainActivity.getMainActivity().oldSinger;
                String oldId = MainActivity.getMainActivity().oldId;
                String oldLrcS = MainActivity.getMainActivity().oldLrcS;
                String isrc = MainActivity.getMainActivity().isrc;
                Feedback.this.songid.setText(oldId);
                Feedback.this.songName.setText(oldName);
                Feedback.this.singer.setText(oldSinger);
                Feedback.this.songisrc.setText(isrc);
                RadioButton radioButton = (RadioButton) Feedback.this.findViewById(R.id.rb_fb_form_ny);
                RadioButton radioButton2 = (RadioButton) Feedback.this.findViewById(R.id.rb_fb_form_qq);
                // A source value of "ny" selects form 0; any other value selects form 1.
                if (oldLrcS.equals("ny")) {
                    radioButton.setChecked(true);
                    radioButton2.setChecked(false);
                    return;
                }
                radioButton.setChecked(false);
                radioButton2.setChecked(true);
            }
        });
        this.ib_fb_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Feedback.this.startActivity(new Intent(Feedback.this, FeedbackQuery.class));
            }
        });
    }

    /**
     * Handles the action-bar up button by closing this screen; all other items go to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    private void getNotice() {
        new Thread(new Runnable() {
            public void run() {
            }
        }).start();
    }

    /**
     * Runs on the submit worker thread with the code returned by the server. It writes that code
     * plus a newline to the app-private file "feedbackCode.txt" and logs the line.
     */
    private void addCode(String code) {
        try {
            FileInputStream inputStream = openFileInput("feedbackCode.txt");
            byte[] buffer = new byte[1024];
            StringBuilder sb = new StringBuilder("");
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    sb.append(new String(buffer, 0, read));
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String line = code + "\n";
        FileOutputStream outputStream = null;
        try {
            // Mode 0 is `MODE_PRIVATE`, so the file belongs to this app only and is rewritten with
            // this single line.
            outputStream = openFileOutput("feedbackCode.txt", 0);
            outputStream.write(line.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.e("text", line);
    }

    /**
     * Prepares the WebView for the verification page: a transparent background (color 0), software
     * layer rendering (layer type 1), no cache (cache mode 2), DOM storage, and JavaScript with
     * the `vaptchaInterface` bridge.
     */
    private void setVaptcha() {
        this.vaptcha.setBackgroundColor(0);
        this.vaptcha.setLayerType(1, null);
        this.vaptcha.getSettings().setUseWideViewPort(true);
        this.vaptcha.getSettings().setLoadWithOverviewMode(true);
        this.vaptcha.getSettings().setCacheMode(2);
        this.vaptcha.getSettings().setDomStorageEnabled(true);
        this.vaptcha.getSettings().setAllowFileAccess(true);
        // Keeps every navigation inside this WebView instead of handing links to another app.
        this.vaptcha.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        this.vaptcha.getSettings().setJavaScriptEnabled(true);
        this.vaptcha.addJavascriptInterface(new vaptchaInterface(), "vaptchaInterface");
    }

    /**
     * Reached from the submit button after the email check, or from the bridge "pass" signal; it
     * must run on the UI thread because it builds dialogs.
     */
    private void submit() {
        // Shows the submit button again and hides the progress bar.
        this.btn_fb_submit.setVisibility(View.VISIBLE);
        this.pb_fb_submit.setVisibility(View.GONE);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_logindialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view).setCancelable(false);
        // Shows a non-cancelable waiting dialog; each branch of the network thread dismisses it
        // before it shows its own result dialog.
        final Dialog dialog = dialogBuilder.show();
        final JSONObject requestJson = new JSONObject();
        // Each field is added in its own try block, so an error on one field only logs and the
        // remaining fields are still sent.
        try {
            requestJson.put("type", this.type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sends the id and ISRC together; for example, id 123 and ISRC ABC become "123(ABC)".
            requestJson.put("songid", this.songid.getText().toString() + "(" + this.songisrc.getText().toString() + ")");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            // URL-encodes the free text inside the JSON; for example, "a b&c" is sent as
            // "a+b%26c".
            requestJson.put("singer", URLEncoder.encode(this.singer.getText().toString(), "UTF-8"));
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            requestJson.put("songname", URLEncoder.encode(this.songName.getText().toString(), "UTF-8"));
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        try {
            // Only the values 0 and 1 produce a `form` key; any other value would leave it out.
            if (this.form == 0) {
                requestJson.put("form", "netEasy");
            }
            if (this.form == 1) {
                requestJson.put("form", "QQ");
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        try {
            requestJson.put("problem", URLEncoder.encode(this.problem.getText().toString(), "UTF-8"));
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        try {
            requestJson.put("mail", URLEncoder.encode(this.mail.getText().toString(), "UTF-8"));
        } catch (Exception e7) {
            e7.printStackTrace();
        }
        final String requestBody = requestJson.toString();
        new Thread(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                // Posts the JSON synchronously through OkHttp; that is why this runs on a separate
                // thread and not the UI thread.
                Request request = new Request.Builder().url("https://203.0.113.1:7778/feedback2").post(RequestBody.create(MediaType.parse("application/json"), requestBody)).build();
                try {
                    String responseText = okHttpClient.newCall(request).execute().body().string();
                    JSONObject response = new JSONObject(responseText);
                    // "code" is read before "result" is checked, so a reply without "code" throws
                    // `JSONException` and falls into the error dialog, even if the server reported
                    // a failure.
                    final String code = response.getString("code");
                    // A result of 1 means success: the code is saved and then shown with OK and
                    // copy buttons, and both buttons close the activity.
                    if (response.getInt("result") == 1) {
                        Feedback.this.addCode(code);
                        Feedback.this.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(Feedback.this);
                                builder.setTitle(Feedback.this.getResources().getText(R.string.main_dialog_lrcErr_title)).setMessage(Feedback.this.getResources().getText(R.string.feedBack_text_submittedSuccessfully) + "\n" + code + "\n" + Feedback.this.getResources().getText(R.string.feedBack_text_submittedSuccessfully2)).setPositiveButton(Feedback.this.getResources().getText(R.string.dialog_positiveBtn), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        Feedback.this.finish();
                                    }
                                }).setNegativeButton(Feedback.this.getResources().getString(R.string.copy), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((ClipboardManager) Feedback.this.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("fbCode", code));
                                        Toast.makeText(Feedback.this, "Successed", Toast.LENGTH_SHORT).show();
                                        Feedback.this.finish();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                    } else {
                        // Any other result shows the generic failure dialog, and the activity
                        // stays open so the user can try again.
                        Feedback.this.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(Feedback.this);
                                builder.setTitle(Feedback.this.getResources().getText(R.string.main_dialog_lrcErr_title)).setMessage(Feedback.this.getResources().getText(R.string.feedBack_text_submissionFailed)).setPositiveButton(Feedback.this.getResources().getText(R.string.dialog_positiveBtn), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).setCancelable(false).show();
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Copies the caught exception into a final local so the UI runnable can read
                    // it.
                    final Exception exc = e;
                    Feedback.this.runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(Feedback.this);
                            builder.setTitle(Feedback.this.getResources().getText(R.string.main_dialog_lrcErr_title)).setMessage(Feedback.this.getResources().getText(R.string.feedBack_text_submissionFailed) + "\n" + exc.getMessage()).setPositiveButton(Feedback.this.getResources().getText(R.string.dialog_positiveBtn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setCancelable(false).show();
                        }
                    });
                }
            }
        }).start();
    }
}
