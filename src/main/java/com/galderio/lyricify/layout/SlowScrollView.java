/*
 * ScrollView whose smoothScrollToSlow animates scrollX and scrollY together towards a target over
 * a duration the caller chooses.
 */
package com.galderio.lyricify.layout;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that can scroll to a point over a given time. */
public class SlowScrollView extends ScrollView {
    public SlowScrollView(Context context) {
        super(context);
    }

    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * duration is in ms. The animation starts from the current scroll position, and each call
     * starts a new animator without cancelling an earlier one.
     */
    public void smoothScrollToSlow(int x, int y, int duration) {
        ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofInt("scrollX", x),
                PropertyValuesHolder.ofInt("scrollY", y)).setDuration(duration).start();
    }
}
