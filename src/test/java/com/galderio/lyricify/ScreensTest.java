/*
 * Drives the screens reached from MainActivity, plus Feedback, the sign-in WebView and the API
 * test page, against the stub servers. Each test opens an activity and takes the intent its shadow
 * records for the next screen. It builds that screen from that intent, then clicks views and
 * checks texts, toasts, dialogs, saved files, preferences and the requests the servers recorded.
 * Background work is awaited with Apps.await, and work posted to the main looper by dialog clicks
 * is run with ShadowLooper.idleMainLooper before its effects are read.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.StubServers;

/** The screens MainActivity leads to, the sign-in page and the API test page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Set before each test; the feedback test reads its recorded list of requests.
     */
    private StubServers servers;

    @Before
    public void servers() {
        servers = Apps.servers();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waiting until the album image has a drawable means the cover has loaded, which the share and
     * cover screens below depend on.
     */
    private static MainActivity playingMorningTide() {
        MainActivity main = MainActivityTest.open();
        MainActivityTest.loadMorningTide(main);
        Apps.await(() -> ((ImageView) main.findViewById(R.id.iv_albumImg)).getDrawable() != null);
        return main;
    }

    /** The latest dialog with a message, once it shows: not a waiting dialog. */
    private static AlertDialog shownDialog() {
        // The cast assumes the latest dialog is an AlertDialog; any other dialog type makes the
        // wait fail with a ClassCastException.
        Apps.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !message((AlertDialog) ShadowDialog.getLatestDialog()).isEmpty());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theLandscapeScreenFollowsWhatMainActivityPlays() {
        MainActivity main = playingMorningTide();
        // The rotation button starts HorizontalActivity, and building it from the recorded intent
        // hands it whatever extras MainActivity put there.
        main.findViewById(R.id.ib_rotation).performClick();
        HorizontalActivity horizontal = Robolectric.buildActivity(HorizontalActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Moves Spotify to 2.1 s and playing, so the landscape screen must catch up to the line
        // and translation due by then. The clock keeps running, so the time only has to match
        // 00:0x of a 30 s song.
        MainActivityTest.spotifyAt(2100, true);
        Apps.await(() -> text(horizontal, R.id.hor_tv_lrc).equals("Light on the water"));
        assertEquals("水面上的光", text(horizontal, R.id.hor_tv_trans));
        assertTrue(text(horizontal, R.id.hor_tv_time), text(horizontal, R.id.hor_tv_time).matches("00:0\\d / 00:30"));
    }

    @Test
    public void theShareCardShowsTheSongAndItsQrCodeSavesAPngAndSendsIt() {
        MainActivity main = playingMorningTide();
        main.findViewById(R.id.ib_share).performClick();
        ShareActivity card = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Morning Tide", text(card, R.id.tv_share_name));
        assertEquals("Ava Lane", text(card, R.id.tv_share_singer));
        assertTrue(text(card, R.id.tv_share_lrc).contains("Light on the water"));
        assertNotNull(((ImageView) card.findViewById(R.id.iv_share_background)).getDrawable());
        Apps.await(() -> card.findViewById(R.id.pb_share_imgLoading).getVisibility() == View.GONE);
        // The stub QR server draws exactly the requested size, so a width of 140 shows that the
        // card asked for a 140x140 code.
        assertEquals(140, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_share_code)).getDrawable()).getBitmap().getWidth());

        // Clicking swi_share_iron hides iv_share_iron.
        card.findViewById(R.id.swi_share_iron).performClick();
        assertEquals(View.GONE, card.findViewById(R.id.iv_share_iron).getVisibility());
        // Without storage permission the save fails: the test expects an ERROR toast, a request
        // for WRITE_EXTERNAL_STORAGE and the settings panel left open.
        card.findViewById(R.id.btn_share_finish).performClick();
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(card).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_share_setting).getVisibility());
        // Once permission is granted, the same button saves the card. The toast is share_saveTo
        // followed by the file path, and the PNG is as wide as the content view, so the whole card
        // was drawn. The settings panel then closes.
        shadowOf(card.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card.findViewById(R.id.btn_share_finish).performClick();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved.startsWith(card.getString(R.string.share_saveTo)));
        File png = new File(saved.substring(card.getString(R.string.share_saveTo).length()));
        assertEquals(card.findViewById(android.R.id.content).getWidth(), BitmapFactory.decodeFile(png.getPath()).getWidth());
        assertEquals(View.GONE, card.findViewById(R.id.ll_share_setting).getVisibility());

        // Sharing opens a chooser around an image/png send. Its stream is a FileProvider URI under
        // share/ with read permission granted, and replaceAll cuts off the file name so any name
        // passes.
        card.findViewById(R.id.btn_share_share).performClick();
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.galderio.lyricify.fileprovider/share/", image.toString().replaceAll("[^/]+$", ""));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theCoverViewShowsTheCachedCoverThenTheHdOneOrAnError() {
        MainActivity main = playingMorningTide();
        // A bare touch down on the cover opens ImgViewActivity. Its first image is the cached 64
        // px cover, and the HD button swaps in the 300 px one that the servers give for _hd.png.
        main.findViewById(R.id.iv_albumImg).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ImgViewActivity cover = Robolectric.buildActivity(ImgViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView album = cover.findViewById(R.id.iv_ivActivity_album);
        assertEquals(64, ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth());

        cover.findViewById(R.id.btn_ivActivity_loadHDimg).performClick();
        Apps.await(() -> ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth() == 300);
        assertEquals(View.GONE, cover.findViewById(R.id.pb_ivActivity_loading).getVisibility());

        // The servers answer 404 for a cover they do not have. The screen is expected to toast
        // ERROR and show the load button again.
        main.HDimg = "http://203.0.113.7:7777/cover/missing.png";
        cover.findViewById(R.id.btn_ivActivity_loadHDimg).performClick();
        Apps.await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.btn_ivActivity_loadHDimg).getVisibility());
    }

    /**
     * Fills the mail and problem fields, leaves the song fields as the screen has them, then
     * submits.
     */
    private static void submit(Feedback feedback, String mail) {
        ((EditText) feedback.findViewById(R.id.et_fb_mail)).setText(mail);
        ((EditText) feedback.findViewById(R.id.et_fb_problem)).setText("wrong lines");
        feedback.findViewById(R.id.btn_fb_submit).performClick();
    }

    @Test
    public void aLyricErrorLeadsToAPrefilledFeedbackThatNeedsAMailAndGivesACode() throws Exception {
        MainActivity main = MainActivityTest.open();
        // The lyric server has no song with this id and answers with an error object. MainActivity
        // must show an error dialog naming the song, and its positive button must open Feedback
        // prefilled with title, singer and id, with the QQ form checked.
        MainActivityTest.spotifyPlays("0lostSong0000000000000", "Lost Song", "Nobody");
        AlertDialog error = shownDialog();
        assertTrue(message(error).contains("Song title:Lost Song"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started intent is read.
        ShadowLooper.idleMainLooper();
        Feedback feedback = Robolectric.buildActivity(Feedback.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Lost Song", text(feedback, R.id.et_fb_songName));
        assertEquals("Nobody", text(feedback, R.id.et_fb_singer));
        assertEquals("0lostSong0000000000000", text(feedback, R.id.et_fb_songid));
        assertTrue(((RadioButton) feedback.findViewById(R.id.rb_fb_form_qq)).isChecked());

        // An empty mail must not submit; it reveals the tv_fb_inputMail hint instead.
        submit(feedback, "");
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.tv_fb_inputMail).getVisibility());
        submit(feedback, "me@example.com");
        AlertDialog done = shownDialog();
        // The code is the second line of the message; the servers number codes FB1000, FB1001 and
        // so on, in order of submission.
        String code = message(done).split("\n")[1];
        assertTrue(code.startsWith("FB"));
        // The servers record the posted JSON, in which the mail arrives URL-encoded (@ as %40) and
        // the form as QQ.
        assertTrue(servers.recorded.stream().anyMatch(r -> r.contains("feedback2") && r.contains("me%40example.com") && r.contains("\"form\":\"QQ\"")));
        // The negative button copies the code to the clipboard, finishes the screen and writes the
        // code with a trailing newline to feedbackCode.txt in the app's files.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(code, ((ClipboardManager) feedback.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertTrue(feedback.isFinishing());
        assertEquals(code + "\n", new String(Files.readAllBytes(feedback.getFileStreamPath("feedbackCode.txt").toPath()), StandardCharsets.UTF_8));

        // A fresh Feedback without extras: btn_fb_getSong must fill the song fields from the song
        // that failed before.
        Feedback again = Robolectric.setupActivity(Feedback.class);
        again.findViewById(R.id.btn_fb_getSong).performClick();
        assertEquals("Lost Song", text(again, R.id.et_fb_songName));
        assertEquals("0lostSong0000000000000", text(again, R.id.et_fb_songid));
    }

    @Test
    public void feedbackQueryFindsASubmittedFeedbackByItsCode() {
        // Opened with its extras set by hand, not through an error dialog.
        Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent(Apps.context(), Feedback.class)
                .putExtra("name", "Morning Tide").putExtra("singer", "Ava Lane").putExtra("id", "x").putExtra("form", 0)).setup().get();
        submit(feedback, "me@example.com");
        shownDialog();
        // The search button must open FeedbackQuery with the code from the last submission already
        // in its field.
        feedback.findViewById(R.id.ib_fb_search).performClick();
        FeedbackQuery query = Robolectric.buildActivity(FeedbackQuery.class, shadowOf(feedback).getNextStartedActivity()).setup().get();
        String code = text(query, R.id.fq_et_code);
        assertTrue(code.startsWith("FB"));
        query.findViewById(R.id.fq_btn_query).performClick();
        // The servers answer with the stored type, song and problem, URL-decoded.
        Apps.await(() -> text(query, R.id.fq_tv_result).contains("problem: wrong lines"));
        assertTrue(text(query, R.id.fq_tv_result).contains("song: Morning Tide"));

        ((EditText) query.findViewById(R.id.fq_et_code)).setText("FB9999");
        query.findViewById(R.id.fq_btn_query).performClick();
        // An unknown code gets the servers' plain text answer, shown as it is.
        Apps.await(() -> text(query, R.id.fq_tv_result).equals("No feedback under code FB9999"));
        ((EditText) query.findViewById(R.id.fq_et_code)).setText(" ");
        query.findViewById(R.id.fq_btn_query).performClick();
        // The toast is read without waiting, so the fq_empty check on a blank code must happen
        // before any request is made.
        assertEquals(query.getString(R.string.fq_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingInCatchesTheCodeStoresTheRefreshTokenAndRestartsTheApp() throws Exception {
        WebForLogin login = Robolectric.setupActivity(WebForLogin.class);
        WebView page = login.findViewById(R.id.wv_login);
        String authorize = shadowOf(page).getLastLoadedUrl();
        // The authorize URL must carry the client id from the app's resources.
        assertTrue(authorize.startsWith("https://accounts.spotify.com/zh-CN/authorize?client_id=" + login.getString(R.string.clientID)));
        // The browser's part: the sign-in page sends it on to the redirect address.
        String redirect = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(authorize).build()).execute().header("Location");
        // Calls what the WebView would call on reaching the redirect address; the app must take
        // the code from it and exchange it for tokens.
        shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
        Apps.await(() -> "Login successful".equals(ShadowToast.getTextOfLatestToast()));
        // The servers issue refresh-<code>, and codes begin with code-, hence the refresh-code-
        // prefix. After saving, the screen finishes and starts AppleStyle.
        assertTrue(login.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("refreshToken", "").startsWith("refresh-code-"));
        assertTrue(login.isFinishing());
        assertEquals(AppleStyle.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The same code again: the exchange refuses it, and nothing is saved or restarted.
        WebForLogin again = Robolectric.setupActivity(WebForLogin.class);
        WebView page2 = again.findViewById(R.id.wv_login);
        String stored = again.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("refreshToken", "");
        // The servers drop a code once it is exchanged, so the second exchange gets 400
        // invalid_grant. The app must toast, keep the stored token, close its dialog and start
        // nothing.
        shadowOf(page2).getWebViewClient().onPageStarted(page2, redirect, null);
        Apps.await(() -> "Tokens are empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(stored, again.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("refreshToken", ""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static List<String> logged(String tag) {
        // The messages logged under the tag, in order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theApiTestButtonsLogNetEaseAndQQAnswers() throws Exception {
        ApiTestActivity test = Robolectric.setupActivity(ApiTestActivity.class);
        // Six buttons, a NetEase and a QQ button for each of search, lyric and get, so each of the
        // three tags should collect two messages.
        for (int id : new int[]{R.id.test_btn_search, R.id.test_btn_lyric, R.id.test_btn_get,
                R.id.test_btn_qsearch, R.id.test_btn_qlyric, R.id.test_btn_qget}) {
            test.findViewById(id).performClick();
        }
        Apps.await(() -> logged("search").size() == 2 && logged("lyric").size() == 2 && logged("get").size() == 2);
        assertTrue(logged("search").stream().anyMatch(answer -> answer.contains("1316479227")));
        assertTrue(logged("search").stream().anyMatch(answer -> answer.contains("002wpF9B375IJs")));
        assertTrue(logged("lyric").stream().anyMatch(answer -> answer.contains("朝の光が海を照らす")));
        // One lyric message must be raw JSON with a lyric key; another must hold the lyric text
        // itself.
        assertTrue(logged("lyric").stream().anyMatch(answer -> answer.startsWith("{") && answer.contains("\"lyric\"")));
        // Both get messages must hold the first timed line, whichever service gave it.
        assertTrue(logged("get").stream().allMatch(lyric -> lyric.contains("[00:03.00]朝の光が海を照らす")));

        // An exception on a background thread does not fail a test by itself. The default handler
        // is therefore swapped for one that collects crashes, and it is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // With the servers unreachable, each get button must either log or crash. Waiting for logs
        // plus crashes to reach 4 (the 2 earlier logs plus 2 new) covers both outcomes, and the
        // empty crash list then requires both buttons to have logged.
        try (AutoCloseable down = Apps.unreachable()) {
            test.findViewById(R.id.test_btn_get).performClick();
            test.findViewById(R.id.test_btn_qget).performClick();
            Apps.await(() -> logged("get").size() + crashes.size() == 4);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }
}
