/*
 * Finishes the controls' fade-out by setting both control views GONE, so they take no touches and
 * the next touch or pause shows them again with a fade-in.
 */
package com.galderio.lyricify;

import android.view.View;
import android.view.animation.Animation;

class ControlHideListener implements Animation.AnimationListener {
    final LrcTimerTask owner;

    ControlHideListener(LrcTimerTask owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.activity.findViewById(R.id.ap_bv_ctrl).setVisibility(View.GONE);
        owner.activity.findViewById(R.id.ap_rv_ctrl).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
