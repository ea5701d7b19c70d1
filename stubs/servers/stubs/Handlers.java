// Stand-in for the servers the app calls (see StubServers): the answers, each in the shape the app reads.
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Handlers {
    private static final Set<String> TLS_HOSTS = Set.of("u.y.qq.com", "c.y.qq.com", "music.163.com",
            "accounts.spotify.com", "api.spotify.com", "api.kuroshiro.org", "api.qrserver.com", "203.0.113.1:7778");
    private final StubServers servers;
    private final Map<String, JSONObject> feedback = new ConcurrentHashMap<>();
    /** Spotify sign-in: codes handed out by the authorize page, and the refresh token each one gets. */
    private final Set<String> codes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Romaji romaji = new Romaji();

    Handlers(StubServers servers) {
        this.servers = servers;
    }

    boolean knowsTlsHost(String host) {
        return TLS_HOSTS.contains(host);
    }

    StubServers.Response answer(StubServers.Request r) throws Exception {
        String where = r.host + r.path;
        if (where.startsWith("203.0.113.7:7777/lrc")) return lyricServer(r);
        if (where.startsWith("203.0.113.7:7777/cover/")) return cover(r.path.substring("/cover/".length()));
        if (where.matches("203\\.0\\.113\\.7:7777/(qqimark|netimark)")) return record(r, "OK");
        if (where.matches("203\\.0\\.113\\.(7|10):7777/agreement")) {
            return new StubServers.Response(200, "text/html; charset=utf-8",
                    "<html><body><h1>用户协议</h1><p>Lyricist 仅读取正在播放的歌曲信息以显示歌词。</p></body></html>".getBytes("UTF-8"));
        }
        if (where.equals("203.0.113.10:7776/mark")) {
            boolean complete = !r.query.getOrDefault("n", "").isEmpty() && !r.query.getOrDefault("l", "").isEmpty();
            return complete ? record(r, "OK") : StubServers.Response.text(200, "ERROR");
        }
        if (where.equals("203.0.113.1:7778/feedback2")) return submitFeedback(r);
        if (where.equals("203.0.113.1:7778/query")) return queryFeedback(r.query.getOrDefault("code", ""));
        if (where.startsWith("e.ndw.example:8000/colors")) return record(r, "OK");
        if (where.equals("u.y.qq.com/cgi-bin/musicu.fcg")) return qqSearch(r);
        if (where.equals("c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) return qqLyric(r);
        if (where.equals("music.163.com/api/search/get/web")) return netEaseSearch(r);
        if (where.equals("music.163.com/api/song/lyric")) return netEaseLyric(r);
        if (r.host.equals("accounts.spotify.com") && r.path.endsWith("/authorize")) return authorize(r);
        if (where.equals("accounts.spotify.com/api/token")) return token(r);
        if (where.equals("api.spotify.com/v1/me/player/currently-playing")) return currentlyPlaying();
        if (where.equals("api.kuroshiro.org/convert")) return StubServers.Response.json(romaji.convert(r.bodyText()));
        if (where.startsWith("api.qrserver.com/v1/create-qr-code")) return qrCode(r);
        return StubServers.Response.text(404, "no stand-in for " + where);
    }

    private StubServers.Response record(StubServers.Request r, String answer) throws Exception {
        servers.recorded.add(r.host + r.path + "?" + new JSONObject(r.query));
        return StubServers.Response.text(200, answer);
    }

    private JSONObject song(String key, String value) throws Exception {
        for (int i = 0; i < servers.songs.length(); i++) {
            JSONObject song = servers.songs.getJSONObject(i);
            if (!value.isEmpty() && song.getString(key).equals(value)) return song;
        }
        return null;
    }

    /** The songs on service (its id key) whose title the query holds (or that hold the query), at most limit. */
    private JSONArray search(String service, String query, int limit) throws Exception {
        JSONArray found = new JSONArray();
        String q = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < servers.songs.length() && found.length() < limit; i++) {
            JSONObject song = servers.songs.getJSONObject(i);
            String title = song.getString("title").toLowerCase(Locale.ROOT);
            boolean listed = !song.getString(service).isEmpty();
            if (listed && !q.isEmpty() && (q.contains(title) || title.contains(q))) found.put(song);
        }
        return found;
    }

    private StubServers.Response lyricServer(StubServers.Request r) throws Exception {
        JSONObject song = song("spotify", r.query.getOrDefault("id", ""));
        if (song == null) return StubServers.Response.json(new JSONObject().put("error", "no lyric for this id"));
        String cover = "http://203.0.113.7:7777/cover/" + song.getString("spotify");
        return StubServers.Response.json(new JSONObject()
                .put("isrc", song.getString("isrc"))
                .put("lrc", song.getString("lrc"))
                .put("trans", timedLinesOf(song.getString("lrc"), song.getString("trans")))
                .put("img", cover + ".png")
                .put("HDimg", cover + "_hd.png")
                .put("from", r.query.getOrDefault("pref", "qq")));
    }

    /** The translation's text for each timed lyric line, one a line, as this app's own server gives it. */
    private static String timedLinesOf(String lrc, String trans) {
        if (trans.isEmpty()) return "";
        Map<String, String> byTime = new java.util.HashMap<>();
        for (String line : trans.split("\n")) byTime.put(line.replaceAll("].*", "]"), line.replaceAll("^\\[[^]]*]", ""));
        StringBuilder lines = new StringBuilder();
        for (String line : lrc.split("\n")) lines.append(byTime.getOrDefault(line.replaceAll("].*", "]"), "")).append('\n');
        return lines.toString();
    }

    /** Stripes of the song's colour: light, light and greyed, as it is, dark; 64 px, or 300 px for the HD cover. */
    private StubServers.Response cover(String name) throws Exception {
        JSONObject song = song("spotify", name.replaceAll("(_hd)?\\.png$", ""));
        if (song == null) return StubServers.Response.text(404, "no cover");
        int size = name.endsWith("_hd.png") ? 300 : 64;
        Color base = new Color(Integer.parseInt(song.getString("color"), 16));
        int grey = (base.getRed() + base.getGreen() + base.getBlue()) / 3;
        Color[] stripes = {mix(base, Color.WHITE), mix(mix(base, new Color(grey, grey, grey)), Color.WHITE), base, base.darker()};
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < stripes.length; i++) {
            g.setColor(stripes[i]);
            g.fillRect(0, i * size / stripes.length, size, size / stripes.length + 1);
        }
        g.dispose();
        return png(image);
    }

    private static Color mix(Color a, Color b) {
        return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
    }

    private StubServers.Response submitFeedback(StubServers.Request r) throws Exception {
        JSONObject sent = new JSONObject(r.bodyText());
        if (sent.optString("mail").isEmpty()) return StubServers.Response.json(new JSONObject().put("result", 0).put("code", ""));
        String code = "FB" + (1000 + feedback.size());
        feedback.put(code, sent);
        servers.recorded.add("203.0.113.1:7778/feedback2?" + sent);
        return StubServers.Response.json(new JSONObject().put("result", 1).put("code", code));
    }

    private StubServers.Response queryFeedback(String code) throws Exception {
        JSONObject sent = feedback.get(code);
        if (sent == null) return StubServers.Response.text(200, "No feedback under code " + code);
        return StubServers.Response.text(200, "Code " + code + ": received\n"
                + "type: " + sent.optString("type") + "\n"
                + "song: " + java.net.URLDecoder.decode(sent.optString("songname"), "UTF-8") + "\n"
                + "problem: " + java.net.URLDecoder.decode(sent.optString("problem"), "UTF-8"));
    }

    private StubServers.Response qqSearch(StubServers.Request r) throws Exception {
        JSONObject param = new JSONObject(r.bodyText()).getJSONObject("req_1").getJSONObject("param");
        JSONArray list = new JSONArray();
        JSONArray found = search("qq", param.getString("query"), param.optInt("num_per_page", 10));
        for (int i = 0; i < found.length(); i++) {
            JSONObject song = found.getJSONObject(i);
            list.put(new JSONObject().put("mid", song.getString("qq")).put("name", song.getString("title"))
                    .put("singer", new JSONArray().put(new JSONObject().put("name", song.getString("artist")))));
        }
        JSONObject data = new JSONObject().put("body", new JSONObject().put("song", new JSONObject().put("list", list)));
        return StubServers.Response.json(new JSONObject().put("code", 0)
                .put("req_1", new JSONObject().put("code", 0).put("data", data)));
    }

    private StubServers.Response qqLyric(StubServers.Request r) throws Exception {
        JSONObject song = song("qq", r.query.getOrDefault("songmid", ""));
        JSONObject answer = song == null ? new JSONObject().put("retcode", -1901).put("code", -1901)
                : new JSONObject().put("retcode", 0).put("code", 0)
                        .put("lyric", base64(song.getString("lrc"))).put("trans", base64(song.getString("trans")));
        return new StubServers.Response(200, "text/html; charset=utf-8",
                ("MusicJsonCallback_lrc(" + answer + ")").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private StubServers.Response netEaseSearch(StubServers.Request r) throws Exception {
        JSONArray songs = new JSONArray();
        JSONArray found = search("netease", r.query.getOrDefault("s", ""), Integer.parseInt(r.query.getOrDefault("limit", "30")));
        for (int i = 0; i < found.length(); i++) {
            JSONObject song = found.getJSONObject(i);
            songs.put(new JSONObject().put("id", Long.parseLong(song.getString("netease"))).put("name", song.getString("title"))
                    .put("artists", new JSONArray().put(new JSONObject().put("name", song.getString("artist")))));
        }
        return StubServers.Response.json(new JSONObject().put("code", 200)
                .put("result", new JSONObject().put("songs", songs).put("songCount", songs.length())));
    }

    private StubServers.Response netEaseLyric(StubServers.Request r) throws Exception {
        JSONObject song = song("netease", r.query.getOrDefault("id", ""));
        if (song == null) return StubServers.Response.json(new JSONObject().put("code", 404).put("nolyric", true));
        return StubServers.Response.json(new JSONObject().put("code", 200)
                .put("lrc", new JSONObject().put("version", 1).put("lyric", song.getString("lrc")))
                .put("tlyric", new JSONObject().put("version", 1).put("lyric", song.getString("trans"))));
    }

    /** Signs the user in at once: the browser goes to redirect_uri with a new code. */
    private StubServers.Response authorize(StubServers.Request r) throws Exception {
        // Unlike Spotify, this does not check client_id, scope or response_type.
        String code = "code-" + Long.toHexString(System.nanoTime());
        codes.add(code);
        StubServers.Response response = StubServers.Response.text(302, "signed in");
        response.location = r.query.getOrDefault("redirect_uri", "") + "?code=" + code;
        return response;
    }

    private StubServers.Response token(StubServers.Request r) throws Exception {
        String code = r.query.getOrDefault("code", "");
        // Spotify also checks the client's credentials and the redirect_uri here; this checks only
        // grant_type and that the code was handed out and not yet used.
        if (!"authorization_code".equals(r.query.get("grant_type")) || !codes.remove(code)) {
            return new StubServers.Response(400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes());
        }
        return StubServers.Response.json(new JSONObject().put("access_token", "access-" + code)
                .put("token_type", "Bearer").put("expires_in", 3600).put("refresh_token", "refresh-" + code));
    }

    /** The first song plays, from when the stand-ins started. */
    private StubServers.Response currentlyPlaying() throws Exception {
        // Spotify requires a bearer token and can answer without a track when nothing plays. This
        // ignores any token and always reports the first song as playing.
        JSONObject song = servers.songs.getJSONObject(0);
        JSONObject album = new JSONObject().put("name", song.getString("album")).put("images", new JSONArray()
                .put(new JSONObject().put("url", "http://203.0.113.7:7777/cover/" + song.getString("spotify") + ".png")));
        JSONObject item = new JSONObject().put("id", song.getString("spotify")).put("name", song.getString("title"))
                .put("album", album).put("duration_ms", song.getLong("duration"))
                .put("artists", new JSONArray().put(new JSONObject().put("name", song.getString("artist"))));
        return StubServers.Response.json(new JSONObject().put("is_playing", true).put("item", item)
                .put("progress_ms", (System.currentTimeMillis() - servers.startedAt) % song.getLong("duration")));
    }

    /** A QR code of data at size ("140x140"), dark modules in color, the rest in bgcolor (hex). */
    private StubServers.Response qrCode(StubServers.Request r) throws Exception {
        String[] size = r.query.getOrDefault("size", "200x200").split("x");
        int on = 0xFF000000 | Integer.parseInt(r.query.getOrDefault("color", "000000"), 16);
        int off = 0xFF000000 | Integer.parseInt(r.query.getOrDefault("bgcolor", "ffffff"), 16);
        BufferedImage image = MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(r.query.getOrDefault("data", ""),
                BarcodeFormat.QR_CODE, Integer.parseInt(size[0]), Integer.parseInt(size[1]), Map.of(EncodeHintType.MARGIN, 1)),
                new MatrixToImageConfig(on, off));
        return png(image);
    }

    private static StubServers.Response png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StubServers.Response(200, "image/png", out.toByteArray());
    }

    private static String base64(String text) throws Exception {
        return Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
