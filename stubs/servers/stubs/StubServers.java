// Stand-in for every server the app calls, which can't be reached here: one proxy on 127.0.0.1 that
// the JVM's http(s).proxyHost settings point at. It answers plain requests itself and, for CONNECT,
// ends TLS with the certificate that stubs/prepare.sh makes (trusted via javax.net.ssl.trustStore),
// then answers from songs.json as the app's lyric, mark, feedback and colours servers, the covers,
// QQ Music, NetEase, Spotify (a plain sign-in stand-in), the romaji service and the QR code service
// would. A host it serves over TLS gets 400 for a plain request. Nothing leaves the machine: any
// other host gets 404, or 502 for CONNECT.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Each accepted connection gets its own daemon thread, and its requests are answered one after
 * another until the client closes it or sends an empty line; a handler that throws gives a 500
 * reply rather than ending the connection.
 */
public final class StubServers {
    static final String STUBS = System.getProperty("stubs.dir", "stubs");
    private static StubServers running;

    final JSONArray songs;
    final long startedAt = System.currentTimeMillis();
    /** What the servers were sent to keep: marks, colours, feedback, each as "server: query". */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private final Handlers handlers = new Handlers(this);
    private final SSLContext tls;
    private final ServerSocket proxy;

    /** Starts the stand-ins once per JVM and points the JVM's proxy settings at them. */
    public static synchronized StubServers start() {
        if (running == null) {
            try {
                running = new StubServers();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
        return running;
    }

    private StubServers() throws Exception {
        songs = new JSONArray(new String(Files.readAllBytes(Paths.get(STUBS, "servers", "songs.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore", "target/stubs/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(proxy.getLocalPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread accept = new Thread(this::acceptLoop, "stub-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = proxy.accept();
                Thread t = new Thread(() -> serve(socket), "stub-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request first = Request.read(in, null);
            if (first == null) return;
            if (first.method.equals("CONNECT")) {
                String host = first.target.replaceAll(":443$", "");
                OutputStream out = s.getOutputStream();
                if (!handlers.knowsTlsHost(host)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true)) {
                    ssl.setUseClientMode(false);
                    answerAll(ssl.getInputStream(), ssl.getOutputStream(), host, null);
                }
            } else if (first.host != null && handlers.knowsTlsHost(first.host)) {
                // a server that speaks only TLS can't read a plain request
                s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                answerAll(in, s.getOutputStream(), null, first);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answerAll(InputStream in, OutputStream out, String tlsHost, Request first) throws IOException {
        Request request = first != null ? first : Request.read(in, tlsHost);
        while (request != null) {
            Response response;
            try {
                response = handlers.answer(request);
            } catch (Exception e) {
                response = Response.text(500, "stand-in error: " + e);
            }
            response.write(out);
            request = Request.read(in, tlsHost);
        }
    }

    /** One HTTP/1.1 request, in absolute form (plain, through the proxy) or origin form (inside TLS). */
    static final class Request {
        String method;
        String target;
        String host;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in, String tlsHost) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) return null;
            Request r = new Request();
            String[] parts = line.split(" ");
            r.method = parts[0];
            r.target = parts[1];
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            // Only Content-Length marks out a request body; unlike an HTTP/1.1 server, this does
            // not read a chunked body, so its bytes would be read as the next request line.
            int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
            r.body = in.readNBytes(length);
            String url = r.target;
            if (url.startsWith("http://")) {
                url = url.substring(7);
                int slash = url.indexOf('/');
                r.host = slash < 0 ? url : url.substring(0, slash);
                url = slash < 0 ? "/" : url.substring(slash);
            } else {
                r.host = tlsHost;
            }
            int q = url.indexOf('?');
            r.path = q < 0 ? url : url.substring(0, q);
            if (q >= 0) parse(url.substring(q + 1), r.query);
            if (r.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                parse(new String(r.body, StandardCharsets.UTF_8), r.query);
            }
            return r;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private static void parse(String form, Map<String, String> into) {
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') line.write(c);
            }
            return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(Object json) {
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 400 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(type)
                    .append("\r\nContent-Length: ").append(body.length);
            if (location != null) head.append("\r\nLocation: ").append(location);
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
    }
}
