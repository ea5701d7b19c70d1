/*
 * Keeps dot 1 pulsing while runRoundAnimation has animing set. Each finished animation increments
 * the shared Atimes1 counter and, if animing is still true, starts round_small1 on an odd count or
 * round_big1 on an even one, with fill-after and this listener attached again. Starting from
 * round_big1, the first end gives 1 and a shrink, and the next gives 2 and a grow. Nothing here
 * resets the counter, so across gaps the parity, not the animation that just ended, decides the
 * next step.
 */
package com.galderio.lyricify;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class RoundPulse1Listener implements Animation.AnimationListener {
    final LrcTimerTask owner;
    final AppleStyle.RoundGroup roundGroup;

    RoundPulse1Listener(LrcTimerTask owner, AppleStyle.RoundGroup rg) {
        this.owner = owner;
        this.roundGroup = rg;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.activity.Atimes1++;
        if (!owner.activity.animing) return;
        if (owner.activity.Atimes1 % 2 != 0) {
            Animation aniSmall1 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_small1);
            aniSmall1.setAnimationListener(this);
            aniSmall1.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv1.startAnimation(aniSmall1));
        } else {
            Animation aniBig1 = AnimationUtils.loadAnimation(owner.activity, R.anim.round_big1);
            aniBig1.setAnimationListener(this);
            aniBig1.setFillAfter(true);
            owner.activity.runOnUiThread(() -> roundGroup.iv1.startAnimation(aniBig1));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
