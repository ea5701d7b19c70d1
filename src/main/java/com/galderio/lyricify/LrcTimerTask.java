/*
 * Runs on the activity's Timer every 200 ms and advances the lyric display from the position
 * System.currentTimeMillis() - startTime. Each tick posts its work to the UI thread. While paused,
 * it brings the controls back. While playing, it updates the elapsed and remaining time and the
 * seek bar; when the current line changes, it also updates the highlight, blur, floating lyric,
 * scroll position and control hiding. For an empty line followed by a gap of at least 5 s, it
 * starts a thread that runs runRoundAnimation, which fades three dots in over the gap and then
 * hands off to the pulse and exit listeners.
 */
package com.galderio.lyricify;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galderio.lyricify.layout.SlowScrollView;

import java.util.TimerTask;

final class LrcTimerTask extends TimerTask {
    final AppleStyle activity;

    LrcTimerTask(AppleStyle activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // While paused, hidden controls are shown again with a fade-in so the user can resume.
        activity.runOnUiThread(() -> {
            if (!activity.playing && activity.findViewById(R.id.ap_bv_ctrl).getVisibility() != View.VISIBLE) {
                activity.findViewById(R.id.ap_bv_ctrl).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.ap_rv_ctrl).setVisibility(View.VISIBLE);

                Animation aIn = AnimationUtils.loadAnimation(activity, R.anim.control_blur_on);
                activity.runOnUiThread(() -> {
                    activity.findViewById(R.id.ap_bv_ctrl).startAnimation(aIn);
                    activity.findViewById(R.id.ap_rv_ctrl).startAnimation(aIn);
                });
            }
        });
                // playing is read on the timer thread; all view work below is posted to the UI
                // thread.
                if (activity.playing) {
                    activity.runOnUiThread(() -> {
                        // Elapsed playback time in ms, e.g. 83450.
                        long la = System.currentTimeMillis() - activity.startTime;
                        TextView lastT = activity.findViewById(R.id.ap_lasttime);
                        TextView nowT = activity.findViewById(R.id.ap_nowtime);
                        // Remaining time as "-mm:ss": duration 200000 and elapsed 83450 give 116
                        // s, shown as "-01:56".
                        if (activity.nowDuration != -1) {
                            long lSec = (activity.nowDuration - la) / 1000;
                            String lSecR = ":";
                            if (lSec % 60 < 10) {
                                lSecR += "0" + lSec % 60;
                            } else {
                                lSecR += lSec % 60;
                            }
                            String lMin = "";
                            if (lSec / 60 < 10) {
                                lMin = "-0" + lSec / 60 + lSecR;
                            } else {
                                lMin = "-" + lSec / 60 + lSecR;
                            }
                            lastT.setText(lMin);
                        } else {
                            lastT.setText("--:--");
                        }

                        // Elapsed time as "mm:ss": 83450 ms gives "01:23". Minutes get a leading
                        // zero only below 10.
                        long nSec = la / 1000;
                        String nSecR = ":";
                        if (nSec % 60 < 10) {
                            nSecR += "0" + nSec % 60;
                        } else {
                            nSecR += nSec % 60;
                        }
                        String nMin = "";
                        if (nSec / 60 < 10) {
                            nMin = "0" + nSec / 60 + nSecR;
                        } else {
                            nMin = nSec / 60 + nSecR;
                        }
                        nowT.setText(nMin);
                        // Skipped while the user drags, so the thumb stays under the finger.
                        if (!activity.changingTime) ((ProgressBar)activity.findViewById(R.id.ap_pb)).setProgress((int) la);

                        int target = 0;
                        for (int i = 0; i < activity.lrcTime.size(); i++) {
                            if (activity.lrcTime.get(i) > la) {
                                break;
                            }
                            target = i + 1;
                        }
                        // Everything below runs only when the current line changes. Index 0 is
                        // never highlighted, because both lookups require target - 1 > 0.
                        if (activity.nowI != target - 1) {
                            TextView stv = null;
                            TextView ttv = null;
                            if ((target - 1) > 0 && (target - 1) < activity.lrcTextId.size()) stv = activity.findViewById(activity.lrcTextId.get(target - 1));
                            if ((target - 1) > 0 && (target - 1) < activity.transLrcTextId.size()) ttv = activity.findViewById(activity.transLrcTextId.get(target - 1));

                            Animation aniScale = AnimationUtils.loadAnimation(activity, R.anim.text_scale);
                            aniScale.setFillAfter(true);

                            if (stv != null) {
                                stv.setTextColor(Color.argb(255, 255, 255, 255));
                                stv.startAnimation(aniScale);
                                // The current line loses its blur, the next line gets radius 5 and
                                // the one after it radius 10.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur) {
                                    stv.setRenderEffect(null);
                                    if (activity.lrcTextId.size() > target) activity.findViewById(activity.lrcTextId.get(target)).setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevelLow2, activity.textBlurLevelLow2, Shader.TileMode.CLAMP));
                                    if (activity.transLrcTextId.size() > target) activity.findViewById(activity.transLrcTextId.get(target)).setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevelLow2, activity.textBlurLevelLow2, Shader.TileMode.CLAMP));

                                    if (activity.lrcTextId.size() > target + 1) activity.findViewById(activity.lrcTextId.get(target + 1)).setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevelLow, activity.textBlurLevelLow, Shader.TileMode.CLAMP));
                                    if (activity.transLrcTextId.size() > target + 1) activity.findViewById(activity.transLrcTextId.get(target + 1)).setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevelLow, activity.textBlurLevelLow, Shader.TileMode.CLAMP));
                                }
                                // Only lines with text update the floating window. It gets the
                                // current line and its translation plus the next line and its
                                // translation; the next translation lookup is wrapped because
                                // transLrcTextId is empty when there is no translation.
                                if (activity.desktopLyric != null && !stv.getText().toString().equals("")) {
                                    String tnLrc = stv.getText().toString();
                                    String tnTrans = "";
                                    if (ttv != null) tnTrans = ttv.getText().toString();
                                    String tjLrc = "";
                                    String tjTrans = "";
                                    if (target > 0 && target < activity.lrcTime.size()) {
                                        tjLrc = ((TextView) activity.findViewById(activity.lrcTextId.get(target))).getText().toString();
                                        try {
                                            tjTrans = ((TextView) activity.findViewById(activity.transLrcTextId.get(target))).getText().toString();
                                        } catch (Exception e) {}
                                    }
                                    activity.desktopLyric.setLrc(tnLrc,tnTrans,tjLrc,tjTrans,true);
                                }
                                // Auto-scroll happens only for lines with text and only 3000 ms or
                                // more after the last touch. The line is brought to 200 px below
                                // the top over 1000 ms.
                                if (!stv.getText().toString().equals("") && System.currentTimeMillis() - activity.touchTime >= 3000) {


                                    ((SlowScrollView)activity.findViewById(R.id.ap_sv_lrc)).smoothScrollToSlow(0,stv.getTop() - 200,1000);
                                    // In portrait, visible controls are faded out once per
                                    // showing, and ControlHideListener sets them GONE at the end.
                                    // With blur on, every view except the current main line is
                                    // blurred at full radius, which also replaces the lighter
                                    // radii set above; the current translation is unblurred again
                                    // further down.
                                    if (activity.findViewById(R.id.ap_bv_ctrl).getVisibility() != View.GONE) {
                                        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !activity.ctrlSeted) {
                                            activity.ctrlSeted = true;

                                            Animation aOut = AnimationUtils.loadAnimation(activity, R.anim.control_blur_off);
                                            aOut.setAnimationListener(new ControlHideListener(this));
                                            activity.findViewById(R.id.ap_bv_ctrl).startAnimation(aOut);
                                            activity.findViewById(R.id.ap_rv_ctrl).startAnimation(aOut);

                                            if (activity.textBlur) {
                                                for (int i = 0; i < activity.lrcTextId.size(); i++) {
                                                    try {
                                                        TextView tt = ((TextView) activity.findViewById(activity.lrcTextId.get(i)));
                                                        if (tt != null) {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur && tt != stv) tt.setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevel, activity.textBlurLevel, Shader.TileMode.CLAMP));
                                                        }
                                                        if (activity.transLrcTextId.size() > i) {
                                                            tt = ((TextView) activity.findViewById(activity.transLrcTextId.get(i)));
                                                            if (tt != null) {
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur && tt != stv) tt.setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevel, activity.textBlurLevel, Shader.TileMode.CLAMP));
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (activity.roundId.size() > (target - 1) && activity.roundId.get(target - 1) != null && activity.lrcTime.size() > target && (activity.lrcTime.get(target) - activity.lrcTime.get(target - 1)) >= 5000) {
                                    LinearLayout ll = activity.roundId.get(target - 1).ll;
                                    ll.setVisibility(View.VISIBLE);
                                    Animation roundll_show = AnimationUtils.loadAnimation(activity, R.anim.round_ll_show);
                                    ll.startAnimation(roundll_show);

                                    // Scrolls the row to 150 px below the top, unless the lyrics
                                    // were touched in the last 3000 ms.
                                    if (System.currentTimeMillis() - activity.touchTime >= 3000) ((SlowScrollView)activity.findViewById(R.id.ap_sv_lrc)).smoothScrollToSlow(0,ll.getTop() - 150,1000);
                                    long t2 = activity.lrcTime.get(target);
                                    long t1 = activity.lrcTime.get(target) - activity.lrcTime.get(target - 1);
                                    AppleStyle.RoundGroup rg = activity.roundId.get(target - 1);

                                    // The dot animation loops and sleeps, so it runs on its own
                                    // thread instead of the UI thread.
                                    Runnable rt = new RoundAnimationTask(this, rg,t1,t2);
                                    Thread anim = new Thread(rt);
                                    anim.start();
                                }
                            }
                            if (ttv != null) {
                                Animation aniScaleT = AnimationUtils.loadAnimation(activity, R.anim.text_trans_scale);
                                aniScaleT.setFillAfter(true);
                                ttv.setTextColor(Color.argb(255, 255, 255, 255));
                                ttv.startAnimation(aniScaleT);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur) ttv.setRenderEffect(null);
                            }
                            // nowI is updated before the dimming pass, so the new current line is
                            // skipped there.
                            activity.nowI = target - 1;
                            // Any other line still at opaque white is dimmed, shrunk and, with
                            // blur on, blurred at full radius. Translations are dimmed and shrunk
                            // but not blurred here.
                            aniScale = AnimationUtils.loadAnimation(activity, R.anim.text_scale_narrow);
                            aniScale.setFillAfter(true);
                            if (activity.transLrcTextId.size() != 0) {
                                Animation aniScaleT = AnimationUtils.loadAnimation(activity, R.anim.text_trans_scale_narrow);

                                for (int i = 0; i < activity.lrcTextId.size(); i++) {
                                    try {
                                        TextView tv = activity.findViewById(activity.lrcTextId.get(i));
                                        if (tv.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255) && i != activity.nowI) {
                                            tv.setTextColor(Color.argb(100, 255, 255, 255));
                                            tv.startAnimation(aniScale);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur) tv.setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevel, activity.textBlurLevel, Shader.TileMode.CLAMP));
                                        }

                                        if (activity.transLrcTextId.size() > i) {
                                            TextView tvt = activity.findViewById(activity.transLrcTextId.get(i));
                                            if (tvt.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255) && i != activity.nowI) {
                                                tvt.setTextColor(Color.argb(100, 255, 255, 255));
                                                tvt.startAnimation(aniScaleT);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                for (int i = 0; i < activity.lrcTextId.size(); i++) {
                                    try {
                                        TextView tv = activity.findViewById(activity.lrcTextId.get(i));
                                        if (tv.getTextColors().getDefaultColor() == Color.argb(255, 255, 255, 255) && i != activity.nowI) {
                                            tv.setTextColor(Color.argb(100, 255, 255, 255));
                                            tv.startAnimation(aniScale);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.textBlur) tv.setRenderEffect(RenderEffect.createBlurEffect(activity.textBlurLevel, activity.textBlurLevel, Shader.TileMode.CLAMP));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    });
                }
    }

    /**
     * Runs on the thread started through RoundAnimationTask. t1 is the gap from the empty line to
     * the next line, and timePoint is the next line's time. While animing is true, the three dots
     * pulse through their listeners, and their alpha is stepped every 50 ms through posted
     * runnables. One second before timePoint, animing is cleared and each dot plays its exit
     * animations.
     */
    void runRoundAnimation(AppleStyle.RoundGroup roundGroup, long t1, long timePoint) {
        activity.animing = true;
        Animation aniBig1 = AnimationUtils.loadAnimation(activity, R.anim.round_big1);
        Animation aniBig2 = AnimationUtils.loadAnimation(activity, R.anim.round_big2);
        Animation aniBig3 = AnimationUtils.loadAnimation(activity, R.anim.round_big3);

        aniBig1.setAnimationListener(new RoundPulse1Listener(this, roundGroup));
        aniBig2.setAnimationListener(new RoundPulse2Listener(this, roundGroup));
        aniBig3.setAnimationListener(new RoundPulse3Listener(this, roundGroup));

        aniBig1.setFillAfter(true);
        aniBig2.setFillAfter(true);
        aniBig3.setFillAfter(true);

        activity.runOnUiThread(() -> {
            roundGroup.iv1.startAnimation(aniBig1);
            roundGroup.iv2.startAnimation(aniBig2);
            roundGroup.iv3.startAnimation(aniBig3);
        });
        // Each dot gets a third of the gap minus one second: a gap of 8000 gives 2333 ms per dot.
        // The gap is at least 5000 ms, so time1 is at least 1333 and never zero.
        long time1 = (t1 - 1000) / 3;

        // Position when the fade starts; runTime is measured from here.
        long nowTime = System.currentTimeMillis() - activity.startTime;

        long startTimeReal = nowTime;

        // Fade the three dots in one after another until one second before the next line
        while (nowTime < timePoint - 1000) {

            // While paused, the position is not refreshed, so runTime and the alphas hold still
            // and the loop keeps waiting.
            if (activity.playing) {
                nowTime = System.currentTimeMillis() - activity.startTime;
            }

            long runTime = nowTime - startTimeReal;

            // Phase one brightens dot 1, phase two dot 2 and phase three dot 3, each from 0.4 to
            // 1. At runTime 1166 of 2333, dot 1 is at 0.6 / 2333 * 1166 + 0.4, about 0.7.
            if (runTime < time1) {
                // A new runnable per step keeps that step's runTime, since the loop changes it
                // before the UI thread runs the step.
                activity.runOnUiThread(new RoundIntroStep(roundGroup, time1, runTime));
            }
            if (runTime > time1 && runTime < time1 * 2) {
                activity.runOnUiThread(new RoundOutroStep(roundGroup, time1, runTime));
            }
            if (runTime > time1 * 2) {
                activity.runOnUiThread(() -> {
                    roundGroup.iv1.setAlpha(1f);
                    roundGroup.iv2.setAlpha(1f);
                    roundGroup.iv3.setAlpha((float) (0.6 / time1 * (runTime - time1 * 2) + 0.4));
                });
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared before the exits start, so the pulse listeners stop scheduling new pulses.
        activity.animing = false;

        //消失
        Animation aniEnd1 = AnimationUtils.loadAnimation(activity, R.anim.round_last_big1);
        // Each dot grows with its round_last_big animation; its RoundLast listener then plays
        // round_last_small and hides the dot.
        aniEnd1.setAnimationListener(new RoundLast1Listener(this, roundGroup));
        activity.runOnUiThread(() -> roundGroup.iv1.startAnimation(aniEnd1));

        Animation aniEnd2 = AnimationUtils.loadAnimation(activity, R.anim.round_last_big2);
        aniEnd2.setAnimationListener(new RoundLast2Listener(this, roundGroup));
        activity.runOnUiThread(() -> roundGroup.iv2.startAnimation(aniEnd2));

        Animation aniEnd3 = AnimationUtils.loadAnimation(activity, R.anim.round_last_big3);
        aniEnd3.setAnimationListener(new RoundLast3Listener(this, roundGroup));
        activity.runOnUiThread(() -> {
            roundGroup.iv3.startAnimation(aniEnd3);
        });
    }

    /**
     * Phase one alpha: dot 1 rises linearly from 0.4 at runTime 0 to 1.0 at time1, and the other
     * two stay at 0.4.
     */
    static void applyRoundIntro(AppleStyle.RoundGroup roundGroup, long time1, long runTime) {
        roundGroup.iv1.setAlpha((float) (0.6 / time1 * runTime + 0.4));
        roundGroup.iv2.setAlpha(0.4f);
        roundGroup.iv3.setAlpha(0.4f);
    }

    /**
     * Phase two alpha: dot 1 is full, dot 2 rises from 0.4 at time1 to 1.0 at 2 * time1, and dot 3
     * stays at 0.4.
     */
    static void applyRoundOutro(AppleStyle.RoundGroup roundGroup, long time1, long runTime) {
        roundGroup.iv1.setAlpha(1f);
        roundGroup.iv2.setAlpha((float) (0.6 / time1 * (runTime - time1) + 0.4));
        roundGroup.iv3.setAlpha(0.4f);
    }
}
