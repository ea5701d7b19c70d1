/*
 * Drags a view that was added through WindowManager. On touch down it records the finger's screen
 * position. On each move it shifts the shared LayoutParams by the change since the last event and
 * applies them with updateViewLayout.
 */
package com.galderio.lyricify.more;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Moves a floating window with the finger. */
public class ItemViewTouchListener implements View.OnTouchListener {
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private float lastX;
    private float lastY;

    public ItemViewTouchListener(WindowManager.LayoutParams layoutParams, WindowManager windowManager) {
        this.layoutParams = layoutParams;
        this.windowManager = windowManager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, so they stay steady while the window
                // itself moves.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a move from raw x 100 to 130 adds 30 to layoutParams.x; fractions
                // are cut off on each event.
                layoutParams.x += (int) (event.getRawX() - lastX);
                layoutParams.y += (int) (event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                windowManager.updateViewLayout(view, layoutParams);
                break;
        }
        // Returning true consumes every event, so the view's own touch handling, clicks included,
        // never runs.
        return true;
    }
}
