/*
 * Hosts the full-screen lyric player. It shows the playing song's title, artist, cover and blurred
 * backdrop, fetches lyrics for the song and lays them out as one view per timed line, and forwards
 * play, skip and seek requests to the active media session. changeSong and changeTime reset
 * startTime, so wall-clock time minus startTime gives the playback position. A LrcTimerTask
 * started in onCreate reads that position every 200 ms, together with the parallel line lists
 * (lrcTime, lrcTextId, transLrcTextId, roundId), to highlight, blur and scroll the current line. A
 * slide-up settings panel offers the floating lyric window, a backdrop toggle, and saving,
 * importing and marking lyrics.
 */
package com.galderio.lyricify;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galderio.lyricify.layout.FastBlur;
import com.galderio.lyricify.more.DesktopLyric;
import com.galderio.lyricify.more.FileManager;
import com.galderio.lyricify.more.LyricWriter;
import com.galderio.lyricify.more.MediaControllerService;
import com.galderio.lyricify.more.MediaUtils;
import com.galderio.lyricify.more.StringGetter;
import com.galderio.lyricify.more.getLyric;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AppleStyle extends AppCompatActivity {
    /**
     * Set by every constructor call, so getAppleStyle returns the most recently created instance;
     * nothing in this class clears it, onDestroy included.
     */
    private static AppleStyle appleStyle;
    private SharedPreferences sp;
    /**
     * Request code for the lyric file picker; onActivityResult copies the picked file only for
     * this code.
     */
    private static final int SELECT_FILE_TAG = 1001;

    public AppleStyle(){
        appleStyle = this;
    }
    /**
     * Requested before the file picker opens when write access has not been granted yet.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Blur radii: 20 for lines away from the current one, 5 for the line right after it and 10 for
     * the line after that, so blur grows with distance ahead. They apply only on API 31+ and when
     * textBlur is on.
     */
    int textBlurLevel = 20;
    int textBlurLevelLow = 10;
    int textBlurLevelLow2 = 5;
    /**
     * Read from the "textBlur" preference in onCreate; when false, no RenderEffect is set on any
     * lyric view.
     */
    public boolean textBlur = false;
    /**
     * Stays 0 when the system dimension is not found, which leaves the song header 20 px from the
     * top.
     */
    private int statusBarHeight = 0;
    /**
     * Song and singer of the last changeSong that started a new track; a pending lyric search
     * result is dropped when they no longer match the search's own song.
     */
    private String nowSong = "";
    private String nowSinger = "";
    /**
     * Parallel per-line lists filled by changeSong: entry i of lrcTime, lrcTextId and roundId all
     * describe the same timed lyric line, and transLrcTextId is either empty or the same length.
     * roundId holds null for a line with text and a RoundGroup for an empty line.
     */
    List<Integer> lrcTextId = new ArrayList<>();
    List<Integer> transLrcTextId = new ArrayList<>();
    List<RoundGroup> roundId = new ArrayList<>();
    private List<Integer> romajiLrcTextId = new ArrayList<>();
    List<Long> lrcTime = new ArrayList<>();
    /**
     * Lyrics of the current song as returned by the search, or null when the search found none;
     * the save button reads it.
     */
    private getLyric.Lrc nowLrc;
    /**
     * Non-null while the floating lyric window exists; the toggle button creates and destroys it.
     */
    public DesktopLyric desktopLyric;
    /**
     * Counters of finished pulse animations for dots 1 to 3; the pulse listeners choose the next
     * shrink or grow step by their parity.
     */
    int Atimes1 = 0;
    int Atimes2 = 0;
    int Atimes3 = 0;
    /**
     * True while runRoundAnimation is fading the dots in; the pulse listeners stop re-arming once
     * it turns false.
     */
    boolean animing = false;
    /**
     * Fires LrcTimerTask every 200 ms from onCreate until onDestroy cancels it.
     */
    private Timer proNowTime;
    private TimerTask proNowTimeTask;

    /**
     * Wall-clock millisecond at which playback position 0 lies, so position =
     * System.currentTimeMillis() - startTime. changeSong resets it to now for a new track, and
     * changeTime realigns it to the reported position.
     */
    long startTime = 0;
    /**
     * Track length in ms, or -1 when unknown, in which case the remaining-time label shows
     * "--:--".
     */
    long nowDuration = -1;
    /**
     * Time of the last touch on the lyric scroller; auto-scroll waits until 3000 ms have passed
     * since then.
     */
    long touchTime;

    /**
     * Set once the timer has started hiding the controls, so the fade-out is not restarted on
     * every tick; a touch that shows the controls again clears it.
     */
    boolean ctrlSeted = false;
    private long ctrlTimep = 0;

    /**
     * True while the user drags the seek bar, so the timer stops overwriting its progress.
     */
    boolean changingTime = false;
    /**
     * Last playing state passed to changeTime; the timer advances the lyrics only while it is
     * true.
     */
    boolean playing = false;

    /**
     * Index into the line lists of the current line, set by the timer to -1 before the first
     * line's time; it starts at 0.
     */
    int nowI = 0;
    /**
     * Persisted under "ap_bgVisibility"; false hides the blurred cover backdrop.
     */
    private boolean bgVisibility = true;
    /**
     * Row of three dot images placed in front of an empty lyric line, which LrcTimerTask animates
     * during a long gap.
     */
    static class RoundGroup {
        LinearLayout ll;
        ImageView iv1;
        ImageView iv2;
        ImageView iv3;

        private RoundGroup() {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_style);
        try {
            // Wrapped because getSupportActionBar returns null when the theme has no action bar.
            getSupportActionBar().hide();
        } catch (Exception e) {e.printStackTrace();}
        // Reads the platform's status bar height, so the song header can sit below the bar while
        // the window draws behind it.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        // Keeps the screen on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sp = getSharedPreferences("config", MODE_PRIVATE);

        // Only in the build channel named here, and only until the user has accepted the agreement
        // version stored under "agreement", a non-cancelable dialog asks for consent. Agreeing
        // stores the current version; declining ends the whole process.
        if (Objects.equals(getString(R.string._channel), "huawei") && !Objects.equals(sp.getString("agreement", ""), getString(R.string._agreementVer))) {
            new AlertDialog.Builder(this).setTitle("HELLO!").setMessage(getResources().getText(R.string.agreement_body)).setPositiveButton(getResources().getText(R.string.agreement_agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putString("agreement", getString(R.string._agreementVer)).apply();
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getText(R.string.agreement_disagree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            }).setNeutralButton(getResources().getText(R.string.agreement_viewAgreement), (dialog, which) -> {
                // Opens the agreement page in WebActivity. As with any AlertDialog button, the
                // dialog closes, and it comes back on the next onCreate until the user accepts.
                Intent viewIntent = new Intent(this, WebActivity.class);
                viewIntent.putExtra("url", "http://203.0.113.10:7777/agreement");
                startActivity(viewIntent);
            }).setCancelable(false).show();
        }

        // Without notification access the user is sent to the system setting, and onRestart starts
        // the service once access is on.
        if (!MediaUtils.isNotificationListenerEnabled(this)) {
            Toast.makeText(this, "请打开 Lyricist 获取通知的权限", Toast.LENGTH_LONG).show();
            MediaUtils.openNotificationListenSettings(this);
        } else {
            mStartService();
        }

        // Moves the song header below the status bar, plus 20 px.
        RelativeLayout.LayoutParams rlsi = (RelativeLayout.LayoutParams) findViewById(R.id.ap_rl_songInf).getLayoutParams();
        rlsi.topMargin = statusBarHeight + 20;

        findViewById(R.id.ap_rl_songInf).setLayoutParams(rlsi);

        // Lets content draw behind a transparent status bar and behind the navigation bar, with a
        // stable full-screen layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        textBlur = sp.getBoolean("textBlur",false);
        bgVisibility = sp.getBoolean("ap_bgVisibility",true);
        if (!bgVisibility) {
            findViewById(R.id.ap_iv_bg).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ap_btn_background)).setText(R.string.ap_open_bg_picture);
        }
        // First tick after 200 ms, then one every 200 ms; Timer(true) runs its thread as a daemon.
        proNowTimeTask = new LrcTimerTask(this);
        proNowTime = new Timer(true);
        proNowTime.schedule(proNowTimeTask, 200, 200);

        // Any touch on the lyrics records touchTime, which pauses auto-scroll for 3 s. If the
        // controls are hidden, they are shown with a fade-in and ctrlSeted is cleared so the timer
        // may hide them again.
        findViewById(R.id.ap_sv_lrc).setOnTouchListener((View v, MotionEvent event) -> {
            touchTime = System.currentTimeMillis();
            if (findViewById(R.id.ap_bv_ctrl).getVisibility() != View.VISIBLE) {
                ctrlSeted = false;
                findViewById(R.id.ap_bv_ctrl).setVisibility(View.VISIBLE);
                findViewById(R.id.ap_rv_ctrl).setVisibility(View.VISIBLE);

                Animation aIn = AnimationUtils.loadAnimation(this, R.anim.control_blur_on);
                findViewById(R.id.ap_bv_ctrl).startAnimation(aIn);
                findViewById(R.id.ap_rv_ctrl).startAnimation(aIn);

            }
            // While blur is on, every line is unblurred so the user can read while scrolling; the
            // timer blurs lines again as the lyrics move on and when it hides the controls.
            if (textBlur) {
                for (int i = 0; i < lrcTextId.size(); i++) {
                    try {
                        TextView tt = ((TextView) findViewById(lrcTextId.get(i)));
                        if (tt != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && textBlur) tt.setRenderEffect(null);
                        }
                        if (transLrcTextId.size() > i) {
                            tt = ((TextView) findViewById(transLrcTextId.get(i)));
                            if (tt != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && textBlur) tt.setRenderEffect(null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returning false leaves the event to the scroll view, so scrolling still works.
            return false;
        });
        // Sends a play/pause key down and up to the active session. If either send is refused, it
        // falls back to pause or play, chosen by the last known playing state.
        findViewById(R.id.ap_btn_play).setOnClickListener((View v) -> {
            MediaController ac = MediaControllerService.getMediaControllerService().getActiveMediaController();

            if (ac != null) {
                KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                KeyEvent ku = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                boolean kdSent = ac.dispatchMediaButtonEvent(kd);
                boolean kuSent = ac.dispatchMediaButtonEvent(ku);
                boolean kss = kdSent && kuSent;
                Log.e("isSuccess",String.valueOf(kss));
                if (!kss) {
                    MediaController.TransportControls tc = ac.getTransportControls();
                    if (tc != null) {
                        if (playing) {
                            tc.pause();
                        } else {
                            tc.play();
                        }
                    }
                }
            } else {
                // With no active session, the key is injected through Instrumentation on a new
                // thread, because its synchronous send must not run on the main thread.
                new Thread(() -> {
                    new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }).start();
            }
        });
        // Same dispatch-then-fallback scheme as the play button, with skipToNext as the fallback.
        findViewById(R.id.ap_btn_next).setOnClickListener((View v) -> {
            MediaController ac = MediaControllerService.getMediaControllerService().getActiveMediaController();

            if (ac != null) {
                KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                KeyEvent ku = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                boolean kdSent = ac.dispatchMediaButtonEvent(kd);
                boolean kuSent = ac.dispatchMediaButtonEvent(ku);
                boolean kss = kdSent && kuSent;
                if (!kss) {
                    MediaController.TransportControls tc = ac.getTransportControls();
                    if (tc != null) {
                        tc.skipToNext();
                    }
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                }).start();
            }
        });
        // Same dispatch-then-fallback scheme as the play button, with skipToPrevious as the
        // fallback.
        findViewById(R.id.ap_btn_previous).setOnClickListener((View v) -> {
            MediaController ac = MediaControllerService.getMediaControllerService().getActiveMediaController();

            if (ac != null) {
                KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                KeyEvent ku = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                boolean kdSent = ac.dispatchMediaButtonEvent(kd);
                boolean kuSent = ac.dispatchMediaButtonEvent(ku);
                boolean kss = kdSent && kuSent;
                if (!kss) {
                    MediaController.TransportControls tc = ac.getTransportControls();
                    if (tc != null) {
                        tc.skipToPrevious();
                    }
                }
            } else {
                new Thread(() -> {
                    new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }).start();
            }
        });
        ((SeekBar)findViewById(R.id.ap_pb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                changingTime = true;
            }

            // Seeks to the bar's progress, which is in ms because its max is the track duration in
            // ms. changingTime is cleared even when there is no active session.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaController ac = MediaControllerService.getMediaControllerService().getActiveMediaController();
                if (ac != null) {
                    MediaController.TransportControls tc = ac.getTransportControls();
                    if (tc != null) {
                        tc.seekTo(seekBar.getProgress());
                    }
                }
                changingTime = false;
            }
        });
        // Shows the settings panel with a slide-up animation.
        findViewById(R.id.ap_more).setOnClickListener((View v) -> {
            LinearLayout llse = findViewById(R.id.ap_ll_setting);
            llse.setVisibility(View.VISIBLE);
            Animation animat = AnimationUtils.loadAnimation(this, R.anim.setting_up);
            llse.startAnimation(animat);
        });
        // Tells the desktop lyric settings screen whether a floating window exists now, then hides
        // the panel at once without animation.
        findViewById(R.id.ap_btn_desktopSetting).setOnClickListener((View v) -> {
            Intent intent_si = new Intent(this, desktopLrcSetting.class);
            if (desktopLyric != null) {
                intent_si.putExtra("haveDesktop",true);
            }
            startActivity(intent_si);
            findViewById(R.id.ap_ll_setting).setVisibility(View.GONE);
        });
        // Flips the backdrop, saves the choice and slides the panel down. The panel is set GONE
        // only when the animation ends, so the slide stays visible.
        findViewById(R.id.ap_btn_background).setOnClickListener((View v) -> {
            if (bgVisibility) {
                findViewById(R.id.ap_iv_bg).setVisibility(View.GONE);
                bgVisibility = false;
                ((Button)findViewById(R.id.ap_btn_background)).setText(R.string.ap_open_bg_picture);
            } else {
                findViewById(R.id.ap_iv_bg).setVisibility(View.VISIBLE);
                bgVisibility = true;
                ((Button)findViewById(R.id.ap_btn_background)).setText(R.string.ap_close_bg_picture);
            }
            sp.edit().putBoolean("ap_bgVisibility",bgVisibility).apply();
            LinearLayout llse = findViewById(R.id.ap_ll_setting);
            Animation animaDown = AnimationUtils.loadAnimation(this, R.anim.setting_down);
            animaDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    llse.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            llse.startAnimation(animaDown);
        });
        findViewById(R.id.ap_btn_setting).setOnClickListener((View v) -> {
            startActivity(new Intent(this,Setting.class));
            findViewById(R.id.ap_ll_setting).setVisibility(View.GONE);
        });
        // Tapping the panel's background closes it with the same slide-down.
        findViewById(R.id.ap_ll_setting).setOnClickListener((View v) -> {
            LinearLayout llse = findViewById(R.id.ap_ll_setting);
            Animation animaDown = AnimationUtils.loadAnimation(this, R.anim.setting_down);
            animaDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    llse.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            llse.startAnimation(animaDown);
        });
        // Toggles the floating lyric window; without overlay permission, the user is sent to the
        // system page that grants it.
        findViewById(R.id.ap_btn_desklrc).setOnClickListener((View v) -> {
            if (desktopLyric == null) {
                desktopLyric = new DesktopLyric();
                if (desktopLyric.checkUtils(this)) {
                    desktopLyric.start(this);
                } else {
                    Toast.makeText(this,"请打开悬浮窗权限",Toast.LENGTH_SHORT).show();
                    Intent intent_f = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent_f, 0);
                }
            } else {
                desktopLyric.destroy();
                desktopLyric = null;
            }
        });

        // Lets the user submit a lyric link or id for the current song; the key is built from song
        // and singer when the button is pressed.
        findViewById(R.id.ap_btn_mark).setOnClickListener((View v) -> {
            String tkeyName = getLyric.getKeyName(nowSong,nowSinger);
            View vo = LayoutInflater.from(this).inflate(R.layout.layout_input,null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            EditText etm = vo.findViewById(R.id.et_dialog_input);

            builder.setTitle(getResources().getString(R.string.markingLyric)).setView(vo).setPositiveButton(getResources().getString(R.string.submit), (DialogInterface dialog, int which) -> {
                if (!etm.getText().toString().equals("")) {
                    if (etm.getText().toString().contains(" @QQ音乐")) {
                        etm.setText("https://" + getStringMid(etm.getText().toString(),"https://"," @QQ音乐"));
                    }
                    if (etm.getText().toString().contains("\u00a0(来自@网易云音乐)")) {
                        etm.setText(getStringMid(etm.getText().toString(),":\u00a0","\u00a0(来自@网易云音乐)"));
                    }
                    sendLrcId(tkeyName,etm.getText().toString());
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), (DialogInterface dialog, int which) -> {
                dialog.dismiss();
            }).show();
            // The panel slides down as soon as the dialog opens, without waiting for an answer.
            LinearLayout llse = findViewById(R.id.ap_ll_setting);
            Animation animaDown = AnimationUtils.loadAnimation(this, R.anim.setting_down);
            animaDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    llse.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            llse.startAnimation(animaDown);
        });
        // Asks before writing the current lyrics and lists the target paths; an empty part gives a
        // blank line in the message and is not written. On OK, main.lrc and, when a translation
        // exists, trans.lrc go into the song's folder.
        findViewById(R.id.ap_btn_saveLyric).setOnClickListener((View v) -> {
            if (nowLrc != null) {
                String fileA = "";
                String fileB = "";
                if (nowLrc.lrc != null && !nowLrc.lrc.isEmpty()) fileA = getLyric.GetFileName(nowSong,nowSinger) + "/main.lrc";
                if (nowLrc.trans != null && !nowLrc.trans.isEmpty()) fileB = getLyric.GetFileName(nowSong,nowSinger) + "/trans.lrc";

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.save_lrc_text))
                        .setMessage(fileA + "\n" + fileB)
                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                            LyricWriter lw = new LyricWriter();
                            if (nowLrc.lrc != null && !nowLrc.lrc.isEmpty()) lw.writeLrc(getLyric.GetFileName(nowSong,nowSinger),"main.lrc",nowLrc.lrc, this);
                            if (nowLrc.trans != null && !nowLrc.trans.isEmpty()) lw.writeLrc(getLyric.GetFileName(nowSong,nowSinger),"trans.lrc",nowLrc.trans, this);
                            dialog.dismiss();
                            LinearLayout llse = findViewById(R.id.ap_ll_setting);
                            Animation animaDown = AnimationUtils.loadAnimation(this, R.anim.setting_down);
                            animaDown.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    llse.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            llse.startAnimation(animaDown);
                            Toast.makeText(this,"Success",Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel),(dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } else {
                Toast.makeText(this, getString(R.string.no_song_playing),Toast.LENGTH_SHORT).show();
            }
        });

        // Requests storage permission on API levels above 21 when write access is missing, but
        // opens the picker right away without waiting for the answer; any file type may be picked.
        findViewById(R.id.ap_btn_importLyric).setOnClickListener((View v) -> {
            if (Build.VERSION.SDK_INT>21&& ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                //申请写的权限
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,1002);

            }
            Intent intent_f = new Intent(Intent.ACTION_GET_CONTENT);
            intent_f.setType("*/*");//无类型限制	//设置类型，可以选择所有类型。
            intent_f.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent_f, SELECT_FILE_TAG);
        });
    }

    /**
     * Only the file picker result is handled: the chosen file is copied to main.lrc in the current
     * song's folder under the app's "Lyric" files directory, and the copy result is logged. The
     * song is whichever is current when the result arrives, not when the picker opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker gives a null intent, so nothing is copied.
        if (intent != null){
            switch (requestCode) {
                case SELECT_FILE_TAG://文件选择回调
                    Uri uri = intent.getData();
                    if (uri != null){
                        File tfile = new File(getExternalFilesDir("Lyric"),getLyric.GetFileName(nowSong,nowSinger));
                        Log.w("copy",String.valueOf(FileManager.CopyFile(uri,new File(tfile,"main.lrc"),this)));
                    }

                    break;
            }
        }
    }

    /**
     * Runs when the user comes back, for example from the notification-access setting, so the
     * service starts once access is granted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (MediaUtils.isNotificationListenerEnabled(this)) {

            mStartService();
        }
    }


    /**
     * In the named channel, or when "appleDefault" is set, Back opens the home screen instead of
     * finishing. This activity, its timer and any floating lyric window therefore stay alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Objects.equals(getString(R.string._channel), "huawei") || sp.getBoolean("appleDefault",false)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:  //返回键
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Removes the desktop lyric window and stops the timer before the activity is torn down.
        if (desktopLyric != null) desktopLyric.destroy();
        proNowTime.cancel();
        super.onDestroy();
    }

    /**
     * From API 26 the service is started as a foreground service, which must then call
     * startForeground within the platform's time limit.
     */
    public void mStartService() {
        Log.i("AppleStyle", "MyApplication startService");
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(new Intent(this, MediaControllerService.class));
        } else {
            startService(new Intent(this, MediaControllerService.class));
        }
    }

    /**
     * Updates header, cover and blurred backdrop on every call, and the duration only when nowD is
     * not -1. Lyrics are reloaded only when song or singer changed, so a repeat call for the same
     * track refreshes visuals and leaves startTime untouched.
     */
    public void changeSong(String song, String singer, String albumArtist, String album, Bitmap bitmap, long nowD) {
        ((TextView)findViewById(R.id.ap_tv_songName)).setText(song);
        ((TextView)findViewById(R.id.ap_tv_singerName)).setText(singer);
        ((ImageView)findViewById(R.id.ap_iv_img)).setImageBitmap(bitmap);
        // Radius 20 for the backdrop; the unblurred bitmap is what the floating window receives.
        Bitmap blurBitMap = FastBlur.doBlur(bitmap,20,false);

        ((ImageView)findViewById(R.id.ap_iv_bg)).setImageBitmap(blurBitMap);

        // -1 means no duration is known. The seek bar max is the duration in ms, cast to int.
        if (nowD != -1) {
            nowDuration  = nowD;
            ((ProgressBar)findViewById(R.id.ap_pb)).setMax((int) nowD);
        }
        if (desktopLyric != null) {
            desktopLyric.setBackground(bitmap);
        }

        if (!Objects.equals(song, nowSong) || !Objects.equals(singer, nowSinger)) {
            // A new track counts from position 0 until changeTime reports a real position.
            startTime = System.currentTimeMillis();
            nowSong = song;
            nowSinger = singer;
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            // Source code passed to the search: "n" for the "ny" setting, "a" for "auto", and "q"
            // for anything else, including the default "qq".
            String lrcSource = "q";
            if (Objects.equals(sp.getString("lrcS", "qq"), "ny")) {
                lrcSource = "n";
            } else if (Objects.equals(sp.getString("lrcS", "qq"), "auto")) {
                lrcSource = "a";
            }
            String finalLrcSource = lrcSource;
            // The lyric search runs off the UI thread. nowLrc is assigned and the views are built
            // back on the UI thread, unless another song has started since.
            new Thread(() -> {
                getLyric.Lrc lrc = getLyric.searchLrc(song, singer, finalLrcSource,false);
                runOnUiThread(() -> {
                    if (!Objects.equals(song, nowSong) || !Objects.equals(singer, nowSinger)) return;
                    // Assigned before the null check, so a failed search leaves nowLrc null and
                    // the save button reports that no song is playing.
                    nowLrc = lrc;

                    // Old views and all parallel lists are cleared together, so the indexes match
                    // the new lines.
                    LinearLayout listv = findViewById(R.id.ap_ll_lrc);
                    listv.removeAllViews();
                    lrcTextId.clear();
                    lrcTime.clear();
                    transLrcTextId.clear();
                    romajiLrcTextId.clear();
                    roundId.clear();
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/apple_SC_blod.ttf");

                    if (lrc == null) {
                        return;
                    }

                    // Each raw line becomes one candidate entry. The translation is split the same
                    // way and matched by raw line index i, not by the count of valid lines.
                    String[] lrct = lrc.lrc.split("\n");
                    boolean haveTrans = false;
                    String[] tranlrct = new String[0];
                    if (lrc.trans != null && !lrc.trans.equals("")) {
                        try {
                            tranlrct = lrc.trans.split("\n");
                            haveTrans = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (lrc.romaji != null && !lrc.romaji.equals("")) {
                        try {
                            lrc.romaji.split("\n");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Blank spacer with an 80 px top margin above the first line.
                    TextView btv = new TextView(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = 80;
                    btv.setLayoutParams(layoutParams);

                    listv.addView(btv);

                    // Each line has the form "[mm:ss.xx]text". A line whose part before ":" is not
                    // a number is skipped and gets no entry in any list. The fraction is read as
                    // hundredths or milliseconds by its digits, so "[01:23.45]" gives 60000 +
                    // 23000 + 450 = 83450, and "[01:23]" gives 83000.
                    for (int i = 0; i < lrct.length; i++) {
                        String timeStr = getStringMid(lrct[i], "[", "]");
                        String text = getStringRight(lrct[i], "]");
                        int minutes = 0;
                        boolean flagValidate = false;
                        try {
                            minutes = Integer.parseInt(getStringLeft(timeStr, ":"));
                            flagValidate = true;
                        } catch (Exception e) {
                        }
                        if (flagValidate) {
                            int seconds = 0;
                            int ms = 0;

                            try {
                                seconds = Integer.parseInt(StringGetter.GetStringMid(timeStr, ":", "."));
                                ms = StringGetter.GetMs(StringGetter.GetStringRight(timeStr, "."));
                            } catch (Exception e) {
                                // Fallback for times written as "mm:ss:xx" or "mm:ss".
                                seconds = Integer.parseInt(StringGetter.GetStringMid(timeStr + ":", ":", ":"));
                                ms = timeStr.indexOf(":") == timeStr.lastIndexOf(":") ? 0 : StringGetter.GetMs(StringGetter.GetStringRight(timeStr, ":"));
                            }
                            long time = minutes * 60 * 1000L + seconds * 1000L + ms;
                            lrcTime.add(time);

                            TextView tv = new TextView(this);
                            tv.setText(text);
                            tv.setGravity(Gravity.LEFT);

                            LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            boolean haveLrc = false;

                            // Lines with text get size 30 and a right margin of 1/26 of the list
                            // width (40 px at a width of 1040), and roundId gets null for them.
                            if (!text.equals("")) {
                                tvLayoutParams.topMargin = 85;
                                tvLayoutParams.rightMargin = (int) (listv.getWidth() * 0.0384615384615385);
                                tv.setTextSize(30);

                                haveLrc = true;
                                roundId.add(null);
                            } else {
                                // An empty line keeps a zero-size TextView so the indexes still
                                // line up, and gets a hidden row of three dots just before it,
                                // stored in roundId. The row is 43 px high with a -50 px bottom
                                // margin, so it overlaps the empty view below it.
                                tvLayoutParams.topMargin = 0;
                                tv.setTextSize(0);

                                RoundGroup rg = new RoundGroup();

                                LinearLayout.LayoutParams roundLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 43);
                                roundLayoutParams.topMargin = 40;
                                roundLayoutParams.bottomMargin = -50;

                                LinearLayout.LayoutParams roundImageParams = new LinearLayout.LayoutParams(30, 30);
                                roundImageParams.rightMargin = 15;
                                roundImageParams.topMargin = 4;
                                LinearLayout.LayoutParams roundImageParams2 = new LinearLayout.LayoutParams(30, 30);
                                roundImageParams2.rightMargin = 15;
                                roundImageParams2.topMargin = 4;
                                // The first dot gets an extra 20 px left margin.
                                roundImageParams2.leftMargin = 20;


                                LinearLayout rvl = new LinearLayout(this);
                                rvl.setLayoutParams(roundLayoutParams);
                                rvl.setOrientation(LinearLayout.HORIZONTAL);
                                rg.ll = rvl;

                                ImageView roundImage = new ImageView(this);
                                roundImage.setImageResource(R.drawable.round);
                                roundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                roundImage.setLayoutParams(roundImageParams2);
                                // The dots start dim at alpha 0.3; runRoundAnimation raises them
                                // from 0.4 up to 1.
                                roundImage.setAlpha(0.3f);
                                rvl.addView(roundImage);
                                rg.iv1 = roundImage;

                                ImageView roundImage2 = new ImageView(this);
                                roundImage2.setImageResource(R.drawable.round);
                                roundImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                roundImage2.setLayoutParams(roundImageParams);
                                roundImage2.setAlpha(0.3f);
                                rvl.addView(roundImage2);
                                rg.iv2 = roundImage2;

                                ImageView roundImage3 = new ImageView(this);
                                roundImage3.setImageResource(R.drawable.round);
                                roundImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                roundImage3.setLayoutParams(roundImageParams);
                                roundImage3.setAlpha(0.3f);
                                rvl.addView(roundImage3);
                                rg.iv3 = roundImage3;

                                // Hidden until LrcTimerTask reaches this line with a gap of at
                                // least 5 s to the next one.
                                rvl.setVisibility(View.INVISIBLE);

                                listv.addView(rvl);
                                roundId.add(rg);
                            }


                            tv.setLayoutParams(tvLayoutParams);

                            // A generated id lets the timer find the view again through
                            // findViewById.
                            tv.setId(View.generateViewId());

                            // Alpha 100 marks a dim line; the timer and changeTime treat a default
                            // color of opaque white as the highlighted state.
                            tv.setTextColor(Color.argb(100, 255, 255, 255));
                            tv.setTypeface(typeface);
                            // On API 31+ with blur on, every line starts at the full radius.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && textBlur) tv.setRenderEffect(RenderEffect.createBlurEffect(textBlurLevel,textBlurLevel, Shader.TileMode.CLAMP));
                            // Tapping a line seeks to its time and plays. touchTime is backdated
                            // by 4000 ms, so the 3000 ms auto-scroll pause is already over and the
                            // list follows at once.
                            tv.setOnClickListener((View v) -> {
                                touchTime = System.currentTimeMillis() - 4000;
                                MediaController tmc = MediaControllerService.getMediaControllerService().getActiveMediaController();
                                if (tmc != null) {
                                    MediaController.TransportControls tam = tmc.getTransportControls();
                                    if (tam != null) {
                                        tam.seekTo(time);
                                        tam.play();
                                    }
                                }
                            });
                            lrcTextId.add(tv.getId());
                            listv.addView(tv);

                            // Translation line i pairs with raw lyric line i; past the end of the
                            // translation the text is "//". A "//" text, like an empty main line,
                            // gives a zero-size view, which keeps transLrcTextId the same length
                            // as lrcTextId.
                            if (haveTrans) {
                                String transText = "//";
                                if (i < tranlrct.length) transText = tranlrct[i];
                                TextView tvt = new TextView(this);
                                tvt.setText(transText);
                                tvt.setGravity(Gravity.LEFT);

                                LinearLayout.LayoutParams tvLayoutParamsT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                if (!haveLrc || transText.equals("//")) {
                                    tvLayoutParamsT.topMargin = 0;
                                    tvt.setTextSize(0);
                                } else {
                                    tvLayoutParamsT.topMargin = 5;
                                    tvLayoutParamsT.rightMargin = (int) (listv.getWidth() * 0.0384615384615385);
                                    tvt.setTextSize(20);
                                }

                                tvt.setLayoutParams(tvLayoutParamsT);

                                tvt.setId(View.generateViewId());

                                tvt.setTextColor(Color.argb(100, 255, 255, 255));
                                tvt.setTypeface(typeface);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && textBlur) tvt.setRenderEffect(RenderEffect.createBlurEffect(textBlurLevel,textBlurLevel, Shader.TileMode.CLAMP));
                                tvt.setOnClickListener((View v) -> {
                                    touchTime = System.currentTimeMillis() - 4000;
                                    MediaController tmc = MediaControllerService.getMediaControllerService().getActiveMediaController();
                                    if (tmc != null) {
                                        MediaController.TransportControls tam = tmc.getTransportControls();
                                        if (tam != null) {
                                            tam.seekTo(time);
                                            tam.play();
                                        }
                                    }
                                });
                                transLrcTextId.add(tvt.getId());
                                listv.addView(tvt);
                            }
                        }
                    }

                    // Footer naming the lyric source.
                    TextView ctv = new TextView(this);
                    ctv.setText(getResources().getText(R.string.lyrics_source) + lrc.source);
                    LinearLayout.LayoutParams clayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    clayoutParams.topMargin = 85;
                    clayoutParams.rightMargin = (int) (listv.getWidth() * 0.0384615384615385);

                    ctv.setTextSize(20);
                    ctv.setTextColor(Color.argb(100, 255, 255, 255));
                    ctv.setTypeface(typeface);
                    ctv.setLayoutParams(clayoutParams);
                    listv.addView(ctv);

                    // Bottom spacer of 9/10 of the scroll view height, so the last lines can still
                    // scroll up to the reading position. Integer division makes a 1005 px view
                    // give 100 * 9 = 900 px.
                    TextView tvb = new TextView(this);
                    LinearLayout.LayoutParams blayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    blayoutParams.topMargin = findViewById(R.id.ap_sv_lrc).getHeight() / 10 * 9;

                    tvb.setLayoutParams(blayoutParams);

                    listv.addView(tvb);
                });
            }).start();
        }
    }

    /**
     * time is the position reported at elapsedRealtime ela, so the time passed since then is added
     * before startTime is realigned. For example, position 30000 at ela 1000000 read at 1000500
     * gives 30500, and startTime becomes now - 30500.
     */
    public void changeTime(long time, boolean playing, long ela) {
        long now = SystemClock.elapsedRealtime();
        time += (now - ela);
        startTime = System.currentTimeMillis() - time;
        this.playing = playing;
        if (playing) {
            ((ImageButton)findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_pause);
        } else {
            ((ImageButton)findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_play);
        }
        // On pause, highlighted lines are dimmed and shrunk. With a translation, all of them are,
        // the current line included; without one, the current line keeps its highlight.
        if (!playing) {
            Animation aniScale = AnimationUtils.loadAnimation(this, R.anim.text_scale_narrow);
            aniScale.setFillAfter(true);
            if (transLrcTextId.size() != 0) {
                Animation aniScaleT = AnimationUtils.loadAnimation(this, R.anim.text_trans_scale_narrow);
                aniScaleT.setFillAfter(true);
                for (int i = 0; i < lrcTextId.size(); i++) {
                    try {
                        TextView tv = findViewById(lrcTextId.get(i));
                        if (tv.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255)) {
                            tv.setTextColor(Color.argb(100, 255, 255, 255));
                            tv.startAnimation(aniScale);
                        }
                        if (transLrcTextId.size() > i) {
                            TextView tvt = findViewById(transLrcTextId.get(i));
                            if (tvt.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255)) {
                                tvt.setTextColor(Color.argb(100, 255, 255, 255));
                                tvt.startAnimation(aniScaleT);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                for (int i = 0; i < lrcTextId.size(); i++) {
                    try {
                        TextView tv = findViewById(lrcTextId.get(i));
                        if (tv.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255) && i != nowI) {
                            tv.setTextColor(Color.argb(100, 255, 255, 255));
                            tv.startAnimation(aniScale);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // On play, the current line and its translation are highlighted again. Index 0 is
            // skipped, because the guard needs nowI > 0.
            TextView stv = null;
            TextView ttv = null;
            if (nowI > 0 && nowI < lrcTime.size()) {
                stv = findViewById(lrcTextId.get(nowI));
            }
            if (nowI > 0 && nowI < transLrcTextId.size()) {
                ttv = findViewById(transLrcTextId.get(nowI));
            }
            Animation aniScale = AnimationUtils.loadAnimation(this, R.anim.text_scale);
            aniScale.setFillAfter(true);
            if (stv != null) {
                stv.setTextColor(Color.argb(255, 255, 255, 255));
                stv.startAnimation(aniScale);
            }
            if (ttv != null) {
                Animation aniScaleT = AnimationUtils.loadAnimation(this, R.anim.text_trans_scale);
                aniScaleT.setFillAfter(true);
                ttv.setTextColor(Color.argb(255, 255, 255, 255));
                ttv.startAnimation(aniScaleT);
            }
        }
    }

    public static AppleStyle getAppleStyle() {
        return appleStyle;
    }

    /**
     * Runs the request on a new thread behind a non-cancelable progress dialog. Key and lyric go
     * as URL-encoded query parameters n and l of a GET request. Only an "OK" body counts as
     * success; anything else shows ERROR.
     */
    private void sendLrcId(String key,String lrc) {
        new Thread(() -> {
            // One-slot array so the UI-thread lambda can hand the dialog back. It is filled before
            // any dismiss runs, because both are posted to the UI queue in that order.
            Dialog[] dialog = {null};
            runOnUiThread(() -> {
                View v = LayoutInflater.from(this).inflate(R.layout.layout_logindialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(v).setCancelable(false);
                dialog[0] = builder.show();
            });
            String res = null;
            try {
                String uri = "http://203.0.113.10:7776/mark?n=" + URLEncoder.encode(key, "UTF-8")
                        + "&l=" + URLEncoder.encode(lrc, "UTF-8");
                OkHttpClient client = new OkHttpClient();
                Request rq = new Request.Builder()
                        .url(uri)
                        .get()
                        .build();
                res = client.newCall(rq).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // No body was read, which is reported as an error.
            if (res == null) res = "";
            if (res.equals("OK")) {
                runOnUiThread(() -> {
                    dialog[0].dismiss();
                    Toast.makeText(this, getResources().getString(R.string.mark_success), Toast.LENGTH_SHORT).show();
                });
            } else {
                runOnUiThread(() -> {
                    dialog[0].dismiss();
                    Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    /**
     * Text between the first str1 and the next str2, with the search for str2 starting one past
     * str1's start: "[01:23.45]abc" with "[" and "]" gives "01:23.45". A missing str1 has index
     * -1, so the result starts at str1.length() - 1 (0 for a one-character marker). Any exception
     * gives "".
     */
    public String getStringMid(String str_value,String str1,String str2) {
        try{
            return str_value.substring(str_value.indexOf(str1)+str1.length(),str_value.indexOf(str2,str_value.indexOf(str1)+1));
        } catch (Exception e){
            return "";
        }
    }
    /**
     * Text after the last str, skipping exactly one character, so it suits one-character
     * separators: "[01:23]abc" with "]" gives "abc". A missing str gives the whole string, since
     * -1 + 1 is 0.
     */
    public String getStringRight(String str_value,String str) {
        try{
            return str_value.substring(str_value.lastIndexOf(str)+1);
        } catch (Exception e){
            return "";
        }
    }
    /**
     * Text before the first str. A missing str makes substring(0, -1) throw, which gives "", and
     * the lyric parser's number parse then rejects that line.
     */
    public String getStringLeft(String str_value,String str) {
        try{
            return str_value.substring(0,str_value.indexOf(str));
        } catch (Exception e){
            return "";
        }
    }
}
