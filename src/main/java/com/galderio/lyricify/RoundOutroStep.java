/*
 * Carries one phase-two step of the dot fade to the UI thread, holding time1 and the runTime
 * captured when it was posted, and applies it through LrcTimerTask.applyRoundOutro.
 */
package com.galderio.lyricify;

final class RoundOutroStep implements Runnable {
    public final AppleStyle.RoundGroup group;
    public final long duration;
    public final long elapsed;

    RoundOutroStep(AppleStyle.RoundGroup group, long duration, long elapsed) {
        this.group = group;
        this.duration = duration;
        this.elapsed = elapsed;
    }

    @Override
    public final void run() {
        LrcTimerTask.applyRoundOutro(group, duration, elapsed);
    }
}
