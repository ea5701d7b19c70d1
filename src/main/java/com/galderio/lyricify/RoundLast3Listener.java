/*
 * Second stage of dot 3's exit, created once per gap by runRoundAnimation. When round_last_big3
 * ends, it starts round_last_small3 on dot 3 and attaches RoundLast3EndListener, which hides the
 * dot afterwards.
 */
package com.galderio.lyricify;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundLast3Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundLast3Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation aE = AnimationUtils.loadAnimation(owner.activity, R.anim.round_last_small3);
        aE.setAnimationListener(new RoundLast3EndListener(owner.activity, roundGroup));
        owner.activity.runOnUiThread(() -> roundGroup.iv3.startAnimation(aE));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
