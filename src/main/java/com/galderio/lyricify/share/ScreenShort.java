/*
 * Captures an activity's content view by drawing it onto a new ARGB bitmap of the view's current
 * size.
 */
package com.galderio.lyricify.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenShort {
    /** The activity's window content, drawn into a Bitmap. */
    public static Bitmap takeScreenShort(Activity activity) {
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // createBitmap throws when the width or height is 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        return bitmap;
    }
}
