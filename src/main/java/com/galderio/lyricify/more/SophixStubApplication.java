/*
 * Sets up the Sophix hot-patch manager as soon as the application's base context is attached, then
 * logs each patch load outcome. The app version comes from the package info, with a fixed string
 * used if that lookup throws. A status callback logs mode, code, info and patch version, and
 * clears local patches on code 13. The nested annotated class points the stub at
 * MyRealApplication, which later performs the patch query.
 */
package com.galderio.lyricify.more;

import android.content.Context;
import android.util.Log;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;

public class SophixStubApplication extends SophixApplication {

    private final String TAG = "SophixStubApplication";

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs before onCreate so initialize has finished before MyRealApplication calls
        // queryAndLoadNewPatch.
        initSophix();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initSophix() {
        Log.e(TAG, "initSophix");
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback keeps setAppVersion from receiving null when the package lookup fails.
            versionName = "1.0.4.221123";
        }
        SophixManager.getInstance().setContext(this)
                .setAppVersion(versionName)
                .setSecretMetaData(null, null, null)
                .setEnableDebug(false)
                .setEnableFullLog()
                .setPatchLoadStatusStub((mode, code, info, handlePatchVersion) -> {
                    Log.e(TAG, "修复模式：" + mode);
                    Log.e(TAG, "修复回调code：" + code);
                    Log.e(TAG, "修复信息：" + info);
                    Log.e(TAG, "修复版本：" + handlePatchVersion);
                    if (code == 1) {
                        // 表明补丁加载成功
                        Log.e(TAG, "补丁加载成功");
                    } else if (code == 12) {
                        // 表明新补丁生效需要重启
                        Log.e(TAG, "修复完毕需要重启");
                    } else if (code == 13) {
                        // 内部引擎异常, 清空本地补丁
                        SophixManager.getInstance().cleanPatches();
                        Log.e(TAG, "内部引擎异常, 清空本地补丁");
                    } else {
                        // 其它错误信息
                        Log.e(TAG, "其它错误信息, 查看PatchStatus类说明");
                    }
                }).initialize();
    }

    @SophixEntry(MyRealApplication.class)
    static class RealApplicationStub {}
}
