/*
 * Binds three radio groups to int keys in the "config" preferences. Parallel arrays map each
 * button position to the value stored for it. save writes the value and, when the intent's
 * haveDesktop flag is set, asks AppleStyle's desktop lyric to redraw.
 */
package com.galderio.lyricify;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Rows, background and text colour of the player's desktop lyric (file "config"). */
public class desktopLrcSetting extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop_lrc_setting);
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);

        int[] rows = {1, 2};
        Setting.bindChoice(this, R.id.ds_rg_row, new int[]{R.id.ds_rb_row1, R.id.ds_rb_row2},
                Setting.indexOf(rows, config.getInt("ds_rowNumber", 1)), i -> save("ds_rowNumber", rows[i]));
        // Buttons run card, blur, none and are stored as 1, 2, 0, so tapping "none" (index 2)
        // saves 0.
        int[] backgrounds = {1, 2, 0};
        Setting.bindChoice(this, R.id.ds_rg_bg, new int[]{R.id.ds_rb_bg_card, R.id.ds_rb_bg_blur, R.id.ds_rb_bg_none},
                Setting.indexOf(backgrounds, config.getInt("ds_bg", 1)), i -> save("ds_bg", backgrounds[i]));
        Setting.bindChoice(this, R.id.ds_rg_color, new int[]{R.id.ds_rb_black, R.id.ds_rb_white, R.id.ds_rb_green},
                Setting.indexOf(Setting.COLORS, config.getInt("ds_textColor", Setting.COLORS[0])), i -> save("ds_textColor", Setting.COLORS[i]));
    }

    /** Stores the value and, with a desktop lyric live, shows it there at once. */
    private void save(String key, int value) {
        // apply updates the in-memory preferences at once, before the refresh below runs.
        getSharedPreferences("config", MODE_PRIVATE).edit().putInt(key, value).apply();
        // The refresh is requested only when haveDesktop is true; otherwise the value is just
        // stored.
        if (getIntent().getBooleanExtra("haveDesktop", false)) {
            AppleStyle.getAppleStyle().desktopLyric.refreshView(this);
        }
    }
}
