/*
 * Tests MainActivity under Robolectric by sending it the same broadcast intents Spotify sends,
 * then reading the lyric rows back out of the ll_lrc layout. Lyric loading and the playback timer
 * both finish asynchronously, so every check that follows a broadcast polls with Apps.await
 * instead of asserting at once. Some private state (nowTime, lrcTextId, lrcHeight) is read through
 * reflection. The servers field is set before each test, and the colour and mark tests inspect the
 * requests it records.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stubs.StubServers;

/** The older screen, driven by Spotify's broadcasts and the app's own lyric server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The track id sent in the metadata broadcast. The colours request body and oldId are both
     * checked against it.
     */
    static final String MORNING_TIDE = "5mTideMorning0000000001";
    private StubServers servers;

    @Before
    public void servers() {
        // Assigned before every test, so each test reads requests recorded on the servers returned
        // here.
        servers = Apps.servers();
    }

    static MainActivity open() {
        // This uses commit rather than apply, so the flag is stored before setupActivity runs
        // onCreate. The first-run test shows that a dialog opens when the flag is absent.
        Apps.context().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putBoolean("started", true).commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Spotify's broadcasts, as Spotify sends them. */
    static void spotifyPlays(String id, String track, String artist) {
        // The id gets the "spotify:track:" prefix. The length is 30000 ms and timeSent is the
        // current wall-clock time.
        Apps.context().sendBroadcast(new Intent("com.spotify.music.metadatachanged")
                .putExtra("id", "spotify:track:" + id).putExtra("artist", artist).putExtra("album", "Harbour")
                .putExtra("track", track).putExtra("length", 30000).putExtra("timeSent", System.currentTimeMillis()));
    }

    static void spotifyAt(int positionMs, boolean playing) {
        // Carries only the position and the playing flag. The track must already have been
        // announced with spotifyPlays.
        Apps.context().sendBroadcast(new Intent("com.spotify.music.playbackstatechanged")
                .putExtra("playing", playing).putExtra("playbackPosition", positionMs));
    }

    static List<String> lines(MainActivity main) {
        // Returns the texts of every child of ll_lrc in order, so translation rows and the source
        // credit are included.
        return Apps.texts(main.findViewById(R.id.ll_lrc));
    }

    static void loadMorningTide(MainActivity main) {
        spotifyPlays(MORNING_TIDE, "Morning Tide", "Ava Lane");
        // Returns only once the first lyric line is on screen.
        Apps.await(() -> lines(main).contains("Light on the water"));
    }

    static TextView lineView(MainActivity main, String text) {
        LinearLayout list = main.findViewById(R.id.ll_lrc);
        // Returns the first child whose text matches exactly, or null. Every child is cast to
        // TextView. Callers use the result directly, so a missing line fails with a
        // NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) return (TextView) list.getChildAt(i);
        }
        return null;
    }

    static int green() {
        return Apps.context().getColor(R.color.colorSpofityGreen);
    }

    @Test
    public void theFirstRunAgreementStartsTheAnalytics() {
        // No "started" flag is written here, so the agreement dialog opens.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is logged under the analytics tag before the user agrees.
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the preference and the log are in place before they
        // are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("started", false));
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").stream().anyMatch(log -> log.msg.equals("started:true")));
    }

    @Test
    public void spotifysBroadcastsLoadLyricsAndTheTimerFollowsThePlayback() {
        MainActivity main = open();
        loadMorningTide(main);
        assertEquals("Morning Tide", ((TextView) main.findViewById(R.id.tv_songName)).getText().toString());
        List<String> lines = lines(main);
        // On this screen the translation sits two entries after its original line in ll_lrc.
        assertEquals("水面上的光", lines.get(lines.indexOf("Light on the water") + 2));
        assertEquals("歌词来源:QQ音乐", lines.get(lines.size() - 1));

        // The line starts at 00:02.00 (2000 ms), so a position of 2100 falls inside it, before the
        // next line at 5500.
        spotifyAt(2100, true);
        Apps.await(() -> lineView(main, "Light on the water").getCurrentTextColor() == green());
        assertEquals(green(), lineView(main, "水面上的光").getCurrentTextColor());
        assertEquals(Apps.context().getColor(R.color.colorText), lineView(main, "Waves call my name").getCurrentTextColor());

        // The next line starts at 00:05.50, that is 5500 ms.
        spotifyAt(5200, false);
        // Paused 300 ms before the next line starts.
        Apps.await(() -> nowTime(main) == 5200);
        // Waits 300 ms of real time. If the timer kept running while paused, nowTime would reach
        // 5200 + 300 = 5500 and the highlight would move to the next line.
        long end = System.currentTimeMillis() + 300;
        Apps.await(() -> System.currentTimeMillis() > end);
        assertEquals(green(), lineView(main, "Light on the water").getCurrentTextColor());
        // lrcTextId and lrcHeight must stay the same length, one entry per lyric row.
        assertEquals(((List<?>) field(main, "lrcTextId")).size(), ((List<?>) field(main, "lrcHeight")).size());
    }

    private static Object field(MainActivity main, String name) {
        try {
            // getDeclaredField finds only fields declared on MainActivity itself, not on its
            // superclasses.
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(main);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field then fails the test as an assertion, without a throws
            // clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAlbumsColoursPaintTheScreenAndReachTheColoursServer() {
        MainActivity main = open();
        loadMorningTide(main);
        // Waits until a request to the colours path has been recorded.
        Apps.await(() -> servers.recorded.stream().anyMatch(r -> r.startsWith("e.ndw.example:8000/colors/")));
        assertNotNull(((ImageView) main.findViewById(R.id.iv_albumImg)).getDrawable());
        String colours = servers.recorded.stream().filter(r -> r.contains("/colors/")).findFirst().get();
        assertTrue(colours, colours.contains("\"id\":\"" + MORNING_TIDE + "\""));
        // The status bar no longer has the default background colour once the album colours apply.
        assertNotEquals(main.getColor(R.color.colorBackground), main.getWindow().getStatusBarColor());
    }

    private static long nowTime(MainActivity main) {
        return (long) field(main, "nowTime");
    }

    @Test
    public void rewindAndForwardMoveByHalfASecond() {
        MainActivity main = open();
        // Sets the position to 10000 with playback paused, so the timer cannot move it between
        // clicks: 10000 + 500 = 10500, then 10500 − 500 − 500 = 9500.
        main.setIsPlaying(10000, false);
        main.findViewById(R.id.ib_fastForward).performClick();
        assertEquals(10500, nowTime(main));
        main.findViewById(R.id.ib_fastRewind).performClick();
        main.findViewById(R.id.ib_fastRewind).performClick();
        assertEquals(9500, nowTime(main));
    }

    /**
     * Opens the check list, picks the row (0 gives the QQ mark, 1 the NetEase mark, by the
     * requests asserted below), types the id and confirms. The looper is idled after each click so
     * that the next getLatestDialog returns the new dialog.
     */
    private void markThrough(MainActivity main, int item, String id) {
        main.findViewById(R.id.ib_lrcCheck).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list.getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_dialog_input)).setText(id);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theLyricCheckMarksTheRightQQOrNetEaseIdAndIgnoresAnEmptyOne() throws Exception {
        MainActivity main = open();
        loadMorningTide(main);
        servers.recorded.clear();
        // An empty id sends nothing: the wait below for exactly one request proves that only the
        // second mark went out.
        markThrough(main, 0, "");
        markThrough(main, 0, "001MornTide01");
        Apps.await(() -> servers.recorded.size() == 1);
        assertTrue(servers.recorded.get(0), servers.recorded.get(0).startsWith("203.0.113.7:7777/qqimark?"));
        // The body carries the track's sid together with the typed id as qid.
        assertTrue(servers.recorded.get(0).contains("\"sid\":\"USX9P2100001\"") && servers.recorded.get(0).contains("\"qid\":\"001MornTide01\""));
        Apps.await(() -> main.getString(R.string.mark_success).equals(ShadowToast.getTextOfLatestToast()));
        markThrough(main, 1, "40915001");
        Apps.await(() -> servers.recorded.size() == 2);
        assertTrue(servers.recorded.get(1).startsWith("203.0.113.7:7777/netimark?"));

        // Inside this block the mark server cannot be reached, and the screen shows the "ERROR"
        // toast.
        try (AutoCloseable down = Apps.unreachable()) {
            markThrough(main, 1, "40915001");
            Apps.await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The input dialog is closed even when the request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void translationsToggleOnTapAndRomajiComeOnLongPress() {
        MainActivity main = open();
        loadMorningTide(main);
        // A tap hides the translation rows and a second tap shows them again.
        main.findViewById(R.id.ib_romaji).performClick();
        assertFalse(lineView(main, "水面上的光").isShown());
        main.findViewById(R.id.ib_romaji).performClick();
        assertTrue(lineView(main, "水面上的光").isShown());

        spotifyPlays("7aSashio00000000000002", "朝汐", "Hikari Mori");
        Apps.await(() -> lines(main).contains("朝の光が海を照らす"));
        main.findViewById(R.id.ib_romaji).performLongClick();
        // A long press adds romanised rows. The wait lasts until at least one of them appears.
        Apps.await(() -> lines(main).stream().anyMatch(line -> line.contains("hikari")));
        TextView romaji = lineView(main, lines(main).stream().filter(line -> line.contains("hikari")).findFirst().get());
        assertTrue(romaji.isShown());
        // Each romanised row comes directly after its original line.
        assertEquals("朝の光が海を照らす", lines(main).get(lines(main).indexOf(romaji.getText().toString()) - 1));
    }

    @Test
    public void theDesktopLyricHidesInFrontShowsBehindAndFollowsTheLine() throws Exception {
        // Sets desktopLrc to "t" and started to true before the activity is built.
        Apps.context().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putString("desktopLrc", "t").commit();
        Apps.context().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putBoolean("started", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The floating window is absent while the activity is in front. It is created on pause and
        // removed again on resume.
        assertNull(main.windowLL);
        controller.pause();
        assertNotNull(main.windowLL);
        loadMorningTide(main);
        spotifyAt(2100, true);
        // The desktop window's main text follows the current line, and its second text shows that
        // line's translation.
        Apps.await(() -> main.desktopLrcText.getText().toString().equals("Light on the water"));
        assertEquals("水面上的光", main.desktopTLrcText.getText().toString());
        controller.resume();
        assertNull(main.windowLL);
        controller.pause().stop().destroy();
        // Destroying the activity cancels its lyric timer.
        assertTrue(Apps.timerCancelled(main));
    }

    @Test
    public void onPlayChangeAsksSpotifyWhatPlaysAndLoadsItsLyrics() {
        MainActivity main = open();
        // With a token set, onPlayChange asks Spotify what is playing, stores the id in oldId and
        // loads that song's lyrics.
        main.accessToken = "token";
        main.onPlayChange("Morning Tide", System.currentTimeMillis());
        Apps.await(() -> lines(main).contains("Light on the water"));
        assertEquals(MORNING_TIDE, main.oldId);
    }
}
