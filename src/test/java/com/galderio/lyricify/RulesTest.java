/*
 * Pins down helpers that need no screen. Each test builds its input inline, calls a constructor or
 * static method and compares the result, sharing no state with the other tests. Native graphics
 * mode matters for the blur test, which reads and writes real Bitmap pixels.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galderio.lyricify.layout.FastBlur;
import com.galderio.lyricify.layout.MarqueTextView;
import com.galderio.lyricify.more.LrcTimer;
import com.galderio.lyricify.more.StringGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: LRC times, string cutting, colours, blur. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Test
    public void lrcTimesReadInBothFormatsAndOutOfRangeIsSafe() {
        // Five lines: a dot fraction, a colon fraction, a line with no tag, a three-digit fraction
        // and a tag with no fraction. A size of 5 shows that the untagged line still gets an
        // entry.
        LrcTimer timer = new LrcTimer("[01:02.50]dot\n[01:02:50]colon\nno time here\n[01:02.345]ms\n[01:02]whole");
        assertEquals(5, timer.size());
        // 01:02.50 reads as 60000 + 2000 + 500 = 62500 ms, and the colon form 01:02:50 must give
        // the same value.
        assertEquals(62500, timer.GetTime(0));
        assertEquals(62500, timer.GetTime(1));
        assertEquals("colon", timer.GetLyric(1));
        // The untagged line is expected to count as time 0.
        assertEquals(0, timer.GetTime(2));
        // A three-digit fraction is taken as milliseconds (62345), and a missing fraction as zero
        // (62000).
        assertEquals(62345, timer.GetTime(3));
        assertEquals(62000, timer.GetTime(4));
        assertEquals("whole", timer.GetLyric(4));
        // Index 5 is one past the last entry, and the expected answer is an empty lyric and time
        // -1 rather than an exception.
        assertEquals("", timer.GetLyric(5));
        assertEquals(-1, timer.GetTime(5));
    }

    @Test
    public void stringsAreCutBetweenSignsAndMissingSignsGiveWhatTheCodeExpects() {
        assertEquals("00:23.38", StringGetter.GetStringMid("[00:23.38]text", "[", "]"));
        // When the sign is absent, Mid and Left give an empty string but Right gives back the
        // whole input, as the asserts below expect.
        assertEquals("", StringGetter.GetStringMid("no brackets", "[", "]"));
        assertEquals("text", StringGetter.GetStringRight("[00:23.38]text", "]"));
        assertEquals("whole", StringGetter.GetStringRight("whole", "]"));
        assertEquals("00", StringGetter.GetStringLeft("00:23", ":"));
        assertEquals("", StringGetter.GetStringLeft("0023", ":"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringGetter.GetMd5(""));
    }

    @Test
    public void coloursBecomeSixLowercaseHexDigits() {
        // The values 10, 200 and 5 become 0a, c8 and 05: each channel is two lowercase digits,
        // with the leading zero kept. In the ShareActivity version an alpha of 0 must leave no
        // trace in the result.
        assertEquals("0ac805", MainActivity.toHexEncoding(Color.rgb(10, 200, 5)));
        assertEquals("0ac805", ShareActivity.toHexEncoding(Color.argb(0, 10, 200, 5)));
    }

    @Test
    public void theMarqueeTextViewAlwaysCountsAsFocused() {
        // No focus is requested here, so isFocused must be true by itself.
        assertTrue(new MarqueTextView(Apps.context()).isFocused());
    }

    @Test
    public void blurSpreadsAnEdgeCopiesUnlessReuseIsAllowedAndPassesNoCover() {
        // The left 20 columns are black and the right 20 white, so column 19 is the last black one
        // and column 39 is the far white edge.
        Bitmap halves = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) halves.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
        }
        // With reuse false the blur writes a new bitmap and leaves the source pixels as they were.
        Bitmap blurred = FastBlur.doBlur(halves, 20, false);
        assertNotSame(halves, blurred);
        assertEquals(Color.BLACK, halves.getPixel(19, 5));
        int edge = Color.red(blurred.getPixel(19, 5));
        // The edge column must land strictly between the two colours; the assert message shows the
        // red value when it does not.
        assertTrue(String.valueOf(edge), edge > 60 && edge < 200);
        assertEquals(Color.WHITE, blurred.getPixel(39, 5));
        // With reuse true the same object comes back, and a null input gives null.
        assertSame(halves, FastBlur.doBlur(halves, 20, true));
        assertNull(FastBlur.doBlur(null, 20, false));
    }
}
