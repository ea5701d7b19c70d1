// Stand-in for the hot-fix SDK, which is not served: written from the app's calls only.
package com.taobao.sophix;

/** The load-status callback that setPatchLoadStatusStub takes. */
public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
