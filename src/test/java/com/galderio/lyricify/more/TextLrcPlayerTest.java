/*
 * Checks the timing of startTextAnim. Two TextViews record each startAnimation call with the line,
 * the duration and whether it came after the 1 s mark. They are passed with start times 0 and 1000
 * ms, and the main looper is idled until both have started.
 */
package com.galderio.lyricify.more;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TextLrcPlayerTest {
    /**
     * startTime sets when the line begins and length sets the animation's duration, as the
     * expected log shows.
     */
    private static TextLrcPlayer.textLrcTime time(int start, int length) {
        TextLrcPlayer.textLrcTime time = new TextLrcPlayer.textLrcTime();
        time.startTime = start;
        time.length = length;
        return time;
    }

    @Test
    public void eachLineMovesUpOverItsLengthInTurn() throws Exception {
        Activity screen = Robolectric.setupActivity(Activity.class);
        List<String> started = new CopyOnWriteArrayList<>();
        long begin = System.nanoTime();
        LinearLayout lines = new LinearLayout(screen);
        for (String name : new String[]{"first", "second"}) {
            lines.addView(new TextView(screen) {
                @Override
                public void startAnimation(Animation animation) {
                    // Labels each start as early or late against the 1 s mark, so small timing
                    // jitter does not matter.
                    started.add(name + " " + animation.getDuration() + ((System.nanoTime() - begin) >= 1_000_000_000L ? " late" : " early"));
                    super.startAnimation(animation);
                }
            });
        }
        screen.setContentView(lines);
        TextLrcPlayer.startTextAnim(List.of((TextView) lines.getChildAt(0), (TextView) lines.getChildAt(1)),
                List.of(time(0, 400), time(1000, 700)));
        // Posted work runs only when the main looper is idled; the loop gives up after 5 s.
        while (started.size() < 2 && System.nanoTime() - begin < 5_000_000_000L) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The first line animates for 400 ms at once; the second animates for 700 ms, starting
        // after 1 s.
        assertEquals(List.of("first 400 early", "second 700 late"), started);
    }
}
