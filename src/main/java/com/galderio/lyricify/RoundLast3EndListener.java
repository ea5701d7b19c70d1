/*
 * Final step of dot 3's exit: when round_last_small3 ends, dot 3 is made INVISIBLE. It keeps its
 * space in the row, and the row itself stays visible.
 */
package com.galderio.lyricify;

import android.view.View;
import android.view.animation.Animation;

class RoundLast3EndListener implements Animation.AnimationListener {
    final AppleStyle activity;
    final AppleStyle.RoundGroup group;

    RoundLast3EndListener(AppleStyle activity, AppleStyle.RoundGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.runOnUiThread(() -> group.iv3.setVisibility(View.INVISIBLE));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
