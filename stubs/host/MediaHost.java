// Stand-in for the web and SHOUTcast stream host that served the app's remote tracks
// (the http://localhost:8089/ entries of src/main/res/values/tracks.xml). It serves:
//   /<name>  files from the media folder (stubs/media: the remote tracks and mix.m3u); in .m3u
//            files "http://localhost:8089/" becomes the address the request was sent to
//   /stream  an endless live stream: a WAV header, then a tone written at its playing speed
//   /7.html  that stream's SHOUTcast-style stats line, counted from the open /stream connections
// Start it from the project folder: java stubs/host/MediaHost.java [port] [mediaFolder]
// (defaults 8089 and stubs/media; or -Dmediahost.port, -Dmediahost.media, -Dmediahost.maxListeners).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a loopback HTTP server whose three handlers share one monitor-guarded listener state. Each
 * /stream request takes a slot (a 503 reply once maxListeners are open), raises the peak and
 * records the client address. It then writes 100 ms tone chunks paced by 100 ms sleeps until a
 * write fails or the host stops, and only then frees its slot. /7.html reads that state as
 * current, status, peak, max, distinct addresses, 64 kbps and title. Unlike a SHOUTcast server,
 * the stream is a plain HTTP 200 with uncompressed WAV rather than an ICY response carrying
 * compressed audio.
 */
public class MediaHost {
    /** The stream: 8 kHz, 8-bit mono PCM, so one byte per sample. */
    static final int RATE = 8000;
    static final int TONE_HZ = 330;
    static final String SONG_TITLE = "Live tone " + TONE_HZ + " Hz";

    private final Path media;
    private final int maxListeners;
    private final Set<String> clients = new HashSet<>();
    private int current, peak;
    private HttpServer server;
    private ExecutorService executor;

    public MediaHost(Path media, int maxListeners) {
        this.media = media.toAbsolutePath().normalize();
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mediahost.port", "8089"));
        Path media = Paths.get(args.length > 1 ? args[1] : System.getProperty("mediahost.media", "stubs/media"));
        MediaHost host = new MediaHost(media, Integer.getInteger("mediahost.maxListeners", 32));
        System.out.println("MediaHost: " + host.media + " at http://localhost:" + host.start(port)
                + "/ (live stream /stream, stats /7.html)");
    }

    /** Starts serving on the loopback address; port 0 picks a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStats);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Path file = media.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(media) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (name.endsWith(".m3u") && host != null)
            body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8089/", "http://" + host + "/")
                    .getBytes(StandardCharsets.UTF_8);
        send(ex, 200, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : "application/octet-stream", body);
    }

    private void serveStream(HttpExchange ex) throws IOException {
        boolean full;
        synchronized (this) {
            full = current >= maxListeners;
            if (!full) {
                peak = Math.max(peak, ++current);
                clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if (full) {
            send(ex, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // 100 ms of tone: a whole number of periods, so the chunks join without a click.
        byte[] tone = new byte[RATE / 10];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * TONE_HZ * i / RATE));
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            while (true) {
                out.write(tone);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the host is stopping
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private void serveStats(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            line = current + "," + (server != null ? 1 : 0) + "," + peak + "," + maxListeners + ","
                    + clients.size() + "," + RATE * 8 / 1000 + "," + SONG_TITLE;
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A PCM WAV header whose sizes are left open (0xFFFFFFFF), as the stream has no end. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
