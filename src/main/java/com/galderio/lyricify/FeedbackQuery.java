/*
 * Lets the user look up feedback they have sent. The code field starts filled with the first line
 * of the app's private feedbackCode.txt. Pressing the query button sends the trimmed code,
 * URL-encoded, as a GET query on a background thread. The reply body, or "ERROR" plus the
 * exception message, is then posted back to the UI thread and shown in the result TextView.
 */
package com.galderio.lyricify;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Looks up a submitted feedback by its code, filled with the code Feedback kept. */
public class FeedbackQuery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_query);
        EditText etCode = findViewById(R.id.fq_et_code);
        TextView tvResult = findViewById(R.id.fq_tv_result);
        // This is empty when the file is missing or empty, so the user then types the code in.
        etCode.setText(savedCode());
        findViewById(R.id.fq_btn_query).setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            // A blank or whitespace-only code never reaches the network; only the toast is shown.
            if (code.isEmpty()) {
                Toast.makeText(this, getString(R.string.fq_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // OkHttp's execute blocks, so the call runs on a new thread, and each click starts
            // another one.
            new Thread(() -> {
                String answer;
                try {
                    Request request = new Request.Builder()
                            .url("https://203.0.113.1:7778/query?code=" + URLEncoder.encode(code, "UTF-8"))
                            .get()
                            .build();
                    answer = new OkHttpClient().newCall(request).execute().body().string();
                } catch (IOException e) {
                    answer = "ERROR\n" + e.getMessage();
                }
                // The lambda needs an effectively final copy, because answer is assigned in two
                // branches.
                String shown = answer;
                // Views may only be changed on the UI thread.
                runOnUiThread(() -> tvResult.setText(shown));
            }).start();
        });
    }

    /** The first line of feedbackCode.txt, or "" before any feedback was submitted. */
    private String savedCode() {
        try (FileInputStream in = openFileInput("feedbackCode.txt")) {
            byte[] buffer = new byte[1024];
            // Only one read is made, so at most the first 1024 bytes are looked at.
            int read = in.read(buffer);
            // For example, the bytes "ab12\nxyz" give "ab12", and a read of -1 from an empty file
            // gives "".
            return read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8).split("\n")[0].trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
