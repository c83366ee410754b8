// Stand-in for the app's audio host and its SHOUTcast-style stream server, run on localhost:
//   GET /files/<name>  a file from a folder (the downloadable audio), 404 when missing
//   GET /stream        an endless audio/mpeg stream of silent frames; each open one is a listener
//   GET /radio.m3u     two stream entries on this server (and /radio.pls, the same as [playlist])
//   GET /7.html        SHOUTcast status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
// Run: java stubs.StubServer [port (8765)] [files folder (stubs/files)]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String SONG_TITLE = "Stub FM - Test Tone";

    // One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes, ~26 ms of audio.
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File filesDir;
    private final int port;
    private int current; // open stream connections; current and peak are guarded by this
    private int peak;
    private final Set<String> uniqueAddresses = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean running = true;

    private StubServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort(); // the real one when port 0 was asked for
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        // A thread per request, so an open stream doesn't hold up the other requests.
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start(int port, File filesDir) throws IOException {
        return new StubServer(port, filesDir);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return port;
    }

    /** Stream connections open right now. */
    public synchronized int listeners() {
        return current;
    }

    private synchronized String status() {
        // STATUS is always 1 here, unlike a SHOUTcast server, which reports 0 while no source
        // feeds the stream.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueAddresses.size() + ","
                + BITRATE + "," + SONG_TITLE;
    }

    private synchronized void listenerJoined() {
        current++;
        peak = Math.max(peak, current);
    }

    private synchronized void listenerLeft() {
        current--;
    }

    private void route(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String base = "http://localhost:" + port + "/stream";
        if (path.startsWith("/files/")) {
            serveFile(exchange, path.substring("/files/".length()));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/radio.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                    + "#EXTINF:-1,Stub FM\n" + base + "?mount=1\n"
                    + "#EXTINF:-1,Stub FM 2\n" + base + "?mount=2\n");
        } else if (path.equals("/radio.pls")) {
            send(exchange, 200, "audio/x-scpls", "[playlist]\n"
                    + "File1=" + base + "?mount=1\nTitle1=Stub FM\nLength1=-1\n"
                    + "File2=" + base + "?mount=2\nTitle2=Stub FM 2\nLength2=-1\n"
                    + "NumberOfEntries=2\nVersion=2\n");
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
        } else {
            send(exchange, 404, "text/plain", "Not found\n");
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        final File file = new File(filesDir, name);
        // Only plain files directly in the folder.
        if (name.indexOf('/') >= 0 || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        final String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        final OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    // Writes silent frames about as fast as they play, until the client goes away or we stop.
    private void stream(HttpExchange exchange) throws IOException {
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        listenerJoined();
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stub FM");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // This answers with an HTTP status line, unlike a SHOUTcast v1 server, which answers
            // "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0); // chunked
            final OutputStream out = exchange.getResponseBody();
            while (running) {
                for (int i = 0; i < 4; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush(); // fails once the client has closed
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client closed the connection, or the server is stopping
        } finally {
            listenerLeft();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File filesDir = new File(args.length > 1 ? args[1] : "stubs/files");
        start(port, filesDir);
        System.out.println("Stub server on http://localhost:" + port + "/ serving " + filesDir.getAbsolutePath());
    }
}
