/*
 * Animates lyric lines on a background thread. Each TextView slides up by a tenth of its own
 * height over its line's length. Between lines the thread sleeps for the gap to the next line's
 * start time. The first line starts at once, whatever its startTime is.
 */
package com.galderio.lyricify.more;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.List;

public class TextLrcPlayer {
    //按Lrc实时更新TextView
    public static void startTextAnim(List<TextView> textViews, List<textLrcTime> lrcTimes){
        // lrcTimes must be at least as long as textViews. Start times must not decrease, because a
        // negative sleep throws.
        new Thread(() -> {
            for (int i=0; i<textViews.size(); i++){
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.1f);
                translateAnimation.setDuration(lrcTimes.get(i).length);
                // Views are only animated on their own (UI) thread.
                TextView textView = textViews.get(i);
                textView.post(() -> textView.startAnimation(translateAnimation));
                if (i+1<textViews.size()){
                    try {
                        // Example: start times 1000 and 3500 give a 2500 ms sleep. No sleep
                        // follows the last line.
                        Thread.sleep(lrcTimes.get(i+1).startTime-lrcTimes.get(i).startTime);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }).start();
    }

    /**
     * Both values are milliseconds, since they feed setDuration and Thread.sleep.
     */
    public static class textLrcTime{
        int startTime;
        int length;
    }
}
