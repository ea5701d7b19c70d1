/*
 * Shows lyrics in landscape and is driven from outside. Each constructed instance stores itself in
 * a static field, and getHorizontalActivity hands it to callers. Those callers push the current
 * and next lines with their translations, and the playback position. The action bar is hidden on
 * create, and times are shown as mm:ss.
 */
package com.galderio.lyricify;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/** The lyrics in landscape; MainActivity's timer pushes the lines and the time. */
public class HorizontalActivity extends AppCompatActivity {
    private static HorizontalActivity horizontalActivity;

    public HorizontalActivity() {
        // The field holds the most recently constructed instance, and nothing here clears it.
        horizontalActivity = this;
    }

    public static HorizontalActivity getHorizontalActivity() {
        return horizontalActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horizontal);
        // getSupportActionBar can return null under a theme without an action bar, so the failure
        // is logged rather than crashing.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The current and next line with their translations; null shows as empty. */
    public void setHorLrc(String lrc, String nextLrc, String trans, String nextTrans) {
        setText(R.id.hor_tv_lrc, lrc);
        setText(R.id.hor_tv_nextLrc, nextLrc);
        setText(R.id.hor_tv_trans, trans);
        setText(R.id.hor_tv_nextTrans, nextTrans);
    }

    /** Position and track length in ms. */
    public void setHorTime(long nowTime, int trackLength) {
        ProgressBar progress = findViewById(R.id.hor_pb);
        // setMax comes before setProgress so that the progress is not clamped to an older, smaller
        // max.
        progress.setMax(trackLength);
        progress.setProgress((int) nowTime);
        setText(R.id.hor_tv_time, minutes(nowTime) + " / " + minutes(trackLength));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null ? "" : text);
    }

    private static String minutes(long ms) {
        // For example, 125000 ms gives 02:05. Minutes are not wrapped at 60, so 3600000 gives
        // 60:00.
        return String.format(Locale.ROOT, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
