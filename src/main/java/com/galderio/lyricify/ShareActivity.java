/*
 * Builds a shareable lyric card. onCreate fills the card from the starting intent (track name,
 * artist, lyric, background color) and from the app-private image share.png, then fetches a QR
 * code of the track's Spotify page on a worker thread. Two switches show or hide the QR image and
 * the second image view, and the lyric font follows the lrcFont preference. Both buttons hide the
 * setting panel, capture the screen through ScreenShort and save the capture as a PNG. Finish then
 * indexes the file and confirms it in a dialog, while share sends it through a chooser; saveFailed
 * handles the empty path that marks a failed save.
 */
package com.galderio.lyricify;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galderio.lyricify.share.ScreenShort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ShareActivity extends AppCompatActivity {
    private LinearLayout ll_share_setting;
    private Button btn_share_finish;
    private Button btn_share_share;
    private ImageView iv_share_background;
    private RelativeLayout rl_share_main;
    private TextView tv_share_name;
    private TextView tv_share_singer;
    private TextView tv_share_lrc;
    private ImageView iv_share_code;
    private ImageView iv_share_iron;
    private ProgressBar pb_share_imgLoading;
    private Switch swi_share_code;
    private Switch swi_share_iron;
    /**
     * ARGB card color; its RGB part also becomes the QR code's background color.
     */
    private int backgroundColor;
    private String name;
    private String singer;
    private String lrc;
    private String id;
    /**
     * Track page address built from id; this is the value encoded in the QR code.
     */
    private String link;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        try {
            // getSupportActionBar can return null, and the catch keeps that from stopping
            // onCreate.
            getSupportActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }
        btn_share_finish = findViewById(R.id.btn_share_finish);
        btn_share_share = findViewById(R.id.btn_share_share);
        ll_share_setting = findViewById(R.id.ll_share_setting);
        iv_share_background = findViewById(R.id.iv_share_background);
        rl_share_main = findViewById(R.id.rl_share_main);
        tv_share_name = findViewById(R.id.tv_share_name);
        tv_share_singer = findViewById(R.id.tv_share_singer);
        tv_share_lrc = findViewById(R.id.tv_share_lrc);
        iv_share_code = findViewById(R.id.iv_share_code);
        iv_share_iron = findViewById(R.id.iv_share_iron);
        pb_share_imgLoading = findViewById(R.id.pb_share_imgLoading);
        swi_share_code = findViewById(R.id.swi_share_code);
        swi_share_iron = findViewById(R.id.swi_share_iron);

        try {
            // All intent reads sit in one try, so an exception here skips the remaining lines of
            // this block but not the listeners set up below.
            backgroundColor = getIntent().getIntExtra("backgroundColor",
                    getResources().getColor(R.color.colorBackground));
            name = getIntent().getStringExtra("name");
            singer = getIntent().getStringExtra("singer");
            lrc = getIntent().getStringExtra("lrc");
            id = getIntent().getStringExtra("id");
            link = "https://open.spotify.com/track/"+id;

            Bitmap imgBitmap = null;
            try {
                // A missing or undecodable share.png leaves imgBitmap null, and the background
                // view keeps its layout image.
                FileInputStream fin = openFileInput("share.png");
                imgBitmap = BitmapFactory.decodeStream(fin);
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (imgBitmap != null){
                iv_share_background.setImageBitmap(imgBitmap);
            }

            // The getIntExtra default already covers a missing extra, so this catches an extra
            // sent as 0 (fully transparent black) and swaps in colorBackground.
            if (backgroundColor==0){// 如果沒取的到，使用 colorBackground
                backgroundColor = getResources().getColor(R.color.colorBackground);
            }
            rl_share_main.setBackgroundColor(backgroundColor);
            Log.e("backgroundColor",String.valueOf(backgroundColor));
            Log.e("COLOR",toHexEncoding(backgroundColor));
            tv_share_name.setText(name);
            tv_share_singer.setText(singer);
            tv_share_lrc.setText(lrc);
        }catch (Exception e){
            e.printStackTrace();
        }

        // uiMode packs type bits and night bits, so this equality matches only a normal-type
        // device in night mode. Other UI types keep the default drawable even at night.
        if(getApplicationContext().getResources().getConfiguration().uiMode
                == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)){
            iv_share_iron.setImageDrawable(getResources().getDrawable(R.drawable.icon_addtext_frame_dark_ziped));
        }
        btn_share_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ll_share_setting.setVisibility(View.GONE);

                    // The panel was hidden just before this capture. saveFailed shows it again if
                    // the save fails; after a successful save it stays hidden until the activity
                    // closes.
                    final Bitmap bitmap = ScreenShort.takeScreenShort(ShareActivity.this);
                    // The millisecond timestamp gives each save a different name, so earlier cards
                    // are not overwritten.
                    File file = saveBitmap("share", "share" + System.currentTimeMillis() + ".png", bitmap);
                    if (saveFailed(file)) return;
                    // The media-scanner broadcast asks the system to index the new file, so
                    // gallery apps can list it.
                    Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scannerIntent.setData(Uri.fromFile(file));
                    sendBroadcast(scannerIntent);

                    Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_saveTo) + file.getPath(), Toast.LENGTH_SHORT).show();

                    // Title and message use the same string. OK dismisses the dialog and closes
                    // the activity.
                    new AlertDialog.Builder(ShareActivity.this)
                            .setTitle(getResources().getString(R.string.share_successfully))
                            .setMessage(getResources().getString(R.string.share_successfully))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        btn_share_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_share_setting.setVisibility(View.GONE);

                final Bitmap bitmap = ScreenShort.takeScreenShort(ShareActivity.this);
                File file = saveBitmap("share", "share" + System.currentTimeMillis() + ".png", bitmap);
                if (saveFailed(file)) return;

                try{
                    Intent intent=new Intent(Intent.ACTION_SEND);
                    // Matches the PNG format written by saveBitmap.
                    intent.setType("image/png");
                    // A content Uri from the app's FileProvider, which the receiving app may read.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".fileprovider", file));
                    // getUriForFile throws if the authority or the file's folder is not configured
                    // for a FileProvider. The catch then logs the error, and no chooser appears.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // createChooser shows the system app picker every time, titled with the given
                    // text.
                    startActivity(Intent.createChooser(intent, "Lyricist share"));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Once the image is saved, the activity closes whether or not the chooser started.
                finish();
            }
        });
        swi_share_code.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE removes the image and its layout space; VISIBLE restores both. The second
                // switch below does the same for the other image.
                if(isChecked)  iv_share_code.setVisibility(View.VISIBLE);
                else  iv_share_code.setVisibility(View.GONE);
            }
        });
        swi_share_iron.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)  iv_share_iron.setVisibility(View.VISIBLE);
                else  iv_share_iron.setVisibility(View.GONE);
            }
        });
        try {
            // Mode 0 is MODE_PRIVATE. Only the two known asset names change the typeface; the
            // default "system" and any other value keep the layout font.
            SharedPreferences settings = getSharedPreferences("SP", 0);
            String lrcFont = settings.getString("lrcFont","system");
            if (lrcFont.equals("adobeFont.otf")){
                Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/adobeFont.otf");
                tv_share_lrc.setTypeface(fontFace);
            }else if (lrcFont.equals("spotifyFont3Medium.otf")){
                Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/spotifyFont3Medium.otf");
                tv_share_lrc.setTypeface(fontFace);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // The link is URL-encoded so that its ':' and '/' stay inside one query value.
                    // Both colors are six hex digits, so a background of 0xFF121212 sends
                    // bgcolor=121212.
                    String url = "https://api.qrserver.com/v1/create-qr-code/?size=140x140&data="
                            + URLEncoder.encode(link, "UTF-8")
                            + "&bgcolor=" + toHexEncoding(backgroundColor)
                            + "&color=" + toHexEncoding(getResources().getColor(R.color.colorText));
                    Log.e("url",url);
                    // bitmap is null on any fetch failure. setImageBitmap(null) then clears the
                    // view, and the progress bar is hidden either way.
                    final Bitmap bitmap = getBitmapFromUrl(url);
                    ShareActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv_share_code.setImageBitmap(bitmap);
                            pb_share_imgLoading.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * Uses 5-second connect and read timeouts. It returns null on any exception or undecodable
     * body and disconnects in finally whenever a connection was opened.
     */
    public Bitmap getBitmapFromUrl(String imgUrl){
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn=(HttpURLConnection)new URL(imgUrl).openConnection();

            conn.setReadTimeout(5 * 1000);

            // 設定連線 timeout
            conn.setConnectTimeout(5 * 1000);


            InputStream bis = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }
    /** For an unsaved card (an empty path): brings the panel back and shows ERROR. */
    private boolean saveFailed(File file) {
        // saveBitmap signals failure only through an empty path, so any non-empty path counts as
        // saved.
        if (!file.getPath().isEmpty()) return false;
        ll_share_setting.setVisibility(View.VISIBLE);
        Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
        return true;
    }
    /**
     * requestPermissions only starts the prompt and returns at once, so until the permission is
     * granted nothing is written. Any failure returns a File with an empty path.
     */
    public File saveBitmap(String folderName, String fileName, Bitmap bitmap){
        ActivityCompat.requestPermissions(ShareActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                222);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return new File("");
        try {
            // Files go under the external storage root in Lyricist/<folderName>; missing folders
            // are created, and the mkdirs result is only logged.
            File folder = new File(Environment.getExternalStorageDirectory(), "Lyricist/"+folderName);
            if(!folder.exists()){
                Log.e("mkdirs", String.valueOf(folder.mkdirs()));
            }
            File file = new File(folder, fileName);
            if(!file.exists()){
                file.createNewFile();
            }
            // An existing file is truncated; quality 100 has no effect because PNG is lossless.
            FileOutputStream outs = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outs);
            outs.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File("");

    }
    /**
     * Turns a color into six lowercase hex digits RRGGBB, padding each channel to two digits and
     * dropping alpha. For 0xFF0A80FF: red 10 gives "a", padded to "0a"; green 128 gives "80"; blue
     * 255 gives "ff". The result is "0a80ff".
     */
    public static String toHexEncoding(int color) {
        StringBuffer buf = new StringBuffer();
        String R, G, B;
        String b_R = Integer.toHexString(Color.red(color));
        String b_G = Integer.toHexString(Color.green(color));
        String b_B = Integer.toHexString(Color.blue(color));
        R = b_R.length() == 1 ? "0" + b_R : b_R;
        G = b_G.length() == 1 ? "0" + b_G : b_G;
        B = b_B.length() == 1 ? "0" + b_B : b_B;
        buf.append(R);
        buf.append(G);
        buf.append(B);

        return buf.toString();
    }

}
