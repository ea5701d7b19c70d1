/*
 * Clicks choices in Setting and desktopLrcSetting, then reads the config and SP preference files
 * directly. It also checks the screens that consume those choices: the lyric screen's next song, a
 * reopened Setting and the live desktop lyric window. Activities are built with Robolectric, and
 * shared setup comes from Apps.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Setting and desktopLrcSetting write what the screens read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * MODE_PRIVATE files belong to the app, so these are the same files the activities write.
     */
    private static SharedPreferences prefs(String name) {
        return Apps.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void aSourceAndBlurChosenInSettingShapeThePlayersNextSong() {
        // Apps.agreeAndAllowNotifications runs before anything opens. NetEase (ny) and text blur
        // are then chosen before the lyric screen exists, so that screen must pick both up at
        // start.
        Apps.servers();
        Apps.agreeAndAllowNotifications();
        Setting setting = Robolectric.setupActivity(Setting.class);
        setting.findViewById(R.id.st_rb_ny).performClick();
        setting.findViewById(R.id.st_sw_textBlur).performClick();

        // The player and the service start only after the choices are saved. The source appears in
        // the lyric column as the line 歌词来源:网易云音乐 once the song's lyric arrives.
        Apps.Player player = new Apps.Player();
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        Apps.startService();
        assertTrue(screen.textBlur);
        player.play("Morning Tide", "Ava Lane", null);
        Apps.await(() -> Apps.texts(screen.findViewById(R.id.ap_ll_lrc)).contains("歌词来源:网易云音乐"));
        assertEquals("ny", prefs("SP").getString("lrcS", ""));
    }

    @Test
    public void settingStoresEachChoiceWithTheValuesItsReadersCompareAndShowsItAgain() {
        Setting setting = Robolectric.setupActivity(Setting.class);
        // One click each. lrcS is written twice, as auto in config and as qq in SP. The SP
        // switches store the strings t and f, while appleDefault and the colour switches store
        // booleans.
        int[] clicks = {R.id.st_rb_auto, R.id.st_sw_appleDefault, R.id.st_sw_trans, R.id.st_sw_colorful, R.id.st_rb_font_spotify,
                R.id.st_sw_desktopLrc, R.id.st_sw_deskBack, R.id.st_sw_defaultColor, R.id.st_rb_green};
        for (int id : clicks) setting.findViewById(id).performClick();
        SharedPreferences config = prefs("config");
        SharedPreferences sp = prefs("SP");
        assertEquals("auto", config.getString("lrcS", ""));
        assertEquals("qq", sp.getString("lrcS", ""));
        assertTrue(config.getBoolean("appleDefault", false));
        assertEquals("f", sp.getString("trans", ""));
        assertEquals("f", sp.getString("colorfunB", ""));
        assertEquals("spotifyFont3Medium.otf", sp.getString("lrcFont", ""));
        assertEquals("t", sp.getString("desktopLrc", ""));
        assertFalse(sp.getBoolean("destLrcBackColor", true));
        assertFalse(sp.getBoolean("defaultColor", true));
        // st_rb_green stores 1DB954 as an int colour.
        assertEquals(Color.rgb(0x1D, 0xB9, 0x54), sp.getInt("desklrcColor", 0));

        // A second Setting must show the stored choices again.
        Setting again = Robolectric.setupActivity(Setting.class);
        assertTrue(((RadioButton) again.findViewById(R.id.st_rb_auto)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.st_rb_font_spotify)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.st_sw_trans)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.st_sw_desktopLrc)).isChecked());
    }

    @Test
    public void desktopLyricSettingsChangeTheLiveWindow() {
        Apps.agreeAndAllowNotifications();
        // Overlay permission is granted so that the desktop lyric button can open its window.
        ShadowSettings.setCanDrawOverlays(true);
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        screen.findViewById(R.id.ap_btn_desklrc).performClick();
        // The window is found among the added windows by its root id; by default it shows one row
        // and no background.
        View window = Apps.windows(R.id.desk_rl_ground).get(0);
        assertEquals(View.GONE, window.findViewById(R.id.desk_tv2_mLrc).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.desk_rl_bg).getVisibility());

        // The haveDesktop extra tells the settings screen that a window is open, and each click
        // below must change that window at once.
        desktopLrcSetting settings = Robolectric.buildActivity(desktopLrcSetting.class,
                new Intent(screen, desktopLrcSetting.class).putExtra("haveDesktop", true)).setup().get();
        settings.findViewById(R.id.ds_rb_row2).performClick();
        settings.findViewById(R.id.ds_rb_bg_blur).performClick();
        settings.findViewById(R.id.ds_rb_white).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.desk_tv2_mLrc).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.desk_rl_bg).getVisibility());
        assertEquals(Color.WHITE, ((TextView) window.findViewById(R.id.desk_tv_mLrc)).getCurrentTextColor());
        // Both the row count and the background choice are stored as 2 in config.
        assertEquals(2, prefs("config").getInt("ds_rowNumber", 0));
        assertEquals(2, prefs("config").getInt("ds_bg", 0));
    }
}
