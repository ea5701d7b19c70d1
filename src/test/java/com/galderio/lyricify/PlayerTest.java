/*
 * Tests the AppleStyle player screen: songs played by an Apps.Player reach the screen through
 * MediaControllerService, and lyrics come from the servers set up before each test. Setup agrees
 * to the first-run terms, allows notifications, creates the player, opens the screen and starts
 * the service. Lyric search and the highlight timer run asynchronously, so checks poll with
 * Apps.await. The lyric source is chosen through the "lrcS" key in the "config" preferences.
 * Playback positions are fed straight into the service's RemoteController callbacks, and the
 * player records every call it receives so the transport tests can compare them.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RemoteController;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galderio.lyricify.more.MediaControllerService;
import com.galderio.lyricify.more.getLyric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.StubServers;

/** The player screen (AppleStyle) with a player's media session and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private StubServers servers;
    /**
     * Records every call the screen makes in calls. Setting takesKeys to false makes the screen
     * use direct play/next calls instead of media buttons.
     */
    private Apps.Player player;
    private AppleStyle screen;
    /**
     * Started after the screen exists; tests call its client callbacks directly to report metadata
     * and playback.
     */
    private MediaControllerService service;

    @Before
    public void open() {
        servers = Apps.servers();
        Apps.agreeAndAllowNotifications();
        player = new Apps.Player();
        screen = Robolectric.setupActivity(AppleStyle.class);
        service = Apps.startService();
    }

    private List<String> lines() {
        // Returns the texts of ap_ll_lrc's children in order, including translation rows and the
        // source credit.
        return Apps.texts(screen.findViewById(R.id.ap_ll_lrc));
    }

    private void playAndLoad(String title, String artist) {
        player.play(title, artist, Apps.cover(Color.BLUE));
        // Waits for either the "title - artist" row or the first line of the imported file, so it
        // also works after an import has replaced the lyric.
        Apps.await(() -> lines().contains(title + " - " + artist) || lines().contains("Imported line"));
    }

    private void source(String lrcS) {
        // Written with commit so the next search reads the new source at once.
        screen.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("lrcS", lrcS).commit();
    }

    private void playingAt(long positionMs) {
        // Reports state 3 with the current elapsedRealtime and speed 1, so the reported position
        // is positionMs at this moment.
        service.onClientPlaybackStateUpdate(3, SystemClock.elapsedRealtime(), positionMs, 1f);
    }

    private TextView line(int index) {
        // lrcTextId maps a lyric index to the id of its view.
        return screen.findViewById(screen.lrcTextId.get(index));
    }

    private AlertDialog clickForDialog(int button) {
        screen.findViewById(button).performClick();
        // Returns the dialog the click opened, which is the most recent one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPlayersSongShowsTitleCoverAndLyricsFromQQ() {
        playAndLoad("Morning Tide", "Ava Lane");
        assertEquals("Morning Tide", ((TextView) screen.findViewById(R.id.ap_tv_songName)).getText().toString());
        assertEquals("Ava Lane", ((TextView) screen.findViewById(R.id.ap_tv_singerName)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.ap_iv_img)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.ap_iv_bg)).getDrawable());
        assertTrue(lines().contains("Light on the water"));
        // Here the translation directly follows its line, one entry later.
        assertEquals("水面上的光", lines().get(lines().indexOf("Light on the water") + 1));
        assertTrue(lines().contains("歌词来源:QQ音乐"));
    }

    @Test
    public void theLyricSourceFollowsTheSettingAndAutoFallsBackToNetEase() {
        // "ny" makes the search use NetEase, as the credit row shows.
        source("ny");
        player.play("Morning Tide", "Ava Lane", null);
        Apps.await(() -> lines().contains("歌词来源:网易云音乐"));
        assertTrue(lines().contains("海浪呼唤我的名字"));

        source("auto");
        // Under "auto" this song ends up credited to NetEase.
        playAndLoad("Paper Boats", "Lin Qiao");
        assertTrue(lines().contains("歌词来源:网易云音乐"));
        assertTrue(lines().contains("用报纸折成"));

        source("qq");
        player.play("Paper Boats", "Lin Qiao", null);
        player.play("Unknown Song", "Nobody", null);
        // Under "q" this song has no QQ result. Together with the unknown song this leaves the
        // lyric list empty.
        assertNull(getLyric.searchLrc("Paper Boats", "Lin Qiao", "q", false));
        Apps.await(() -> lines().isEmpty());
    }

    @Test
    public void playbackMovesTheHighlightTimeAndDotsAndControlsFadeAndReturn() throws Exception {
        playAndLoad("Morning Tide", "Ava Lane");
        // A player that reports through RemoteController also gives the duration.
        Bundle metadata = new Bundle();
        // Metadata keys are stored under the string form of the MediaMetadataRetriever int
        // constants.
        metadata.putString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE), "Morning Tide");
        metadata.putString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST), "Ava Lane");
        metadata.putLong(String.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION), 30000);
        // The MetadataEditor constructor is not public, so it is opened by reflection and built
        // around the bundle.
        Constructor<RemoteController.MetadataEditor> editor = RemoteController.MetadataEditor.class
                .getDeclaredConstructor(RemoteController.class, Bundle.class, long.class);
        editor.setAccessible(true);
        service.onClientMetadataUpdate(editor.newInstance(service.remoteController, metadata, 0L));
        // The 30000 ms duration sets the SeekBar's max.
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.ap_pb)).getMax());
        playingAt(2500);
        Apps.await(() -> screen.nowI == 1);
        assertEquals(Color.WHITE, line(1).getCurrentTextColor());
        assertNotEquals(Color.WHITE, line(3).getCurrentTextColor());
        assertTrue(((TextView) screen.findViewById(R.id.ap_nowtime)).getText().toString().startsWith("00:0"));
        // Remaining time is 30000 − 2500 = 27500 ms, shown as "-00:27", which matches "-00:2".
        assertTrue(((TextView) screen.findViewById(R.id.ap_lasttime)).getText().toString().startsWith("-00:2"));
        // Checked with >= because the timer may have advanced past 2500 by now.
        assertTrue(((SeekBar) screen.findViewById(R.id.ap_pb)).getProgress() >= 2500);
        // After a stretch of playback the control bar hides.
        Apps.await(() -> screen.findViewById(R.id.ap_rv_ctrl).getVisibility() == View.GONE);

        // Touching the lyric scroll view brings the controls back at once.
        screen.findViewById(R.id.ap_sv_lrc).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ap_rv_ctrl).getVisibility());

        playingAt(6000);
        // At 6000 ms index 2 is current. Its dot group is visible, and index 1 has no dot group.
        Apps.await(() -> screen.nowI == 2);
        assertEquals(View.VISIBLE, screen.roundId.get(2).ll.getVisibility());
        assertNull(screen.roundId.get(1));

        // State 2 with speed 0 leaves the screen not playing.
        service.onClientPlaybackStateUpdate(2, SystemClock.elapsedRealtime(), 6500, 0f);
        assertFalse(screen.playing);

        // A separate screen is built and destroyed; destroying it cancels its timer.
        ActivityController<AppleStyle> closed = Robolectric.buildActivity(AppleStyle.class).setup().destroy();
        assertTrue(Apps.timerCancelled(closed.get()));
    }

    @Test
    public void theDotCountdownFillsOneDotAPhase() {
        playAndLoad("Morning Tide", "Ava Lane");
        AppleStyle.RoundGroup dots = screen.roundId.get(2);
        // With 2000 and 1000, the first dot reaches alpha 0.7 and the second 0.4. With the outro
        // and 2000 and 3000, the three dots read 1, 0.7 and 0.4.
        LrcTimerTask.applyRoundIntro(dots, 2000, 1000);
        assertEquals(0.7f, dots.iv1.getAlpha(), 0.001f);
        assertEquals(0.4f, dots.iv2.getAlpha(), 0.001f);
        LrcTimerTask.applyRoundOutro(dots, 2000, 3000);
        assertEquals(1f, dots.iv1.getAlpha(), 0.001f);
        assertEquals(0.7f, dots.iv2.getAlpha(), 0.001f);
        assertEquals(0.4f, dots.iv3.getAlpha(), 0.001f);
    }

    @Test
    public void transportButtonsSeekBarAndLinesDriveThePlayer() {
        playAndLoad("Morning Tide", "Ava Lane");
        screen.findViewById(R.id.ap_btn_play).performClick();
        screen.findViewById(R.id.ap_btn_next).performClick();
        screen.findViewById(R.id.ap_btn_previous).performClick();
        // Each button click yields two sendMediaButton calls, in the order play, next, previous.
        assertEquals(List.of("sendMediaButton 85", "sendMediaButton 85", "sendMediaButton 87", "sendMediaButton 87",
                "sendMediaButton 88", "sendMediaButton 88"), player.calls);

        player.calls.clear();
        // With media keys refused, the same buttons fall back to direct play and next calls.
        player.takesKeys = false;
        screen.findViewById(R.id.ap_btn_play).performClick();
        screen.findViewById(R.id.ap_btn_next).performClick();
        assertTrue(player.calls.containsAll(List.of("play", "next")));

        player.calls.clear();
        SeekBar bar = screen.findViewById(R.id.ap_pb);
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        line(3).performClick();
        assertEquals(List.of("seekTo 50", "seekTo 12000", "play"), player.calls);
    }

    @Test
    public void thePanelTogglesTheBackgroundPictureAndOpensTheSettings() {
        screen.findViewById(R.id.ap_more).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ap_ll_setting).getVisibility());
        screen.findViewById(R.id.ap_btn_background).performClick();
        // Hiding the background picture relabels the button, and a newly opened screen keeps the
        // picture hidden, so the choice is stored.
        assertEquals(View.GONE, screen.findViewById(R.id.ap_iv_bg).getVisibility());
        assertEquals(screen.getString(R.string.ap_open_bg_picture), ((Button) screen.findViewById(R.id.ap_btn_background)).getText().toString());
        AppleStyle again = Robolectric.setupActivity(AppleStyle.class);
        assertEquals(View.GONE, again.findViewById(R.id.ap_iv_bg).getVisibility());

        screen.findViewById(R.id.ap_btn_setting).performClick();
        assertEquals(Setting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.ap_btn_desktopSetting).performClick();
        Intent desktop = shadowOf(screen).getNextStartedActivity();
        assertEquals(desktopLrcSetting.class.getName(), desktop.getComponent().getClassName());
        // Opened from this screen, the desktop settings get no haveDesktop extra.
        assertFalse(desktop.hasExtra("haveDesktop"));
    }

    @Test
    public void theDesktopLyricNeedsTheOverlayPermission() {
        screen.findViewById(R.id.ap_btn_desklrc).performClick();
        // Without overlay permission the screen shows a toast asking for it, opens the overlay
        // settings and adds no window.
        assertEquals("请打开悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(Apps.windows(R.id.desk_rl_ground).isEmpty());
    }

    @Test
    public void theDesktopLyricShowsTheLinesAndLocksMovesAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        // With ds_bg set to 2, the desktop window shows a background image.
        screen.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("ds_bg", 2).commit();
        screen.findViewById(R.id.ap_btn_desklrc).performClick();
        assertEquals(1, Apps.windows(R.id.desk_rl_ground).size());
        View window = Apps.windows(R.id.desk_rl_ground).get(0);
        playAndLoad("Morning Tide", "Ava Lane");
        assertNotNull(((ImageView) window.findViewById(R.id.desk_iv_bg)).getDrawable());
        assertEquals(View.VISIBLE, window.findViewById(R.id.desk_rl_bg).getVisibility());
        playingAt(2500);
        TextView current = window.findViewById(R.id.desk_tv_mLrc);
        Apps.await(() -> current.getText().toString().equals("Light on the water"));
        assertEquals("水面上的光", ((TextView) window.findViewById(R.id.desk_tv_sLrc)).getText().toString());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x;
        // Dragging from (100, 100) to (130, 140) moves the window's x by 130 − 100 = 30.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 140, 0));
        assertEquals(x + 30, ((WindowManager.LayoutParams) window.getLayoutParams()).x);

        // Locking sets FLAG_NOT_TOUCHABLE, so the window stops taking touches.
        window.findViewById(R.id.desk_ib_lock).performClick();
        assertTrue(screen.desktopLyric.getLock());
        assertTrue((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // A second click on the desktop button removes the window and clears desktopLyric.
        screen.findViewById(R.id.ap_btn_desklrc).performClick();
        assertTrue(Apps.windows(R.id.desk_rl_ground).isEmpty());
        assertNull(screen.desktopLyric);
    }

    @Test
    public void markingSendsTheCleanedShareLinkWithTheSongsKey() throws Exception {
        playAndLoad("Morning Tide", "Ava Lane");
        String key = getLyric.getKeyName("Morning Tide", "Ava Lane");
        // Each pair holds the typed text and the link expected in the request. The empty text
        // sends nothing. The QQ and NetEase share texts, the latter with non-breaking spaces, are
        // cut down to the bare link.
        String[][] shared = {
                {"", null},
                {"我分享了 https://y.qq.com/n/ryqq/songDetail/001MornTide01 @QQ音乐", "https://y.qq.com/n/ryqq/songDetail/001MornTide01"},
                {"分享Ava Lane的单曲《Morning Tide》:\u00a0https://music.163.com/song?id=40915001\u00a0(来自@网易云音乐)", "https://music.163.com/song?id=40915001"}};
        for (String[] link : shared) {
            servers.recorded.clear();
            AlertDialog dialog = clickForDialog(R.id.ap_btn_mark);
            ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(link[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (link[1] == null) {
                // Gives pending work one chance to run before checking that nothing was sent.
                Apps.await(() -> true);
                assertTrue(servers.recorded.isEmpty());
            } else {
                Apps.await(() -> !servers.recorded.isEmpty());
                assertTrue(servers.recorded.get(0), servers.recorded.get(0).contains("\"n\":\"" + key + "\""));
                // In the JSON body each slash of the link appears escaped as \/.
                assertTrue(servers.recorded.get(0), servers.recorded.get(0).contains("\"l\":\"" + link[1].replace("/", "\\/") + "\""));
                Apps.await(() -> screen.getString(R.string.mark_success).equals(ShadowToast.getTextOfLatestToast()));
            }
        }

        AlertDialog dialog = clickForDialog(R.id.ap_btn_mark);
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(shared[1][0]);
        // Inside this block the mark server is unreachable; the failure still ends with the dialog
        // closed.
        try (AutoCloseable down = Apps.unreachable()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Apps.await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savingWritesBothFilesWhichTheNextSearchFindsFirst() throws Exception {
        screen.findViewById(R.id.ap_btn_saveLyric).performClick();
        // Saving before any song plays shows only a toast.
        assertEquals(screen.getString(R.string.no_song_playing), ShadowToast.getTextOfLatestToast());

        playAndLoad("Morning Tide", "Ava Lane");
        AlertDialog dialog = clickForDialog(R.id.ap_btn_saveLyric);
        // The dialog lists the two target files, main.lrc and trans.lrc, in the song's folder.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("/main.lrc\n" + getLyric.GetFileName("Morning Tide", "Ava Lane") + "/trans.lrc"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted save, so the files exist before they are read.
        ShadowLooper.idleMainLooper();
        File folder = new File(screen.getExternalFilesDir("Lyric"), getLyric.GetFileName("Morning Tide", "Ava Lane"));
        assertTrue(read(new File(folder, "main.lrc")).contains("[00:02.00]Light on the water"));
        assertTrue(read(new File(folder, "trans.lrc")).contains("水面上的光"));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // After saving, a search with "n" and false reports the local copy, while "q" with true
        // still reports QQ.
        getLyric.Lrc saved = getLyric.searchLrc("Morning Tide", "Ava Lane", "n", false);
        assertEquals("本地", saved.source);
        assertEquals("QQ音乐", getLyric.searchLrc("Morning Tide", "Ava Lane", "q", true).source);
    }

    @Test
    public void anImportedFileIsWhatTheNextSearchShows() throws Exception {
        playAndLoad("City Lights", "Neon Drive");
        screen.findViewById(R.id.ap_btn_importLyric).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("picked", ".lrc");
        // The third line uses [00:05] with no hundredths and is still expected on screen.
        Files.write(picked.toPath(), "[00:00.00]Imported line\n[00:03.00]Second line\n[00:05]Whole second line\n".getBytes(StandardCharsets.UTF_8));
        // Returns the picked file to the screen as the picker's result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Switching away and back forces a new search for City Lights, which now finds the
        // imported file.
        playAndLoad("Morning Tide", "Ava Lane");
        playAndLoad("City Lights", "Neon Drive");
        assertTrue(lines().contains("Imported line"));
        assertTrue(lines().contains("Whole second line"));
        assertTrue(lines().contains("歌词来源:本地"));
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, so the translation text compares correctly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
