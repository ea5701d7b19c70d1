// Stand-in for the romaji service (see StubServers): hands each conversion to stubs/romaji/server.js,
// where kuroshiro does it, started on first use and ended with this JVM.
package stubs;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The port is the first line the Node process prints, and requests skip the JVM proxy settings
 * that StubServers sets and go straight to loopback.
 */
final class Romaji {
    private int port;

    synchronized int port() throws IOException {
        if (port == 0) {
            Process node = new ProcessBuilder("node", StubServers.STUBS + "/romaji/server.js")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            String line = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IOException("the romaji stand-in did not start");
            port = Integer.parseInt(line.trim());
        }
        return port;
    }

    JSONObject convert(String request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/convert").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
