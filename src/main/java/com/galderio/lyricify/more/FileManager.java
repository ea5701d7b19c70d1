/*
 * Copies the bytes behind a content URI into a local file in 8 KB chunks and reports success as a
 * boolean instead of throwing.
 */
package com.galderio.lyricify.more;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
    /** Copies the picked document into file, making its folder. */
    public static boolean CopyFile(Uri uri, File file, Context context) {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
        // fails and false is returned.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // The loop ends when read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
