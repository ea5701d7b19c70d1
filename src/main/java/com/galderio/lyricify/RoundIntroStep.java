/*
 * Carries one phase-one step of the dot fade to the UI thread, holding time1 and the runTime
 * captured when it was posted, and applies it through LrcTimerTask.applyRoundIntro.
 */
package com.galderio.lyricify;

final class RoundIntroStep implements Runnable {
    public final AppleStyle.RoundGroup group;
    public final long duration;
    public final long elapsed;

    RoundIntroStep(AppleStyle.RoundGroup group, long duration, long elapsed) {
        this.group = group;
        this.duration = duration;
        this.elapsed = elapsed;
    }

    @Override
    public final void run() {
        LrcTimerTask.applyRoundIntro(group, duration, elapsed);
    }
}
