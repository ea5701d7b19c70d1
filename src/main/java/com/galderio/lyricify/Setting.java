/*
 * Settings screen that binds each switch and radio group to a key in one of two SharedPreferences
 * files, "config" and "SP". Each control is checked from the stored value on open, and each change
 * is written with apply. Boolean settings in "SP" are kept partly as the strings "t"/"f" and
 * partly as real booleans, so each key must be read back the same way it is written here. Radio
 * groups go through bindChoice, which maps between a stored value and a button's position;
 * desktopLrcSetting reuses COLORS, bindChoice and indexOf.
 */
package com.galderio.lyricify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Writes the preferences that the player (file "config") and MainActivity (file "SP") read, under
 * their keys and with the values they compare against.
 */
public class Setting extends AppCompatActivity {
    /**
     * The order matches the black, white and green buttons, and the stored int is the colour
     * itself, not its index.
     */
    static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.rgb(0x1D, 0xB9, 0x54)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

        // One choice for both screens; MainActivity's lyric server knows only qq and ny.
        List<String> sources = Arrays.asList("qq", "ny", "auto");
        // An unknown stored lrcS gives index -1, which leaves no button checked.
        bindChoice(this, R.id.st_rg_source, new int[]{R.id.st_rb_qq, R.id.st_rb_ny, R.id.st_rb_auto},
                sources.indexOf(config.getString("lrcS", "qq")), i -> {
                    config.edit().putString("lrcS", sources.get(i)).apply();
                    // Index 2 ("auto") is written to SP as "qq".
                    sp.edit().putString("lrcS", i == 1 ? "ny" : "qq").apply();
                });
        bindSwitch(R.id.st_sw_textBlur, config.getBoolean("textBlur", false),
                (b, on) -> config.edit().putBoolean("textBlur", on).apply());
        bindSwitch(R.id.st_sw_appleDefault, config.getBoolean("appleDefault", false),
                (b, on) -> config.edit().putBoolean("appleDefault", on).apply());
        // A missing trans counts as on, because the default "t" equals "t".
        bindSwitch(R.id.st_sw_trans, sp.getString("trans", "t").equals("t"),
                (b, on) -> sp.edit().putString("trans", on ? "t" : "f").apply());
        bindSwitch(R.id.st_sw_colorful, sp.getString("colorfunB", "t").equals("t"),
                (b, on) -> sp.edit().putString("colorfunB", on ? "t" : "f").apply());
        List<String> fonts = Arrays.asList("system", "adobeFont.otf", "spotifyFont3Medium.otf");
        bindChoice(this, R.id.st_rg_font, new int[]{R.id.st_rb_font_system, R.id.st_rb_font_adobe, R.id.st_rb_font_spotify},
                fonts.indexOf(sp.getString("lrcFont", "system")), i -> sp.edit().putString("lrcFont", fonts.get(i)).apply());
        // Unlike the other "t"/"f" switches, desktopLrc defaults to off.
        bindSwitch(R.id.st_sw_desktopLrc, sp.getString("desktopLrc", "f").equals("t"),
                (b, on) -> sp.edit().putString("desktopLrc", on ? "t" : "f").apply());
        bindSwitch(R.id.st_sw_deskBack, sp.getBoolean("destLrcBackColor", true),
                (b, on) -> sp.edit().putBoolean("destLrcBackColor", on).apply());
        bindSwitch(R.id.st_sw_defaultColor, sp.getBoolean("defaultColor", true),
                (b, on) -> sp.edit().putBoolean("defaultColor", on).apply());
        bindChoice(this, R.id.st_rg_color, new int[]{R.id.st_rb_black, R.id.st_rb_white, R.id.st_rb_green},
                indexOf(COLORS, sp.getInt("desklrcColor", 0)), i -> sp.edit().putInt("desklrcColor", COLORS[i]).apply());
    }

    private void bindSwitch(int id, boolean on, CompoundButton.OnCheckedChangeListener save) {
        Switch sw = findViewById(id);
        // setChecked runs before the listener is attached, so loading the stored state writes
        // nothing back.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener(save);
    }

    /** Checks the stored choice (none when checked is -1) and saves the index of each new one. */
    static void bindChoice(Activity activity, int groupId, int[] buttonIds, int checked, IntConsumer save) {
        RadioGroup group = activity.findViewById(groupId);
        // The initial check also happens before the listener is set, so it does not trigger a
        // save.
        if (checked >= 0) group.check(buttonIds[checked]);
        // The listener receives the checked button's view id, which is turned back into its
        // position in buttonIds.
        group.setOnCheckedChangeListener((g, id) -> save.accept(indexOf(buttonIds, id)));
    }

    /**
     * Linear search: the first match wins, and -1 means the value is not present.
     */
    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }
}
