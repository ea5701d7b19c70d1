/*
 * Saves lyric text as UTF-8 in a per-song folder inside the app's external "Lyric" directory. On
 * an I/O failure it returns false instead of throwing.
 */
package com.galderio.lyricify.more;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LyricWriter {
    /** Writes text to getExternalFilesDir("Lyric")/folder/fileName, making the folder. */
    public boolean writeLrc(String folder, String fileName, String text, Context context) {
        File dir = new File(context.getExternalFilesDir("Lyric"), folder);
        dir.mkdirs();
        // FileOutputStream truncates an existing file, so writing again replaces the old lyric.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
