/*
 * Wraps LrcTimerTask.runRoundAnimation in a Runnable so the blocking dot loop can run on its own
 * thread; duration is the gap to the next line and endTime is that line's time in ms.
 */
package com.galderio.lyricify;

final class RoundAnimationTask implements Runnable {
    public final LrcTimerTask owner;
    public final AppleStyle.RoundGroup group;
    public final long duration;
    public final long endTime;

    RoundAnimationTask(LrcTimerTask o,
            AppleStyle.RoundGroup group, long duration, long endTime) {
        this.owner = o;
        this.group = group;
        this.duration = duration;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        owner.runRoundAnimation(group, duration, endTime);
    }
}
