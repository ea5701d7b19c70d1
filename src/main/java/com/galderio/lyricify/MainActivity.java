package com.galderio.lyricify;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.galderio.lyricify.more.MyLifecycleObserver;
import com.galderio.lyricify.more.StringGetter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
    private IntentFilter intentFilter;
    private SpotifyMusicGet musicGet;

    /**
     * Set by the constructor and never cleared in this class, so getMainActivity returns the most
     * recently constructed instance whether or not it is still on screen.
     */
    private static MainActivity mainActivity;
    public static MainActivity getMainActivity(){
        return mainActivity;
    }

    public MainActivity(){
        mainActivity = this;
    }

    /**
     * Never assigned, so it keeps the int default and both permission requests in onCreate use
     * request code 0.
     */
    private static int RequestPermissionCode;

    /**
     * Orientation captured once in onCreate; setDesktopLrc compares it with 2
     * (Configuration.ORIENTATION_LANDSCAPE) to choose which screen side the overlay width is taken
     * from.
     */
    public int ori = 0;
    /**
     * Static, so it outlives a single activity instance. setDesktopLrc builds the overlay only
     * while this is null, and removeDesktopLrc resets it to null so the next onCreate can build a
     * new one.
     */
    public static WindowManager windowManager;
    /**
     * Layout params of the floating overlay, created in setDesktopLrc, changed in place by the
     * overlay's drag handler and passed again on every updateViewLayout from the timer.
     */
    public WindowManager.LayoutParams lp = null;
    /**
     * Root of the floating overlay; null whenever the overlay is disabled or has been removed.
     */
    public LinearLayout windowLL = null;
    /**
     * Overlay text for the current lyric line; the timer checks it for null before writing, so a
     * disabled overlay costs nothing.
     */
    public TextView desktopLrcText;
    /**
     * Overlay text for the current translation; the timer shows it when a translation view exists
     * at nowNum and clears and hides it when none does.
     */
    public TextView desktopTLrcText;
    /**
     * Only copied back from the saved state in onCreate; the overlay position itself lives in lp.
     */
    public int nowX;
    public int nowY;

    /**
     * Channel string handed to the analytics initialisation in UMinit.
     */
    public final String channel = "coolapk";

    private Context context = this;
    /**
     * Bearer token sent with the playback request in onPlayChange; starts empty.
     */
    public String accessToken = "";

    /**
     * Id of the track whose lyrics were last requested. onPlayChange and setNowSong compare each
     * incoming id with it, together with oldLrcS, to decide whether getLrc has to run again.
     */
    public String oldId;
    /**
     * Lyric source preference ("lrcS") used for the last request; getLrc records it, so changing
     * the source in settings forces a reload even for the same track.
     */
    public String oldLrcS;
    /**
     * Title and artist are only set by setNowSong; the share button forwards them to
     * ShareActivity.
     */
    public String oldName;
    public String oldSinger;

    /**
     * Value of the "isrc" field from the last lyrics response; sendLrcId puts it into its marking
     * request.
     */
    public String isrc;
    /**
     * Album bitmap from setBackground; the share and album-art handlers compress it to PNG files.
     * Null until the first download, and set to null again when a download fails.
     */
    private Bitmap imgBitmap;
    /**
     * Colour last chosen from the album Palette, or the theme background when no swatch fits;
     * forwarded to ShareActivity.
     */
    private int backgroundColor;
    /**
     * Ids of the main lyric views in display order; index k matches lrcTime[k], romajiLrcTextId[k]
     * and, once measured, lrcHeight[k].
     */
    private List<Integer> lrcTextId = new ArrayList<>();
    /**
     * Either empty (no translation or translations switched off) or the same length as lrcTextId,
     * because analysisLrc adds a translation view for every timed line or for none.
     */
    private List<Integer> transLrcTextId = new ArrayList<>();
    /**
     * One hidden romaji view per timed line, filled by getRomaji.
     */
    private List<Integer> romajiLrcTextId = new ArrayList<>();

    /**
     * Only while this is true does the timer advance nowTime; onPlayChange and setIsPlaying set
     * it.
     */
    private boolean isPlaying;

    /**
     * Daemon timer driving proNowTimeTask every 50 ms; cancelled in onDestroy.
     */
    private Timer proNowTime;
    private TimerTask proNowTimeTask;

    private Timer getLrcTimer;

    /**
     * Guards getRomaji so conversion is requested at most once per loaded lyric; analysisLrc
     * clears it.
     */
    private boolean setedRomaji = false;

    /**
     * Start time in milliseconds of each timed line, in file order. The timer's forward and
     * backward searches treat these as increasing.
     */
    private List<Long> lrcTime = new ArrayList<>();
    /**
     * Filled on each line's first pre-draw with its measured height plus 30 (its 15 px top and
     * bottom margins). Entries arrive only after layout, and the timer waits until enough exist.
     */
    private List<Integer> lrcHeight = new ArrayList<>();
    private int svHeight = 0;
    /**
     * Estimated playback position in ms: +50 per timer tick while playing, overwritten by
     * onPlayChange and setIsPlaying, and shifted by 500 with the rewind and forward buttons.
     */
    private long nowTime = 0;
    /**
     * Set by setNowSong; used as the progress bar maximum and passed to the horizontal screen on
     * each tick.
     */
    private int trackLengthInSec = 0;
    /**
     * Index of the current line in the lyric lists; analysisLrc resets it to 0 and the timer moves
     * it.
     */
    private int nowNum = 0;
    /**
     * Index last painted green and sent to the overlay and horizontal screen; when it differs from
     * nowNum the timer repaints. analysisLrc does not reset it.
     */
    private int setedNum = 0;
    /**
     * nowTime at the last lyric touch or seek; the timing and romaji controls stay visible for
     * 3000 ms of playback after it.
     */
    private long timeSetStart = 0;

    /**
     * Whether translation views are visible; toggled by the romaji button and read by analysisLrc
     * for views it creates.
     */
    private boolean displayTrans = true;

    private Button btn_next;
    private Button btn_getMesWin;

    /**
     * Value of the "HDimg" field from the last lyrics response.
     */
    public String HDimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.e("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

        // Read before any overlay exists; setDesktopLrc sizes the overlay from this value, not
        // from later rotations.
        ori = getResources().getConfiguration().orientation;

        // A saveData object in the bundle restores the overlay views, window manager, position and
        // playback index. A missing entry yields null and the resulting exception is only logged,
        // leaving the fields at their defaults.
        if (savedInstanceState != null){
            try {
                saveData saveData = (saveData) savedInstanceState.getSerializable("saveData");
                desktopLrcText = saveData.desktopLrcText;
                desktopTLrcText = saveData.desktopTLrcText;
                nowX = saveData.nowX;
                nowY = saveData.nowY;
                windowLL = saveData.windowLL;
                windowManager = saveData.windowManager;
                nowTime = saveData.nowTime;
                nowNum = saveData.nowNum;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Theme colour for the navigation bar until setBackground replaces it with an album
        // colour.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorBackground));

        // Selecting the title and artist views lets a marquee ellipsize, if the layout sets one,
        // scroll without focus.
        findViewById(R.id.tv_songName).setSelected(true);
        findViewById(R.id.tv_singerName).setSelected(true);

        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is logged and the screen continues.
        try {
            getSupportActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }

        // First launch only: a non-cancelable agreement dialog must be answered before analytics
        // start.
        if (!sp.getBoolean("started", false)){
            new AlertDialog.Builder(this)
                    .setTitle("HELLO!")
                    .setMessage(getResources().getText(R.string.agreement_body))
                    .setPositiveButton(getResources().getText(R.string.agreement_agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously, so the flag is on disk before UMinit
                            // runs.
                            sp.edit().putBoolean("started", true).commit();
                            dialog.dismiss();
                            UMinit();
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.agreement_disagree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining ends the whole process.
                            System.exit(0);
                        }
                    })
                    .setNeutralButton(getResources().getText(R.string.agreement_viewAgreement), new DialogInterface.OnClickListener() {
                        // AlertDialog buttons dismiss the dialog, so viewing the agreement leaves
                        // "started" unset and the prompt returns on the next launch without
                        // analytics having started.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, WebActivity.class);
                            intent.putExtra("url", "http://203.0.113.7:7777/agreement");
                            startActivity(intent);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }else{
            UMinit();
        }

        // Reuses the stored background colour only when "destroyTime" is at most 1000 ms old; with
        // no stored time the default 0 makes the difference huge and this is skipped.
        if (System.currentTimeMillis() - sp.getLong("destroyTime", 0L) <= 1000) {
            int bgClr = sp.getInt("backgroundColor", 0);
            Log.e("bgColor", String.valueOf(bgClr));
            findViewById(R.id.main_RL).setBackgroundColor(bgClr);
        }

        // Runs every tick on the UI thread: advances the clock, toggles the timing controls, moves
        // nowNum to match nowTime, recolours lines, updates the overlay and horizontal screen and
        // scrolls the current line into view.
        proNowTimeTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A paused track keeps its position, but the line search below still runs
                        // on every tick.
                        if (isPlaying){
                            nowTime = nowTime + 50;
                            ((ProgressBar)findViewById(R.id.pb_songProgress)).setProgress((int) nowTime);
                            try {
                                HorizontalActivity.getHorizontalActivity().setHorTime(nowTime, trackLengthInSec);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Example: a touch at nowTime 10000 sets timeSetStart to 10000, so the
                            // controls show until nowTime passes 13000. A seek back leaves the
                            // difference at 0 or below, which also shows them. These nested
                            // runOnUiThread calls run at once because this code is already on the
                            // UI thread.
                            if (nowTime - timeSetStart <= 3000){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.ll_timeSet).setVisibility(View.VISIBLE);
                                        findViewById(R.id.ll_romaji).setVisibility(View.VISIBLE);
                                    }
                                });
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.ll_timeSet).setVisibility(View.GONE);
                                        findViewById(R.id.ll_romaji).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }


                        // At least one line must follow nowNum in the times, the views and the
                        // measured heights. Heights arrive only after the first draw, so nothing
                        // happens until layout is done, and with nowNum on the last line the block
                        // stops running.
                        if (lrcTime.size() < nowNum + 2 || lrcTextId.size() < nowNum + 2 || lrcHeight.size() < nowNum + 2){

                        }else{
                            // Set when nowNum moves in this tick; only then does the view scroll,
                            // while recolouring depends on setedNum.
                            boolean edited = false;

                            // Backward search runs when the line before nowNum starts at or after
                            // nowTime. Trace with times 0, 5000, 10000, 15000, nowNum 3 and
                            // nowTime 4000: 10000 ≥ 4000 gives 2, 5000 ≥ 4000 gives 1, 0 < 4000
                            // stops at nowNum 1. Each line passed is reset to the normal colour
                            // and size 25.
                            try {
                                //如果成立，则减小now的值
                                if (nowNum > 0  && lrcTime.get(nowNum - 1) >= nowTime ){

                                    edited = true;

                                    ((TextView)findViewById(lrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));


                                    try {
                                        ((TextView)findViewById(transLrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));
                                    }catch (Exception e){}

                                    nowNum--;

                                    while (lrcTime.get(nowNum - 1) >= nowTime){
                                        if (nowNum > 0){
                                            TextView tv = ((TextView)findViewById(lrcTextId.get(nowNum)));
                                            tv.setTextColor(getResources().getColor(R.color.colorText));
                                            tv.setTextSize(25);

                                            try {
                                                ((TextView)findViewById(transLrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));
                                            }catch (Exception e){}
                                            nowNum--;
                                        }
                                    }
                                }
                                // Forward search runs when the next line starts at or before
                                // nowTime. Trace with times 0, 5000, 10000, nowNum 0 and nowTime
                                // 5000: 5000 ≤ 5000 gives 1, then 10000 > 5000 stops, leaving
                                // nowNum on the last line that has started.
                                if (nowNum + 1 < lrcTime.size() && lrcTime.get(nowNum + 1) <= nowTime ){

                                    edited = true;

                                    ((TextView)findViewById(lrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));

                                    try {
                                        ((TextView)findViewById(transLrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));
                                    }catch (Exception e){}

                                    nowNum++;

                                    try {
                                        // Reaching the end of lrcTime makes get throw an
                                        // IndexOutOfBoundsException; the catch leaves nowNum on
                                        // the last index reached.
                                        while (lrcTime.get(nowNum + 1) <= nowTime ){
                                            if (nowNum + 1 < lrcTime.size()){
                                                ((TextView)findViewById(lrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));
                                                try {
                                                    ((TextView)findViewById(transLrcTextId.get(nowNum))).setTextColor(getResources().getColor(R.color.colorText));
                                                }catch (Exception e){}
                                                nowNum++;
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                ((TextView)findViewById(lrcTextId.get(nowNum-1))).setTextColor(getResources().getColor(R.color.colorText));

                                // Just before this the line before nowNum is reset to the normal
                                // colour; at nowNum 0 that lookup throws and the outer catch skips
                                // this translation step too. Otherwise the current translation is
                                // reset and copied to the overlay, and a missing translation view
                                // clears and hides the overlay's second line.
                                try {
                                    TextView transTv = (TextView)findViewById(transLrcTextId.get(nowNum));
                                    transTv.setTextColor(getResources().getColor(R.color.colorText));
                                    try {
                                        if (desktopTLrcText != null){
                                            desktopTLrcText.setText(transTv.getText().toString());
                                            desktopTLrcText.setVisibility(View.VISIBLE);
                                        }
                                    }catch (Exception e1){

                                    }
                                }catch (Exception e){
                                    try {
                                        if (desktopTLrcText != null){
                                            desktopTLrcText.setText("");
                                            desktopTLrcText.setVisibility(View.GONE);
                                        }
                                    }catch (Exception e1){

                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Repaints only when the index changed since the last paint, so the
                            // overlay layout update and the horizontal screen push run once per
                            // line rather than once per tick.
                            if (setedNum != nowNum){
                                try {
                                    setedNum = nowNum;
                                    TextView tv = (TextView)findViewById(lrcTextId.get(nowNum));
                                    tv.setTextColor(getResources().getColor(R.color.colorSpofityGreen));

                                    try {
                                        String hl_s = null;
                                        String ht_s = null;
                                        String hl_n_s = null;
                                        String ht_n_s = null;

                                        // Current and next line texts plus their translations go
                                        // to the horizontal screen; the next line is null on the
                                        // last line, and a missing translation leaves its string
                                        // null.
                                        hl_s = tv.getText().toString();

                                        if (nowNum + 1 < lrcTextId.size()){
                                            hl_n_s = ((TextView)findViewById(lrcTextId.get(nowNum + 1))).getText().toString();
                                        }

                                        try {
                                            ht_s = ((TextView)findViewById(transLrcTextId.get(nowNum))).getText().toString();
                                        }catch (Exception e){
                                        }

                                        try {
                                            ht_n_s = ((TextView)findViewById(transLrcTextId.get(nowNum+1))).getText().toString();
                                        }catch (Exception e){
                                        }

                                        // Any failure here, including one thrown by
                                        // getHorizontalActivity or setHorLrc, is swallowed so the
                                        // main screen keeps updating.
                                        HorizontalActivity.getHorizontalActivity().setHorLrc(hl_s, hl_n_s, ht_s, ht_n_s);
                                    }catch (Exception e){

                                    }

                                    try {
                                        // updateViewLayout re-measures the overlay around the new
                                        // text, using the same lp the drag handler keeps moving.
                                        if (desktopLrcText != null){
                                            desktopLrcText.setText(tv.getText().toString());
                                            windowManager.updateViewLayout(windowLL, lp);
                                        }
                                    }catch (Exception e){

                                    }


                                    // Scrolls only when nowNum moved in this tick. Example: a line
                                    // with top 1200 and height 60 in a 1000 px scroll view gives
                                    // 1200 − (500 − 60) + 80 = 840.
                                    if (edited == true){
                                        ScrollView sv = (ScrollView)findViewById(R.id.sv_lrc);
                                        int svHeight = sv.getHeight();
                                        try {
                                            int scrollToY = findViewById(lrcTextId.get(nowNum)).getTop() - ((svHeight / 2) - findViewById(lrcTextId.get(nowNum)).getHeight()) + 80;

                                            try {
                                                // Falls back to an instant scrollTo if the smooth
                                                // scroll throws.
                                                sv.smoothScrollTo(0, scrollToY);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                                try {
                                                    sv.scrollTo(0, scrollToY);
                                                }catch (Exception e1){
                                                    e1.printStackTrace();
                                                }
                                            }


                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            // Runs on every tick after the reset above, so the current translation
                            // ends each tick green even when nowNum did not change.
                            try {
                                TextView transTv = (TextView)findViewById(transLrcTextId.get(nowNum));
                                transTv.setTextColor(getResources().getColor(R.color.colorSpofityGreen));
                            }catch (Exception e){

                            }
                        }
                    }
                });

            }
        };

        // Daemon timer, first run after 50 ms and then every 50 ms. schedule uses fixed-delay
        // execution, so nowTime counts runs rather than wall time and drifts when runs are late,
        // until onPlayChange or setIsPlaying sets it again.
        proNowTime = new Timer(true);
        proNowTime.schedule(proNowTimeTask, 50, 50);


        // Both storage permissions are requested only if write access is missing, each in its own
        // request with the same code.
        if(ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, RequestPermissionCode);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,}, RequestPermissionCode);

        }

        // Keeps the display on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Inflates the layout a second time; every findViewById from here on resolves against this
        // new view tree.
        setContentView(R.layout.activity_main);

        findViewById(R.id.ib_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Setting.class);
                startActivity(intent);


            }
        });

        // Shares up to 13 lines centred on the current one, together with the album art.
        findViewById(R.id.ib_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nowLrcNum = nowNum;

                String lrcTmp = "";

                for (int i = -6; i <= 6; i++) {
                    try {
                        lrcTmp += ((TextView)findViewById(lrcTextId.get(nowLrcNum + i))).getText();

                        if (i != 6){
                            lrcTmp += "\n\n";
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                try {
                    Intent intent = new Intent(MainActivity.this, ShareActivity.class);

                    FileOutputStream outputStream = null;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        outputStream = openFileOutput("share.png", Context.MODE_PRIVATE);
                        // PNG is lossless and ignores the quality argument, so the whole bitmap is
                        // written to the app-private file share.png.
                        imgBitmap.compress(Bitmap.CompressFormat.PNG, 20, byteArrayOutputStream);
                        outputStream.write(byteArrayOutputStream.toByteArray());
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        // Runs whether or not the write succeeded; an exception from close lands
                        // in the outer catch and the share screen is not started.
                        outputStream.close();
                    }

                    // The extras carry the Palette colour, title, artist, collected text and track
                    // id.
                    intent.putExtra("backgroundColor", backgroundColor);
                    intent.putExtra("name", oldName);
                    intent.putExtra("singer", oldSinger);
                    intent.putExtra("lrc", lrcTmp);
                    intent.putExtra("id", oldId);

                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Lets the user submit a lyric id for the current track: the first choice calls sendLrcId
        // with the one-argument form, the second calls it with netease set to true.
        findViewById(R.id.ib_lrcCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] mark_list_items =new String[]{
                        getResources().getString(R.string.mark_list_qq),
                        getResources().getString(R.string.mark_list_ny)
                };


                AlertDialog.Builder mark_listDialog =
                        new AlertDialog.Builder(MainActivity.this);

                mark_listDialog.setItems(mark_list_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0){

                            final View dialog_input = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_input, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            EditText et_id = dialog_input.findViewById(R.id.et_dialog_input);

                            builder.setTitle(getResources().getString(R.string.mark_qq_input))
                                    .setView(dialog_input)
                                    .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Empty input sends nothing; any non-empty text goes
                                            // to sendLrcId unchanged, and sendLrcId URL-encodes
                                            // it.
                                            if (!et_id.getText().toString().equals("")){
                                                sendLrcId(et_id.getText().toString());
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                        if (which == 1){
                            final View dialog_input = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_input, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            EditText et_id = dialog_input.findViewById(R.id.et_dialog_input);

                            builder.setTitle(getResources().getString(R.string.mark_ny_input))
                                    .setView(dialog_input)
                                    .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!et_id.getText().toString().equals("")){
                                                sendLrcId(et_id.getText().toString(), true);
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }).show();
            }
        });

        // Any touch on the lyric list restarts the 3 s window in which the timing controls are
        // shown; returning false lets the scroll view still handle the gesture.
        findViewById(R.id.sv_lrc).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                timeSetStart = nowTime;
                return false;
            }
        });

        // Shifts the local clock by 500 ms and shows the controls; the next tick re-runs the line
        // search against the new nowTime.
        findViewById(R.id.ib_fastRewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowTime -= 500;
                timeSetStart = nowTime;
            }
        });

        findViewById(R.id.ib_fastForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowTime += 500;
                timeSetStart = nowTime;
            }
        });

        // Writes the current album bitmap to albumImg.png and opens ImgViewActivity on any touch
        // event this view receives, not only on a complete tap.
        findViewById(R.id.iv_albumImg).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent = new Intent(MainActivity.this, ImgViewActivity.class);

                FileOutputStream outputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    outputStream = openFileOutput("albumImg.png", Context.MODE_PRIVATE);
                    imgBitmap.compress(Bitmap.CompressFormat.PNG, 20, byteArrayOutputStream);
                    outputStream.write(byteArrayOutputStream.toByteArray());
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                        // The close is guarded separately so a failed write still starts the image
                        // screen.
                        outputStream.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }

                startActivity(intent);
                return false;
            }
        });

        findViewById(R.id.ib_romaji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips visibility of every existing translation view; analysisLrc reads the same
                // flag for views it creates later.
                displayTrans = !displayTrans;

                try {
                    for (int i = 0; i < transLrcTextId.size(); i++) {
                        if (displayTrans) {
                            findViewById(transLrcTextId.get(i)).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(transLrcTextId.get(i)).setVisibility(View.GONE);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "ERROR\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }




            }
        });

        // A long press requests romaji for all lines once per loaded lyric (see getRomaji);
        // returning false lets the click listener fire as well.
        findViewById(R.id.ib_romaji).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getRomaji();
                return false;
            }
        });


        findViewById(R.id.ib_rotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HorizontalActivity.class);

                startActivity(intent);
            }
        });

        // Exact comparison: uiMode must equal normal type plus night mode with no other bits set
        // for the dark icons to be used.
        if (getApplicationContext().getResources().getConfiguration().uiMode == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)){
            ((ImageButton)findViewById(R.id.ib_setting)).setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_dark));
            ((ImageButton)findViewById(R.id.ib_share)).setImageDrawable(getResources().getDrawable(R.drawable.ic_share_dark));
            ((ImageButton)findViewById(R.id.ib_lrcCheck)).setImageDrawable(getResources().getDrawable(R.drawable.ic_check_dark));

        }
        Typeface t = null;

        try {
            // Here an unset "lrcFont" counts as adobeFont.otf, while setDesktopLrc and analysisLrc
            // treat an unset value as the system font. Any other stored value leaves t null, and
            // setTypeface(null) uses the default typeface.
            if (sp.getString("lrcFont", "adobeFont.otf").equals("adobeFont.otf")){
                t = Typeface.createFromAsset(getAssets(), "fonts/adobeFont.otf");
            }else if (sp.getString("lrcFont", "adobeFont.otf").equals("spotifyFont3Medium.otf")){
                t = Typeface.createFromAsset(getAssets(), "fonts/spotifyFont3Medium.otf");
            }

            ((TextView)findViewById(R.id.tv_songName)).setTypeface(t);
            ((TextView)findViewById(R.id.tv_singerName)).setTypeface(t);
        }catch (Exception e){
            e.printStackTrace();
        }



        // The receiver is registered for the three Spotify metadata, playback state and queue
        // broadcasts and stays registered until onDestroy.
        musicGet = new SpotifyMusicGet();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.spotify.music.metadatachanged");
        intentFilter.addAction("com.spotify.music.playbackstatechanged");
        intentFilter.addAction("com.spotify.music.queuechanged");

        registerReceiver(musicGet, intentFilter);

        // Lets the window draw the status and navigation bar backgrounds, which setBackground
        // colours through setStatusBarColor and setNavigationBarColor.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        // Builds the overlay only if the static windowManager is null and the "desktopLrc"
        // preference is "t".
        setDesktopLrc();
        // Registers an extra observer on this activity's lifecycle.
        getLifecycle().addObserver(new MyLifecycleObserver());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the receiver and overlay go away, so no later tick touches
        // removed views.
        proNowTime.cancel();

        unregisterReceiver(musicGet);

        // Also resets the static windowManager, which lets the next onCreate build the overlay
        // again.
        removeDesktopLrc();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void setDesktopLrc() {
        SharedPreferences sharedPreferences = getSharedPreferences("SP", MODE_PRIVATE);

        Log.e("windowManager == null", String.valueOf(windowManager == null));

        // A non-null static windowManager means an overlay from an earlier instance is still
        // managed, and nothing is rebuilt.
        if (windowManager == null){
            windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            Log.e("windowLL != null", String.valueOf(windowLL != null));

            // An overlay restored from saved state is removed instead of reused, and no new one is
            // built on this call.
            if (windowLL != null){
                windowManager.removeView(windowLL);
                windowLL = null;
            }else{
                if (sharedPreferences.getString("desktopLrc", "f").equals("t")){
                    windowLL = new LinearLayout(getApplicationContext());
                    windowLL.setOrientation(LinearLayout.VERTICAL);
                    // "destLrcBackColor" defaults to true, giving the overlay its drawable
                    // background unless switched off.
                    if (sharedPreferences.getBoolean("destLrcBackColor", true)){
                        windowLL.setBackground(getResources().getDrawable(R.drawable.float_window_background));
                    }
                    windowLL.setPadding(20,20,20,20);


                    boolean isFont = false;
                    Typeface t = null;
                    try {
                        // Font choice for the overlay; any value other than the two bundled font
                        // names keeps the system font.
                        final String lrcf = sharedPreferences.getString("lrcFont", "system");
                        if (lrcf.equals("adobeFont.otf")){
                            isFont = true;
                            t = Typeface.createFromAsset(getAssets(), "fonts/adobeFont.otf");
                        }else if (lrcf.equals("spotifyFont3Medium.otf")){
                            isFont = true;
                            t = Typeface.createFromAsset(getAssets(), "fonts/spotifyFont3Medium.otf");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    desktopLrcText = new TextView(getApplicationContext());
                    desktopLrcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    // "defaultColor" true uses the theme text colour; otherwise "desklrcColor" is
                    // used, falling back to the theme colour when unset.
                    if (sharedPreferences.getBoolean("defaultColor", true)){
                        desktopLrcText.setTextColor(getResources().getColor(R.color.colorText));
                    }else{
                        desktopLrcText.setTextColor(sharedPreferences.getInt("desklrcColor", getResources().getColor(R.color.colorText)));
                    }
                    try {
                        if (isFont){
                            desktopLrcText.setTypeface(t);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Placeholder texts remain until the timer writes the first line and
                    // translation.
                    desktopLrcText.setText("...");
                    desktopLrcText.setGravity(Gravity.CENTER);
                    windowLL.addView(desktopLrcText);

                    desktopTLrcText = new TextView(getApplicationContext());
                    desktopTLrcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    if (sharedPreferences.getBoolean("defaultColor", true)){
                        desktopTLrcText.setTextColor(getResources().getColor(R.color.colorText));
                    }else{
                        desktopTLrcText.setTextColor(sharedPreferences.getInt("desklrcColor", getResources().getColor(R.color.colorText)));
                    }
                    try {
                        if (isFont){
                            desktopTLrcText.setTypeface(t);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    desktopTLrcText.setText("//");
                    desktopTLrcText.setGravity(Gravity.CENTER);
                    windowLL.addView(desktopTLrcText);


                    // On Android O and later only TYPE_APPLICATION_OVERLAY is accepted for app
                    // overlays; older versions use TYPE_PHONE.
                    lp = new WindowManager.LayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }

                    // Not focusable and not touch-modal: key input stays with other apps and
                    // touches outside the overlay pass through to whatever is below.
                    lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                    // With top-left gravity, x and y are pixel offsets from the screen's top-left
                    // corner; the overlay starts 50 px down.
                    lp.gravity = Gravity.LEFT | Gravity.TOP;

                    lp.format = PixelFormat.RGBA_8888;


                    lp.x = 0;
                    lp.y = 50;


                    Point point = new Point();

                    getWindowManager().getDefaultDisplay().getSize(point);

                    // Uses the shorter screen side in both orientations. Example: 1080×2340
                    // portrait gives 0.8 × 1080 = 864; landscape reports 2340×1080 and point.y
                    // gives the same 864.
                    if (ori == 2) {
                        lp.width = (int) (point.y * 0.8);
                    } else {
                        lp.width = (int) (point.x * 0.8);
                    }

                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;



                    //申请创建悬浮窗的权限
                    if (!checkAlertWindowsPermission(MainActivity.this)&&Build.VERSION.SDK_INT>=23){
                        // Without the overlay op allowed on API 23+, the system overlay-permission
                        // screen for this package is opened; addView is still attempted and a
                        // refusal is only logged.
                        Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                        startActivityForResult(intent,0);
                    }
                    try {
                        windowManager.addView(windowLL, lp);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    // Dragging the lyric line moves the whole overlay; a short press counts as a
                    // click on the overlay root.
                    desktopLrcText.setOnTouchListener(new View.OnTouchListener() {
                        private int lastX, lastY;
                        // Captures the same LayoutParams object as lp, so moves made here are seen
                        // by the timer's updateViewLayout calls.
                        private WindowManager.LayoutParams mlp = lp;
                        private long lastDownTime;
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                // Returning true on down makes the view receive the following move
                                // and up events.
                                case MotionEvent.ACTION_DOWN:
                                    lastDownTime = System.currentTimeMillis();
                                    lastX = (int) event.getRawX();
                                    lastY = (int) event.getRawY();
                                    return true;
                                // Each move adds the finger's raw-coordinate delta since the last
                                // event to the window offset, then updates the layout.
                                case MotionEvent.ACTION_MOVE:
                                    float currentX = event.getRawX();
                                    float currentY = event.getRawY();
                                    int dx = (int) (currentX - lastX);
                                    int dy = (int) (currentY - lastY);
                                    mlp.x = mlp.x + dx;
                                    mlp.y = mlp.y + dy;

                                    Point point = new Point();

                                    getWindowManager().getDefaultDisplay().getSize(point);

                                    // Width is recomputed from point.x alone here, so in landscape
                                    // a drag widens the overlay to 80% of the longer side (2340
                                    // gives 1872).
                                    mlp.width = (int) (point.x * 0.8);
                                    lp.width = (int) (point.x * 0.8);

                                    lastX = (int) currentX;
                                    lastY = (int) currentY;

                                    lp.x = mlp.x;
                                    lp.y = mlp.y;

                                    // 更新悬浮窗位置
                                    windowManager.updateViewLayout(windowLL, mlp);
                                    break;
                                // A release within 300 ms of the press calls performClick on the
                                // overlay root.
                                case MotionEvent.ACTION_UP:

                                    if (System.currentTimeMillis() - lastDownTime <= 300){
                                        windowLL.performClick();
                                    }

                                    break;
                            }
                            return false;
                        }


                    });

                }
            }
        }
    }

    /**
     * Safe to call when no overlay exists; afterwards both the view and the static manager are
     * null.
     */
    public void removeDesktopLrc(){
        if (windowManager != null){
            if (windowLL != null){
                windowManager.removeView(windowLL);
                windowLL = null;
            }
            windowManager = null;
        }
    }

    /**
     * Inflated even though onCreate hides the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_setting) {
            Intent intent = new Intent(this, Setting.class);
            startActivity(intent);
        }

        // Settings is opened for nav_setting; every item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Starts this package's launch activity with CLEAR_TOP, which clears the activities above it
     * if it is already in the task.
     */
    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Serializable holder that onCreate reads from the saved-state bundle; onCreate uses the
     * overlay views, position, window manager, nowTime and nowNum from it.
     */
    private static class saveData implements Serializable{
        WindowManager.LayoutParams lp;
        LinearLayout windowLL;
        TextView desktopLrcText;
        TextView desktopTLrcText;
        int nowX;
        int nowY;
        WindowManager windowManager;
        long nowTime;
        TimerTask proNowTimeTask;
        Timer proNowTime;
        int nowNum;
    }


    /**
     * Queries the Spotify Web API for the current playback on a new thread, resyncs nowTime and
     * isPlaying, and loads art and lyrics when the track or lyric source changed. hisSecond is a
     * millisecond timestamp, since it is subtracted from System.currentTimeMillis().
     */
    public void onPlayChange(String hisName, long hisSecond){
        Log.e("onPlayChange", "start");
        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("onPlayChange", "ThreadStart");

                OkHttpClient okHttpClient = new OkHttpClient();

                Request getReq = new Request.Builder()
                        .url("https://api.spotify.com/v1/me/player/currently-playing")
                        .get()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build();

                Response response = null;
                String body = "";

                try {
                    // An IOException leaves body empty, which is handled below as "not playing".
                    response = okHttpClient.newCall(getReq).execute();

                    body = response.body().string();
                }catch (IOException e){
                    e.printStackTrace();
                }

                if (!body.equals("")){
                    // This exact body text opens a non-cancelable dialog whose only button ends
                    // the process.
                    if (body.equals("User not approved for app")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder lrcErrBuilder = new AlertDialog.Builder(MainActivity.this);

                                lrcErrBuilder.setTitle(getResources().getText(R.string.main_dialog_lrcErr_title))
                                        .setMessage("Error getting playback status")
                                        .setPositiveButton(getResources().getText(R.string.dialog_positiveBtn), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                System.exit(0);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    }else{
                        try {
                            JSONObject bodyJson = new JSONObject(body);

                            // Subtracts the time elapsed since hisSecond from the reported
                            // progress. Example: progress_ms 60000 with hisSecond 800 ms ago gives
                            // 59200.
                            final long playMs = bodyJson.getLong("progress_ms") - (System.currentTimeMillis() - hisSecond);
                            final String albumName = bodyJson.getJSONObject("item").getJSONObject("album").getString("name");
                            final String name = bodyJson.getJSONObject("item").getString("name");
                            final String singer = bodyJson.getJSONObject("item").getJSONArray("artists").getJSONObject(0).getString("name");
                            final String id = bodyJson.getJSONObject("item").getString("id");

                            // Written from this worker thread; the timer reads it on the next
                            // tick.
                            isPlaying = bodyJson.getBoolean("is_playing");

                            Log.e("MusicInf", "playMs:" + playMs + "\n"
                                    + "albumName:" + albumName + "\n"
                                    + "singer:" + singer + "\n"
                                    + "name:" + name);

                            nowTime = playMs;

                            Log.e("ID", "id:" + id + "    oldId:" + oldId + "    " + String.valueOf(id.equals(oldId)));

                            SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

                            // Defaults to "qq" when the lyric source was never chosen.
                            String lrcS = sp.getString("lrcS", "qq");


                            // Reload when the id is new or the source preference changed since the
                            // last getLrc; oldId is null at first, so the first track always
                            // passes.
                            if (!id.equals(oldId) || !oldLrcS.equals(lrcS)){
                                oldId = id;
                                // Album-colour tinting needs API 19+ and "colorfunB" set to "t";
                                // otherwise the plain theme background is restored.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                        && sp.getString("colorfunB", "t").equals("t")) {
                                    try {
                                        // The first entry of the album's "images" array is used;
                                        // any missing key only skips the art.
                                        String imgUrl = bodyJson.getJSONObject("item").getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");

                                        setBackground(imgUrl);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }else{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.main_RL).setBackgroundColor(getResources().getColor(R.color.colorBackground));
                                        }
                                    });
                                }
                                // Title and artist are passed along only for the error dialog and
                                // feedback screen in getLrc.
                                getLrc(name, singer, id);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    Log.e("BODY", "Body is empty");
                    isPlaying = false;
                }
            }
        }).start();

    }

    /**
     * Fetches lyrics for a track id from the lyrics server on a new thread, then rebuilds the
     * lyric views on the UI thread and loads the "img" art. The loading spinner is shown at the
     * start and hidden at the end on every path.
     */
    public void getLrc(final String name, final String singer, final String id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.pb_lrcLoading).setVisibility(View.VISIBLE);
                    }
                });

                Log.e("startGet", String.valueOf(System.currentTimeMillis()));

                SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
                final String lrcS = sp.getString("lrcS", "qq");
                // Recorded before the request, so a change of source in settings is detected on
                // the next track update even if this request fails.
                oldLrcS = lrcS;

                OkHttpClient okHttpClient = new OkHttpClient();

                // The id and the "lrcS" source preference go in the query string.
                Request req = new Request.Builder()
                        .url("http://" + "203.0.113.7:7777" + "/lrc?id=" + id + "&pref=" + lrcS)
                        .get()
                        .build();

                Response response = null;
                String body = "";

                try {
                    response = okHttpClient.newCall(req).execute();
                    body = response.body().string();
                }catch (IOException e){
                    e.printStackTrace();
                }

                Log.e("body", body);

                if (!body.equals("")){
                    String lrc = null;
                    String tlrc = null;
                    String img = null;
                    String lrcFrom = null;
                    try {
                        // Fields are read in order and the first missing one throws, leaving it
                        // and every later field null. Example: no "trans" keeps isrc and lrc but
                        // leaves tlrc, img, HDimg and from null.
                        JSONObject bodyJs = new JSONObject(body);

                        isrc = bodyJs.getString("isrc");
                        lrc = bodyJs.getString("lrc");
                        tlrc = bodyJs.getString("trans");
                        img = bodyJs.getString("img");
                        HDimg = bodyJs.getString("HDimg");
                        lrcFrom = bodyJs.getString("from");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    final String flrc = lrc;
                    final String ftlrc = tlrc;
                    final String ffrom = lrcFrom;
                    final String fimg = img;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Any exception here, such as a null lyric or translation from an
                                // incomplete response, or a null source code, opens the error
                                // dialog below.
                                analysisLrc(flrc, ftlrc, ffrom);
                            }catch (Exception e){
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        AlertDialog.Builder lrcErrBuilder = new AlertDialog.Builder(MainActivity.this);

                                        lrcErrBuilder.setTitle(getResources().getText(R.string.main_dialog_lrcErr_title))
                                                .setMessage(getResources().getText(R.string.main_dialog_lrcErr_mes)
                                                        + "\nSinger:" + singer
                                                        + "\nSong title:" + name
                                                        + "\nfrom:" + lrcS
                                                        + "\nID:" + id)
                                                .setPositiveButton(getResources().getText(R.string.main_dialog_lrcErr_negativeBtn), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            Intent intent = new Intent();

                                                            intent.setClass(MainActivity.this, Feedback.class);

                                                            intent.putExtra("singer", singer);
                                                            intent.putExtra("name", name);
                                                            // Feedback gets "form" 0 for "ny" and 1 for "qq";
                                                            // other sources send no form extra.
                                                            if (lrcS.equals("ny")){
                                                                intent.putExtra("form", 0);

                                                            }
                                                            if (lrcS.equals("qq")){
                                                                intent.putExtra("form", 1);
                                                            }
                                                            intent.putExtra("id", id);

                                                            dialog.dismiss();

                                                            startActivity(intent);
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                })
                                                .setNegativeButton(getResources().getText(R.string.dialog_positiveBtn), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    }
                                });

                            }

                            // This can load art a second time after onPlayChange did; whichever
                            // setBackground thread finishes last sets imgBitmap and the colours.
                            try {
                                SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

                                if (sp.getString("colorfunB", "t").equals("t")){
                                    setBackground(fimg);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // An empty body (request failed or nothing returned) only shows a toast; the
                    // old lyric views stay.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Cannot get Lrc", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Hides the waiting text and spinner after both success and failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.tv_waitToPlay).setVisibility(View.GONE);
                        findViewById(R.id.pb_lrcLoading).setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Parses LRC-style text into one view per timed line, with a hidden romaji view and an
     * optional translation view after each, then appends a source label. lrc, tlrc and lrcFrom
     * must be non-null or this throws to getLrc.
     */
    public void analysisLrc(String lrc, String tlrc, String lrcFrom){
        TextView lrcText;
        TextView TlrcText;

        int now = 0;

        // Restarts highlighting at the first line; setedNum keeps its old value, so the next tick
        // repaints whenever the two differ.
        nowNum = now;

        LinearLayout ll_lrc = (LinearLayout)this.findViewById(R.id.ll_lrc);

        // Clearing the views and every parallel list together keeps their indices aligned for the
        // timer.
        ll_lrc.removeAllViews();
        lrcTextId.clear();
        lrcTime.clear();
        lrcHeight.clear();
        transLrcTextId.clear();
        romajiLrcTextId.clear();
        setedRomaji = false;

        String[] lrcSrc = lrc.split("\n");
        String[] tlrcSrc = {};

        boolean hasTLrc = false;

        // An empty translation leaves hasTLrc false, so no translation views are created and
        // transLrcTextId stays empty.
        if (!tlrc.equals("")){
            try {
                tlrcSrc = tlrc.split("\n");

                hasTLrc = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //判断时间格式的boolean，有的歌词时间差没有秒，后面用logcat的时候要注意下，有些是:.有些是::
        boolean isUseOf = false;

        // The last line alone decides the time format for the whole file: "[03:25.40]" yields "25"
        // between the colon and the dot, so dot format; "[03:25]" or "[03:25:40]" has no dot, the
        // parse fails and colon format is used.
        try {
            Integer.parseInt(getStringMid(lrcSrc[lrcSrc.length - 1], ":", "."));
            isUseOf = true;
        }catch (Exception e){}

        //初始化字体

        boolean isFont = false;
        Typeface t = null;
        try {
            final SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
            final SharedPreferences.Editor editor = sp.edit();

            // An unset "lrcFont" keeps the system font here.
            final String lrcf = sp.getString("lrcFont", "system");

            if (lrcf.equals("adobeFont.otf")){
                isFont = true;
                t = Typeface.createFromAsset(getAssets(), "fonts/adobeFont.otf");


            }else if (lrcf.equals("spotifyFont3Medium.otf")){
                isFont = true;
                t = Typeface.createFromAsset(getAssets(), "fonts/spotifyFont3Medium.otf");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //初始化变量，用于保存tvId和timeList
        LinearLayout.LayoutParams params;
        // Counts accepted timed lines only; it indexes tlrcSrc, so translations pair with lyric
        // lines by position, not by timestamp.
        int tNow = 0;
        // Each line's time is taken between the first "[" and the next "]", and its text is
        // everything after the last "]".
        for (int i = 0; i < lrcSrc.length; i++){

            //分割时间
            String time = getStringMid(lrcSrc[i], "[", "]");

            //分割歌词
            String lrcCont = getStringRight(lrcSrc[i], "]");

            //验证时间是否为数字字符串
            int mo = 0;
            int three = 0;
            boolean istrue = true;

            //紧接着进行时间分割
            try {
                // Minutes are the part before the first colon. Tag lines such as "[ti:Title]",
                // blank lines and lines without a colon fail to parse and are skipped without a
                // view.
                mo = Integer.parseInt(getStringLeft(time, ":"));
            }catch (Exception e){
                istrue = false;
                e.printStackTrace();
            }

            if (istrue == true) {

                int se = 0;
                int ms = 0;

                // Dot format: seconds between ":" and ".", fraction after the last ".";
                // StringGetter.GetMs turns that fraction into milliseconds.
                if (isUseOf){
                    se = Integer.parseInt(getStringMid(time, ":", "."));
                    ms = StringGetter.GetMs(getStringRight(time, "."));
                }else {
                    // Appending ":" guarantees a closing colon: "01:02" gives seconds "02" and ms
                    // 0; "01:02:50" gives seconds "02" and the fraction "50" after the last colon.
                    se = Integer.parseInt(getStringMid(time + ":", ":", ":"));
                    ms = time.indexOf(":") == time.lastIndexOf(":") ? 0 : StringGetter.GetMs(getStringRight(time, ":"));
                }
                // Example "01:02": (1 × 60 + 2) × 1000 + 0 = 62000 ms.
                three = mo*60 + se;
                three = three * 1000 + ms;

                lrcTime.add((long) three);

                lrcText = new TextView(context);
                lrcText.setText(lrcCont);
                lrcText.setGravity(Gravity.CENTER);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 15;
                params.bottomMargin = 15;
                lrcText.setLayoutParams(params);
                lrcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

                // View ids are generated only on API 17 and later; the timer finds every line by
                // its id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lrcText.setId(View.generateViewId());
                }

                lrcText.setTextColor(getResources().getColor(R.color.colorText));

                try {
                    if (isFont){
                        lrcText.setTypeface(t);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Added before the view so the id order matches lrcTime and the order in ll_lrc.
                lrcTextId.add(lrcText.getId());

                ll_lrc.addView(lrcText);

                // Every timed line gets a hidden romaji view, keeping romajiLrcTextId the same
                // length as lrcTextId.
                TextView romajiText = new TextView(context);
                romajiText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                romajiText.setGravity(Gravity.CENTER);
                romajiText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                romajiText.setId(View.generateViewId());
                romajiText.setTextColor(getResources().getColor(R.color.colorText));
                romajiText.setVisibility(View.GONE);
                romajiLrcTextId.add(romajiText.getId());
                ll_lrc.addView(romajiText);

                final SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

                // Translation views are added for all timed lines or for none, since neither
                // condition changes inside the loop.
                if (hasTLrc && sp.getString("trans", "t").equals("t")){
                    String showTxt = lrcCont;
                    try {
                        // When there are fewer translation lines than timed lines, the original
                        // text is shown instead.
                        showTxt = tlrcSrc[tNow];
                    }catch (Exception e){

                    }

                    TlrcText = new TextView(context);
                    TlrcText.setText(showTxt);
                    TlrcText.setGravity(Gravity.CENTER);

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = 0;
                    params.bottomMargin  = 15;
                    TlrcText.setLayoutParams(params);
                    TlrcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        TlrcText.setId(View.generateViewId());
                    }

                    TlrcText.setTextColor(getResources().getColor(R.color.colorText));

                    try {
                        if (isFont){
                            TlrcText.setTypeface(t);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Follows the current toggle so a reload keeps the user's choice.
                    if (displayTrans){
                        TlrcText.setVisibility(View.VISIBLE);
                    }else{
                        TlrcText.setVisibility(View.GONE);
                    }

                    transLrcTextId.add(TlrcText.getId());

                    ll_lrc.addView(TlrcText);


                }

                final TextView tv = lrcText;

                // Height is known only after layout; the one-shot pre-draw listener records it and
                // removes itself so it runs once per view.
                ViewTreeObserver vto = tv.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        tv.getViewTreeObserver().removeOnPreDrawListener(this);
                        // The 30 covers the 15 px top and bottom margins of the line.
                        lrcHeight.add(tv.getMeasuredHeight() + 30);
                        return true;
                    }
                });

                tNow = tNow + 1;
            }
        }


        TextView srcText = new TextView(this);;

        // Picks a label for the server's "from" code; an unknown code leaves the label empty, and
        // a null code throws here after all lines are built.
        switch (lrcFrom){
            case "bt":
                srcText.setText("歌词来源:Nimbus用户标记（未审核）");
                break;
            case "b":
                srcText.setText("歌词来源:Nimbus用户标记");
                break;
            case "gi":
                srcText.setText("歌词来源:Nimbus歌词服务器2");
                break;
            case "g":
                srcText.setText("歌词来源:Nimbus歌词服务器1");
                break;
            case "ny":
                srcText.setText("歌词来源:网易云音乐");
                break;
            case "qq":
                srcText.setText("歌词来源:QQ音乐");
                break;
            case "ndw":
                srcText.setText("歌词来源:Lyricify歌词服务器");

        }

        srcText.setGravity(Gravity.CENTER);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 25;
        params.bottomMargin  = 10;
        srcText.setLayoutParams(params);
        srcText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            srcText.setId(View.generateViewId());
        }

        srcText.setTextColor(getResources().getColor(R.color.colorText));

        try {
            if (isFont){
                srcText.setTypeface(t);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The label is added last, after every lyric line.
        ll_lrc.addView(srcText);

    }

    /**
     * Downloads the image at imgBdUrl on a new thread, shows it, then derives window colours from
     * its Palette and reports the swatches to a colour endpoint.
     */
    private void setBackground(final String imgBdUrl){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.pb_imgLoading).setVisibility(View.VISIBLE);
                    }
                });

                // Blocking download, which is why this runs off the UI thread.
                final Bitmap bitmap = getBitmapFromUrl(imgBdUrl);

                // Stored even when null, so share and album-art taps then have no bitmap to write.
                imgBitmap = bitmap;



                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.pb_imgLoading).setVisibility(View.GONE);
                        ((ImageView)findViewById(R.id.iv_albumImg)).setImageBitmap(bitmap);
                    }
                });

                // Without a bitmap, the image view is cleared and no colours change.
                if (bitmap == null){
                    return;
                }

                Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {


                        // Night mode uses a dark vibrant to dark muted gradient, day mode the
                        // light pair; each falls back to its muted swatch alone, then to the theme
                        // background.
                        if (getApplicationContext().getResources().getConfiguration().uiMode == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)){
                            int bgBackgroundColor = 0;
                            int navBackgroundColor = 0;

                            try {
                                // A swatch missing from the image makes getRgb throw on null,
                                // which moves to the muted-only fallback.
                                bgBackgroundColor = palette.getDarkVibrantSwatch().getRgb();
                                navBackgroundColor = palette.getDarkMutedSwatch().getRgb();

                                int finalBgBackgroundColor1 = bgBackgroundColor;
                                backgroundColor = bgBackgroundColor;
                                // The gradient runs top to bottom from the vibrant colour to the
                                // muted one, matching the status bar and navigation bar colours.
                                final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgBackgroundColor, navBackgroundColor });
                                final GradientDrawable grad2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgBackgroundColor, 0});
                                int finalNavBackgroundColor = navBackgroundColor;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.main_RL).setBackground(grad);

                                        getWindow().setStatusBarColor(finalBgBackgroundColor1);
                                        getWindow().setNavigationBarColor(finalNavBackgroundColor);

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();

                                try {
                                    bgBackgroundColor = palette.getDarkMutedSwatch().getRgb();
                                    int finalBgBackgroundColor = bgBackgroundColor;
                                    backgroundColor = bgBackgroundColor;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            findViewById(R.id.main_RL).setBackgroundColor(finalBgBackgroundColor);

                                            getWindow().setStatusBarColor(finalBgBackgroundColor);
                                            getWindow().setNavigationBarColor(finalBgBackgroundColor);
                                        }
                                    });
                                }catch (Exception e2) {
                                    e2.printStackTrace();
                                    // Final fallback when neither swatch exists: theme background
                                    // for the layout and both system bars.
                                    backgroundColor = getResources().getColor(R.color.colorBackground);
                                    findViewById(R.id.main_RL).setBackgroundColor(getResources().getColor(R.color.colorBackground));
                                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorBackground));
                                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorBackground));
                                }
                            }
                        }else{
                            int bgBackgroundColor = 0;
                            int navBackgroundColor = 0;

                            try {
                                bgBackgroundColor = palette.getLightVibrantSwatch().getRgb();
                                navBackgroundColor = palette.getLightMutedSwatch().getRgb();

                                backgroundColor = bgBackgroundColor;

                                int finalBgBackgroundColor1 = bgBackgroundColor;
                                int finalNavBackgroundColor = navBackgroundColor;
                                final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgBackgroundColor, navBackgroundColor });
                                final GradientDrawable grad2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bgBackgroundColor, 0});
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.main_RL).setBackgroundDrawable(grad);

                                        getWindow().setStatusBarColor(finalBgBackgroundColor1);
                                        getWindow().setNavigationBarColor(finalNavBackgroundColor);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();

                                try {
                                    bgBackgroundColor = palette.getLightMutedSwatch().getRgb();
                                    int finalBgBackgroundColor = bgBackgroundColor;
                                    backgroundColor = bgBackgroundColor;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.main_RL).setBackgroundColor(finalBgBackgroundColor);

                                            getWindow().setStatusBarColor(finalBgBackgroundColor);
                                            getWindow().setNavigationBarColor(finalBgBackgroundColor);
                                        }
                                    });
                                }catch (Exception e2) {
                                    e2.printStackTrace();
                                    backgroundColor = getResources().getColor(R.color.colorBackground);


                                    findViewById(R.id.main_RL).setBackgroundColor(getResources().getColor(R.color.colorBackground));

                                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorBackground));
                                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorBackground));
                                }
                            }
                        }

                        // Reports the six swatches for oldId on another thread; missing swatches
                        // are sent as the text "null".
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String lv_s = "null";
                                    String v_s = "null";
                                    String dv_s = "null";
                                    String lm_s = "null";
                                    String m_s = "null";
                                    String dm_s = "null";

                                    if (palette.getLightVibrantSwatch() != null) {
                                        int color = palette.getLightVibrantSwatch().getRgb();
                                        // Negative colour ints are negated before hex encoding.
                                        if (color < 0){
                                            color = -color;
                                        }
                                        lv_s = toHexEncoding(color);
                                    }
                                    if (palette.getVibrantSwatch() != null) {
                                        int color = palette.getVibrantSwatch().getRgb();
                                        if (color < 0){
                                            color = -color;
                                        }
                                        v_s = toHexEncoding(color);
                                    }
                                    if (palette.getDarkVibrantSwatch() != null) {
                                        dv_s = String.valueOf(palette.getDarkVibrantSwatch().getRgb());
                                        int color = palette.getDarkVibrantSwatch().getRgb();
                                        if (color < 0){
                                            color = -color;
                                        }
                                        dv_s = toHexEncoding(color);
                                    }
                                    if (palette.getLightMutedSwatch() != null) {
                                        int color = palette.getLightMutedSwatch().getRgb();
                                        if (color < 0){
                                            color = -color;
                                        }
                                        lm_s = toHexEncoding(color);
                                    }
                                    if (palette.getMutedSwatch() != null) {
                                        int color = palette.getMutedSwatch().getRgb();
                                        if (color < 0){
                                            color = -color;
                                        }
                                        m_s = toHexEncoding(color);
                                    }
                                    if (palette.getDarkMutedSwatch() != null) {
                                        int color = palette.getDarkMutedSwatch().getRgb();
                                        if (color < 0){
                                            color = -color;
                                        }
                                        dm_s = toHexEncoding(color);
                                    }

                                    OkHttpClient okHttpClient = new OkHttpClient();

                                    Request onr = null;
                                    onr = new Request.Builder()
                                            .url("http://" + "e.ndw.example" + ":" + "8000" + "/colors/?id=" + oldId + "&lv=" + lv_s + "&v=" + v_s + "&dv=" + dv_s + "&lm=" + lm_s + "&m=" + m_s + "&dm=" + dm_s)
                                            .get()
                                            .build();

                                    // The response is closed unread; failures are only logged.
                                    okHttpClient.newCall(onr).execute().close();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking download and decode with 5 s connect and read timeouts; returns null on any
     * failure. Must be called off the UI thread.
     */
    public Bitmap getBitmapFromUrl(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);

            is = new BufferedInputStream(connection.getInputStream());

            // decodeStream returns null for data it cannot decode, which callers treat like a
            // failed download.
            bitmap = BitmapFactory.decodeStream(is);

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (connection != null) {
                // The connection is disconnected on both success and failure.
                connection.disconnect();
            }
        }




        return bitmap;
    }

    /**
     * Entry point for track metadata: sets the progress maximum, and when the id or lyric source
     * changed, records title, artist, id and source, shows the names and starts getLrc.
     */
    public void setNowSong(long nowTime, final String nowId, final String nowSinger, final String nowName, final int trackLengthSec){
        this.trackLengthInSec = trackLengthSec;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ProgressBar) findViewById(R.id.pb_songProgress)).setMax((int) trackLengthSec);
            }
        });


        SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);

        String lrcS = sp.getString("lrcS", "qq");

                // Uses the same change test as onPlayChange; whichever call updates oldId first
                // triggers the single getLrc for a track.
                if (!nowId.equals(oldId) || !oldLrcS.equals(lrcS)){
                    oldId = nowId;

                    oldLrcS = lrcS;

                    oldSinger = nowSinger;
                    oldName = nowName;

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.tv_songName)).setText(nowName);
                            ((TextView) findViewById(R.id.tv_singerName)).setText(nowSinger);
                        }
                    });

                    getLrc(nowName, nowSinger, nowId);
                }
    }

    private void sendLrcId(String id){
        sendLrcId(id, false);
    }

    /**
     * Sends the user-entered lyric id with the current isrc on a new thread while a non-cancelable
     * loading dialog is shown; netease selects which of the two marking paths is used.
     */
    private void sendLrcId(final String id, final boolean netease){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the UI runnables share the dialog reference. Both
                // runnables are posted from this worker in order, so the dialog is shown before
                // either dismiss runs.
                final Dialog[] loadingDialog = {null};

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View dialog_login = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_logindialog, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        builder.setView(dialog_login)
                                .setCancelable(false);

                        loadingDialog[0] = builder.show();
                    }
                });

                OkHttpClient okHttpClient = new OkHttpClient();

                Request req = null;
                try {
                    // The id is URL-encoded as UTF-8 so spaces and symbols survive in the query
                    // string.
                    if (netease){
                        req = new Request.Builder()
                                .url("http://" + "203.0.113.7:7777" + "/netimark?sid=" + isrc + "&qid=" + URLEncoder.encode(id, "UTF-8"))
                                .get()
                                .build();
                    }else{
                        req = new Request.Builder()
                                .url("http://" + "203.0.113.7:7777" + "/qqimark?sid=" + isrc + "&qid=" + URLEncoder.encode(id, "UTF-8"))
                                .get()
                                .build();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Response response = null;

                String body = null;
                try {
                    // A failed request sets body to "", which falls into the error toast.
                    response = okHttpClient.newCall(req).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    body = "";
                }
                if (body != null){
                    // Only the exact body "OK" counts as success.
                    if (body.equals("OK")){

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadingDialog[0].dismiss();

                                Toast.makeText(MainActivity.this, getResources().getString(R.string.mark_success), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }else{
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadingDialog[0].dismiss();

                                Toast.makeText(MainActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }
        }).start();
    }

    /**
     * Lets other code set the playback position and play state directly; the next timer tick
     * re-runs the line search.
     */
    public void setIsPlaying(long newNowTime, boolean isP){
        this.nowTime = newNowTime;
        this.isPlaying = isP;
    }

    /**
     * Returns the text between the first left and the next right found after it, or "" if right is
     * missing. When left is absent, a one-character left makes the start 0: getStringMid("abc]",
     * "[", "]") gives "abc".
     */
    public String getStringMid(String s, String left, String right){
        try {
            return s.substring(s.indexOf(left) + left.length(), s.indexOf(right, s.indexOf(left) + 1));
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Adds 1 to the found index, so it only works with one-character delimiters, which is all that
     * is passed here; a missing delimiter returns the whole string.
     */
    public String getStringRight(String s, String right){
        try {
            return s.substring(s.lastIndexOf(right) + 1);
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Text before the first occurrence of left; a missing delimiter makes substring throw and ""
     * is returned.
     */
    public String getStringLeft(String s, String left){
        try {
            return s.substring(0, s.indexOf(left));
        }catch (Exception e){
            return "";
        }
    }

    /**@param color
     * @return 转化后的字符串
     */
    public static String toHexEncoding(int color) {
        // Builds six lowercase hex digits from the red, green and blue channels, ignoring alpha
        // and padding each to two digits. Example: r 5, g 200, b 16 give "05", "c8", "10", so
        // "05c810".
        String R,G,B;
        StringBuffer sb = new StringBuffer();
        R = Integer.toHexString(Color.red(color));
        G = Integer.toHexString(Color.green(color));
        B = Integer.toHexString(Color.blue(color));
        //判断获取到的R,G,B值的长度 如果长度等于1 在前面补0
        R = R.length() ==1 ? "0" + R : R;
        G = G.length() ==1 ? "0" + G : G;
        B = B.length() ==1 ? "0" + B : B;
        sb.append(R);
        sb.append(G);
        sb.append(B);
        return sb.toString();
    }

    /**
     * 写文件到SDcard
     *
     * @param SDCardFileStr
     * @param input_Str
     */
    public boolean writeStringFile(String SDCardFileStr, String input_Str)
    {
        Environment.getExternalStorageDirectory();

        FileOutputStream fOut = null;

        try
        {
            try
            {
                // Writes the string's bytes in the platform default charset to a file under the
                // external storage root, replacing any existing content; returns true on success,
                // false on IOException, and closes the stream in every case.
                fOut = new FileOutputStream(Environment.getExternalStorageDirectory()
                        + "/" + SDCardFileStr);

                fOut.write(input_Str.getBytes());
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return false;
            }

            return true;
        }

        finally
        {
            if (fOut != null)
            {
                try
                {
                    fOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Reads from a fixed path under /mnt/sdcard/ with one read call into a 2014-byte buffer, so
     * only what that call returns is decoded; an IOException returns "".
     */
    private String readStringFile(String SDCardFileStr)
    {
        FileInputStream fIn = null;

        try
        {
            try
            {
                fIn = new FileInputStream("/mnt/sdcard/" + SDCardFileStr);

                byte[] buffer = new byte[2014];

                int length = fIn.read(buffer);

                return new String(buffer,0,length);
            }
            catch (IOException e)
            {
                return "";
            }

        }
        finally
        {
            if (fIn != null)
            {
                try
                {
                    fIn.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The result comes from the fixed directory path alone, resolved relative to the working
     * directory; any exception falls through to false.
     */
    public boolean fileIsExists(String filename){
        boolean isExists = false;
        try {
            Environment.getExternalStorageDirectory();

            String strDir = "data/data/com.galderio.lyricist/";

            File dir = new File(strDir);

            if (!dir.exists()){
                return false;
            }else{
                return true;
            }
        } catch (Exception e) {
        }
        return isExists;
    }


    /**
     * Resolves colorResId to a colour and applies it to the status bar on API 21 and later; errors
     * are only logged.
     */
    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(colorResId));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void smoothSetTvPaddingTop(final TextView tv, final int setTo, final int time){
        smoothSetTvPaddingTop(tv, setTo, time, false);
    }
    /**
     * Animates top and bottom padding towards setTo over about time milliseconds on a worker
     * thread, posting each step to the UI thread; with commeback it then animates back and
     * restores the original paddings.
     */
    private void smoothSetTvPaddingTop(final TextView tv, final int setTo, final int time, final boolean commeback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int sSize = tv.getPaddingTop();
                int sBo = tv.getPaddingBottom();

                // The step size and pause are derived from distance against duration. Example: 0
                // to 40 px over 400 ms gives setTime 10, uSize 1 and 40 steps; 0 to 100 px over 20
                // ms gives uSize 5, setTime 1 and 20 steps.
                int dPxTop = setTo - sSize;

                int setTime = 1;

                if (time > dPxTop){
                    setTime = time / dPxTop;
                }

                int uSize = 1;

                if (time < dPxTop){
                    uSize = (dPxTop / time);

                    setTime = 1;
                }

                if (time == dPxTop){
                    uSize = 1;
                    setTime = 1;
                }
                final int USize = uSize;

                // Number of steps, each adding roughly uSize pixels.
                int end = dPxTop / USize;

                for (int i = 1; i <= end; i++) {
                    int uNum = USize;
                    // The pause grows with i: for the 0 to 40 example it runs from 10 − 20 + 0 =
                    // −10 up to 10 at the last step. Negative values make sleep throw, and the
                    // empty catch skips the pause, so early steps run back to back.
                    int setNum = (setTime - end / 2) + (i/2);

                    // Steps 1 and 2 add one extra pixel, steps 13, 15, 17 and 19 one fewer, and
                    // all others uSize.
                    if (i <= 3){
                        uNum = USize + 1;
                    }
                    if (i > 2 && i <= 12){
                        uNum = USize;
                    }


                    if (i == 14 || i == 16 || i == 18 || i == 20){
                        uNum = USize;
                    }

                    if (i == 13 || i == 15 || i == 17 || i == 19){
                        uNum =USize - 1;
                    }

                    final int finalUSize = uNum;

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop() + finalUSize, tv.getPaddingRight(), tv.getPaddingBottom() + finalUSize);
                        }
                    });

                    try {
                        Thread.sleep(setNum);
                    }catch (Exception e){

                    }
                }

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Snaps to the exact target afterwards, so rounding in the per-step sizes
                        // does not accumulate.
                        tv.setPadding(tv.getPaddingLeft(), setTo, tv.getPaddingRight(), sBo + setTo);
                    }
                });


                // The return trip removes uSize per step with the same pauses, then restores the
                // paddings read at the start.
                if (commeback){
                    for (int i = 1; i <= end; i++) {

                        int setNum = (setTime - end / 2) + (i/2);

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop() - USize, tv.getPaddingRight(), tv.getPaddingBottom() - USize);
                            }
                        });

                        try {
                            Thread.sleep(setNum);
                        }catch (Exception e){

                        }
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setPadding(tv.getPaddingLeft(), sSize, tv.getPaddingRight(), sBo);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns the navigation bar height when one is present, else 0.
     */
    public static int getNavigationBarHeight(Activity activity) {
        //判断是否存在导航栏

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            Point point2 = new Point();
            defaultDisplay.getSize(point);
            defaultDisplay.getRealSize(point2);
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int height = resources.getDimensionPixelSize(resourceId);
            // A bar counts as present when the real display is taller than the usable area by more
            // than the bar height minus 10. Example: real 2340, usable 2214, bar 126 gives 126 >
            // 116, so 126.
            if (point2.y - point.y > height - 10) {
                return height;
            } else {
                return 0;
            }
        } else {
            // Before API 17 a device with neither a permanent menu key nor a back key is taken to
            // have an on-screen bar.
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                //判断存在导航栏，返回导航栏高度
                Resources resources = activity.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * True when assets/fonts/ contains a file whose name equals fontName with surrounding
     * whitespace trimmed; a listing failure returns false.
     */
    private boolean isFontsExists(String fontName){
        AssetManager assetMgr = this.getAssets();

        String[] files = null;
        try {
            files = assetMgr.list("fonts/");
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }

        for(int i = 0; i < files.length; i++) {
            Log.e("names", files[i]);
            if(files[i].equals(fontName.trim()) == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls AppOpsManager.checkOp through reflection with op code 24, the calling uid and this
     * package; only MODE_ALLOWED returns true, and any exception returns false.
     */
    public boolean checkAlertWindowsPermission(Context context){
        try{
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if(object == null) {
                return false;
            }
            Class opsClass = object.getClass();
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            Method method = opsClass.getMethod("checkOp", paramTypes);
            if(method == null) {
                return false;
            }
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(24);
            // Outside an incoming binder call, getCallingUid returns this process's own uid.
            args[1] = Binder.getCallingUid();
            args[2] = context.getPackageName();
            int mode = ((Integer)method.invoke(object, args)).intValue();
            return mode == AppOpsManager.MODE_ALLOWED;
        }catch(Exception ex){
        }
        return false;
    }

    /**
     * Requests a romaji rendering of every line once per loaded lyric, one thread per line, and
     * shows each result under its line as it arrives.
     */
    private void getRomaji(){
        if (!setedRomaji){
            setedRomaji = true;


            // Each request captures its index fi, so replies arriving in any order fill the
            // matching romaji view.
            for (int i = 0; i < lrcTextId.size(); i++) {
                final int fi = i;
                String postJson = "";
                try {
                    // Sends the line text with target "romaji", mode "spaced" and the "passport"
                    // romanisation system.
                    postJson = new JSONObject()
                            .put("str", ((TextView)findViewById(lrcTextId.get(fi))).getText().toString())
                            .put("to", "romaji")
                            .put("mode", "spaced")
                            .put("romajiSystem", "passport")
                            .toString();
                }catch (JSONException e){
                    e.printStackTrace();
                }
                final String post = postJson;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String body = null;
                        try {

                            OkHttpClient okHttpClient = new OkHttpClient();

                            Request req = new Request.Builder()
                                    .url("https://api.kuroshiro.org/convert")
                                    .post(RequestBody.create(MediaType.parse("application/json"), post))
                                    .build();

                            Response response = okHttpClient.newCall(req).execute();

                            body = response.body().string();
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                        // A failed request leaves its romaji view hidden; setedRomaji stays true,
                        // so nothing is retried until the next lyric load.
                        if (body != null){
                            String finalBody = body;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The "result" field becomes the visible romaji text; a
                                        // reply without it, or views already replaced by a reload,
                                        // only logs.
                                        JSONObject js = new JSONObject(finalBody);

                                        ((TextView)findViewById((romajiLrcTextId.get(fi)))).setText(js.getString("result"));
                                        ((TextView)findViewById((romajiLrcTextId.get(fi)))).setVisibility(View.VISIBLE);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Called only after the agreement is accepted, either right then or on a later launch.
     */
    private void UMinit(){
        try {
            // Initialises Umeng with the app key from resources and the channel field, then turns
            // on automatic page collection; failures are only logged.
            UMConfigure.init(this,getResources().getString(R.string.umeng_appkey),channel, UMConfigure.DEVICE_TYPE_PHONE,null);

            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            Log.e("UMConfigure", "started:" + UMConfigure.getInitStatus());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
