/*
 * Keeps dot 2 pulsing while runRoundAnimation has animing set. Each finished animation increments
 * the shared Atimes2 counter and, if animing is still true, starts round_small2 on an odd count or
 * round_big2 on an even one, with fill-after and this listener attached again. Starting from
 * round_big2, the first end gives 1 and a shrink, and the next gives 2 and a grow. Nothing here
 * resets the counter, so across gaps the parity, not the animation that just ended, decides the
 * next step.
 */
package com.galderio.lyricify;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundPulse2Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundPulse2Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.activity.Atimes2++;
        if (!owner.activity.animing) return;
        if (owner.activity.Atimes2 % 2 != 0) {
            Animation aniSmall2 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_small2);
            aniSmall2.setAnimationListener(this);
            aniSmall2.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv2.startAnimation(aniSmall2));
        } else {
            Animation aniBig2 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_big2);
            aniBig2.setAnimationListener(this);
            aniBig2.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv2.startAnimation(aniBig2));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
