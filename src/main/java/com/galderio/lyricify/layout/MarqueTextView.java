/*
 * Runs a marquee continuously without real focus. The three constructors pass straight through to
 * TextView so the view can be built in code or inflated from XML. The only change is the isFocused
 * override.
 */
package com.galderio.lyricify.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * TextView that always reports itself as focused so its marquee keeps scrolling.
 */
@SuppressLint("AppCompatCustomView")
public class MarqueTextView extends TextView {
    public MarqueTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused(){
        return true;
    }
}
