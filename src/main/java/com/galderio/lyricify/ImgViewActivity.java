/*
 * Shows an album image full size: onCreate decodes the app-private file albumImg.png into the
 * image view, and a button fetches a higher-resolution image from the URL held in MainActivity's
 * HDimg field. The fetch runs on a worker thread, and every view change is posted back with
 * runOnUiThread, with the imgBitmap field carrying the result between the threads. The toolbar's
 * up arrow closes the activity, and saveBitmap writes a bitmap as a PNG under external storage.
 */
package com.galderio.lyricify;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImgViewActivity extends AppCompatActivity {

    ImageView iv_ivActivity_album;
    Button btn_ivActivity_loadHDimg;
    Bitmap imgBitmap;
    ProgressBar pb_ivActivity_loading;
    LinearLayout ll_ivActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_view);

        iv_ivActivity_album = findViewById(R.id.iv_ivActivity_album);
        btn_ivActivity_loadHDimg = findViewById(R.id.btn_ivActivity_loadHDimg);
        pb_ivActivity_loading = findViewById(R.id.pb_ivActivity_loading);
        ll_ivActivity = findViewById(R.id.ll_ivActivity);
        //取得工具列
        ActionBar actionBar = getSupportActionBar();
        //讓它可以顯示返回鍵
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // 開啟顯示自定非預設內容
        actionBar.setDisplayShowCustomEnabled(true);


        try {
            // openFileInput reads from the app's private files directory. A missing file throws
            // FileNotFoundException, so the catch leaves imgBitmap null, and decodeStream also
            // returns null for undecodable data, so the view keeps its layout image in both cases.
            FileInputStream fin = openFileInput("albumImg.png");
            imgBitmap = BitmapFactory.decodeStream(fin);
            fin.close();
        } catch (IOException e) {
            imgBitmap = null;
            e.printStackTrace();
        }
        if (imgBitmap != null){
            iv_ivActivity_album.setImageBitmap(imgBitmap);
        }

        btn_ivActivity_loadHDimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android rejects network calls on the main thread with
                // NetworkOnMainThreadException, so the whole load runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_ivActivity_loadHDimg.setVisibility(View.GONE);
                                pb_ivActivity_loading.setVisibility(View.VISIBLE);
                            }
                        });
                        // Blocks this worker thread until the fetch ends; a failure of any kind
                        // comes back as null, not as an exception.
                        final Bitmap hdimgBitmap = getBitmapFromUrl(MainActivity.getMainActivity().HDimg);
                        if (hdimgBitmap!=null){
                            // Stored in the field because the posted runnable reads imgBitmap when
                            // it runs, not when it is created.
                            imgBitmap = hdimgBitmap;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_ivActivity_album.setImageBitmap(imgBitmap);
                                    pb_ivActivity_loading.setVisibility(View.GONE);
                                }
                            });
                        }else {
                            // On failure the button is shown again, so the user can retry the
                            // load.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImgViewActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                                    pb_ivActivity_loading.setVisibility(View.GONE);
                                    btn_ivActivity_loadHDimg.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

    }
    /**
     * Opens imgUrl with 5-second connect and read timeouts and decodes the response body as a
     * bitmap. Every exception is caught and yields null, including a malformed URL and an HTTP
     * error status, for which getInputStream throws. The connection is disconnected in finally
     * whenever it was opened.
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
    public File saveBitmap(String folderName, String fileName, Bitmap bitmap){
        // requestPermissions only starts the system prompt and returns at once, so the check on
        // the next line sees the state from before the user answers. Without the permission, the
        // method returns a File with an empty path.
        ActivityCompat.requestPermissions(ImgViewActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                222);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return new File("");
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "Lyricist/"+folderName);
            if(!folder.exists()){
                Log.e("mkdirs", String.valueOf(folder.mkdirs()));
            }
            File file = new File(folder, fileName);
            if(!file.exists()){
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so saving under the same name
            // overwrites it; PNG is lossless, so the quality value 100 has no effect.
            FileOutputStream outs = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outs);
            outs.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File("");

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // android.R.id.home is the up arrow enabled in onCreate; any other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
