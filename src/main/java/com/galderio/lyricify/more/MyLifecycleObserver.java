/*
 * Shows the desktop lyric only while the observed lifecycle is paused: resuming removes it, and
 * pausing removes it before setting it again. This requires that MainActivity.getMainActivity() is
 * non-null.
 */
package com.galderio.lyricify.more;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.galderio.lyricify.MainActivity;

//前后台监听
public class MyLifecycleObserver implements LifecycleObserver{

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume(){
        MainActivity.getMainActivity().removeDesktopLrc();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause(){
        MainActivity.getMainActivity().removeDesktopLrc();
        MainActivity.getMainActivity().setDesktopLrc();
    }

}
