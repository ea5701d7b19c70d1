package com.galderio.lyricify.more;

import android.util.Base64;

import com.galderio.lyricify.AppleStyle;
import com.galderio.lyricify.api.NetEaseMusicApi;
import com.galderio.lyricify.api.QQMusicApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Finds the lyric of a song: the copy saved in the song's folder first (Save and Import write it),
 * then QQ Music ("q"), NetEase ("n") or one after the other ("a").
 */
public class getLyric {

    public static class Lrc {
        public String lrc;
        public String trans;
        public String romaji;
        /** Printed after R.string.lyrics_source. */
        public String source;
    }

    /** The song's folder under getExternalFilesDir("Lyric"), without the characters a file name can't hold. */
    public static String GetFileName(String song, String singer) {
        return (song + " - " + singer).replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The song's key for the mark server. */
    public static String getKeyName(String song, String singer) {
        return StringGetter.GetMd5(song + "\n" + singer);
    }

    /** Blocking: call it off the UI thread. null when no source has the lyric; onlineOnly skips the saved copy. */
    public static Lrc searchLrc(String song, String singer, String source, boolean onlineOnly) {
        Lrc lrc = onlineOnly ? null : savedLrc(song, singer);
        if (lrc == null && !Objects.equals(source, "n")) lrc = qqLrc(song, singer);
        if (lrc == null && !Objects.equals(source, "q")) lrc = netEaseLrc(song, singer);
        return lrc;
    }

    private static Lrc savedLrc(String song, String singer) {
        AppleStyle screen = AppleStyle.getAppleStyle();
        if (screen == null) return null;
        File folder = new File(screen.getExternalFilesDir("Lyric"), GetFileName(song, singer));
        try {
            Lrc lrc = new Lrc();
            lrc.lrc = new String(Files.readAllBytes(new File(folder, "main.lrc").toPath()), StandardCharsets.UTF_8);
            File trans = new File(folder, "trans.lrc");
            if (trans.exists()) lrc.trans = new String(Files.readAllBytes(trans.toPath()), StandardCharsets.UTF_8);
            lrc.source = "本地";
            return lrc;
        } catch (IOException e) {
            return null;
        }
    }

    private static Lrc qqLrc(String song, String singer) {
        try {
            QQMusicApi qq = new QQMusicApi();
            JSONArray songs = new JSONArray(qq.Search(song + " " + singer));
            if (songs.length() == 0) return null;
            JSONObject lyric = new JSONObject(qq.GetLyric(songs.getJSONObject(0).getString("mid")));
            Lrc lrc = new Lrc();
            lrc.lrc = decodeBase64(lyric.optString("lyric"));
            lrc.trans = alignTrans(lrc.lrc, decodeBase64(lyric.optString("trans")));
            lrc.source = "QQ音乐";
            return lrc.lrc.isEmpty() ? null : lrc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Lrc netEaseLrc(String song, String singer) {
        try {
            NetEaseMusicApi netEase = new NetEaseMusicApi().init();
            JSONArray songs = new JSONArray(netEase.Search(song + " " + singer));
            if (songs.length() == 0) return null;
            JSONObject lyric = new JSONObject(netEase.GetLyric(songs.getJSONObject(0).getString("id")));
            Lrc lrc = new Lrc();
            lrc.lrc = lyric.getJSONObject("lrc").optString("lyric");
            JSONObject trans = lyric.optJSONObject("tlyric");
            if (trans != null) lrc.trans = alignTrans(lrc.lrc, trans.optString("lyric"));
            lrc.source = "网易云音乐";
            return lrc.lrc.isEmpty() ? null : lrc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The player shows translation line i under lyric line i, so the translation becomes one line
     * per lyric line, matched by time tag, with "//" where a line has none.
     */
    static String alignTrans(String lrc, String trans) {
        if (trans.isEmpty()) return trans;
        Map<String, String> byTime = new HashMap<>();
        for (String line : trans.split("\n")) {
            byTime.put(StringGetter.GetStringMid(line, "[", "]"), StringGetter.GetStringRight(line, "]"));
        }
        StringBuilder aligned = new StringBuilder();
        for (String line : lrc.split("\n")) {
            aligned.append(byTime.getOrDefault(StringGetter.GetStringMid(line, "[", "]"), "//")).append('\n');
        }
        return aligned.toString();
    }

    private static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
