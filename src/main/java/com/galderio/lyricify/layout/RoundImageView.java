/*
 * ImageView that clips its drawing to a rounded rectangle covering the whole view before the
 * normal image drawing runs.
 */
package com.galderio.lyricify.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView with rounded corners. */
@SuppressLint("AppCompatCustomView")
public class RoundImageView extends ImageView {
    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is 16 dp in pixels; for example, a density of 2.0 gives a 32 px corner radius.
        float radius = 16 * getResources().getDisplayMetrics().density;
        // The single Path is reused on every draw, so it must be reset before the new rectangle is
        // added.
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
