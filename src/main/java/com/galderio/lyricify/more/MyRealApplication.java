/*
 * Gates hot-patch loading at startup: Sophix is asked to query and load a new patch only when the
 * saved agreement value equals the current agreement version resource and the build channel isn't
 * "test".
 */
package com.galderio.lyricify.more;

import android.app.Application;
import android.content.SharedPreferences;

import com.galderio.lyricify.R;
import com.taobao.sophix.SophixManager;

import java.util.Objects;

public class MyRealApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        if(Objects.equals(sharedPreferences.getString("agreement", ""), getString(R.string._agreementVer))){
            if(!Objects.equals(getString(R.string._channel), "test")) {
                SophixManager.getInstance().queryAndLoadNewPatch();
            }
        }
    }
}
