/*
 * Second stage of dot 1's exit. runRoundAnimation creates one per gap, and it logs when
 * round_last_big1 starts. When that animation ends, it starts round_last_small1 on dot 1 and
 * attaches RoundLast1EndListener, which hides the dot afterwards.
 */
package com.galderio.lyricify;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundLast1Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundLast1Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        Log.e("last1", "start");

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation aE = AnimationUtils.loadAnimation(owner.activity, R.anim.round_last_small1);
        aE.setAnimationListener(new RoundLast1EndListener(owner.activity, roundGroup));
        owner.activity.runOnUiThread(() -> roundGroup.iv1.startAnimation(aE));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
