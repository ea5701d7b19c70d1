/*
 * Keeps dot 3 pulsing while runRoundAnimation has animing set. Each finished animation increments
 * the shared Atimes3 counter and, if animing is still true, starts round_small3 on an odd count or
 * round_big3 on an even one, with fill-after and this listener attached again. Starting from
 * round_big3, the first end gives 1 and a shrink, and the next gives 2 and a grow. Nothing here
 * resets the counter, so across gaps the parity, not the animation that just ended, decides the
 * next step.
 */
package com.galderio.lyricify;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundPulse3Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundPulse3Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.activity.Atimes3++;
        if (!owner.activity.animing) return;
        if (owner.activity.Atimes3 % 2 != 0) {
            Animation aniSmall3 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_small3);
            aniSmall3.setAnimationListener(this);
            aniSmall3.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv3.startAnimation(aniSmall3));
        } else {
            Animation aniBig3 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_big3);
            aniBig3.setAnimationListener(this);
            aniBig3.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv3.startAnimation(aniBig3));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
