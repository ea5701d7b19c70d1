/*
 * Second stage of dot 2's exit, created once per gap by runRoundAnimation. When round_last_big2
 * ends, it starts round_last_small2 on dot 2 and attaches RoundLast2EndListener, which hides the
 * dot afterwards.
 */
package com.galderio.lyricify;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundLast2Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundLast2Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation aE = AnimationUtils.loadAnimation(owner.activity, R.anim.round_last_small2);
        aE.setAnimationListener(new RoundLast2EndListener(owner.activity, roundGroup));
        owner.activity.runOnUiThread(() -> roundGroup.iv2.startAnimation(aE));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
