package com.galderio.lyricify;

import static org.junit.Assert.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        AppleStyle a = Robolectric.setupActivity(AppleStyle.class);
        assertNotNull(a.findViewById(R.id.ap_sv_lrc));
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
    }
}
