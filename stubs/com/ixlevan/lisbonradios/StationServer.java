// STAND-IN: this class stands in for the stations' SHOUTcast-style servers. It is not part of the app.
// The README's start command runs it (main), and the tests that need the stations' network start it
// on localhost. It serves, for every station path /radioNN/ (NN = 71..99): a live stream of silent
// MP3 frames, the SHOUTcast v1 status page /7.html computed from its own state, a .pls and an .m3u
// playlist; plus /silent/stream (a stream without a status page) and /files/track.mp3 (a tagged file).
package com.ixlevan.lisbonradios;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server (the JDK's) standing in for the stations' SHOUTcast-style servers.
 *
 * <p>Paths, for NN in 71..99:
 * <ul>
 * <li>{@code /radioNN/stream}, {@code /radioNN/stream2}: live audio/mpeg stream of silent frames until the
 * client closes; each open response is one current listener of station NN.</li>
 * <li>{@code /radioNN/7.html}: {@code CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG}.</li>
 * <li>{@code /radioNN/listen.pls}, {@code /radioNN/listen.m3u}: playlists naming this server's streams.</li>
 * <li>{@code /silent/stream}: a live stream whose server has no status page ({@code /silent/7.html} is 404).</li>
 * <li>{@code /files/track.mp3}: an ID3v2.3-tagged file of silent frames ({@link #taggedTrack()}).</li>
 * <li>anything else: 404.</li>
 * </ul>
 */
public final class StationServer {

    /** The port the stations' resource arrays name (http://localhost:18017/...). */
    public static final int DEFAULT_PORT = 18017;
    /** System property that overrides the port used by {@link #port()}. */
    public static final String PORT_PROPERTY = "station.server.port";

    public static final int FIRST_STATION = 71;
    public static final int LAST_STATION = 99;

    /**
     * Only reported on the status page: a stream is never refused once this many are open, unlike
     * the servers this imitates, which turn listeners away at their limit.
     */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;
    static final long SONG_PERIOD_MILLIS = 30000L;
    static final long FRAME_PAUSE_MILLIS = 25L;
    static final int TRACK_FRAMES = 40;

    /** MPEG-1 Layer III, no CRC, 128 kbit/s, 44.1 kHz, no padding, stereo. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x00};
    /** 144 * 128000 / 44100 = 417 bytes per frame, header included. */
    static final int FRAME_LENGTH = 144 * BITRATE_KBPS * 1000 / 44100;

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Pattern STATION_PATH = Pattern.compile("^/radio(\\d\\d)/([^/]+)$");

    /** One station's state: its counters and its song rotation. */
    static final class Station {
        final String name;
        final String displayName;
        final String[] songs;
        final boolean hasStatusPage;
        final AtomicInteger listeners = new AtomicInteger();
        final AtomicInteger peak = new AtomicInteger();
        final AtomicInteger streamsOpened = new AtomicInteger();
        final AtomicInteger playlistRequests = new AtomicInteger();

        Station(String name, String displayName, String[] songs, boolean hasStatusPage) {
            this.name = name;
            this.displayName = displayName;
            this.songs = songs;
            this.hasStatusPage = hasStatusPage;
        }

        String currentSong() {
            // The song rotates by wall-clock time, every 30 s and for all stations at once, and
            // not by anything that was streamed.
            int index = (int) ((System.currentTimeMillis() / SONG_PERIOD_MILLIS) % songs.length);
            return songs[index];
        }

        void streamOpened() {
            int now = listeners.incrementAndGet();
            streamsOpened.incrementAndGet();
            int seen;
            do {
                seen = peak.get();
            } while (now > seen && !peak.compareAndSet(seen, now));
        }

        void streamClosed() {
            listeners.decrementAndGet();
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int boundPort;
    private final Map<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
    private final Station silent;

    private StationServer(int port) throws IOException {
        for (int nn = FIRST_STATION; nn <= LAST_STATION; nn++) {
            int number = nn - 70;
            String[] songs = {
                "Lisbon Artist - Fado, with comma " + nn,
                "Tram 28 - Alfama Morning " + nn,
                "Tejo Band - Sunset at Belem " + nn,
            };
            stations.put(nn, new Station("radio" + nn, "Lisbon Radio " + number, songs, true));
        }
        silent = new Station("silent", "Lisbon Radio Backup", new String[] {"Silence"}, false);

        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "station-server-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        server = HttpServer.create(address, 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
        boundPort = server.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1:port. The stations' arrays name {@link #DEFAULT_PORT}. */
    public static StationServer start(int port) throws IOException {
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("a fixed port is needed (the stations name it): " + port);
        }
        return new StationServer(port);
    }

    /** The port to use: system property {@code station.server.port}, else {@link #DEFAULT_PORT}. */
    public static int port() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /** The port this server is bound to. */
    public int getPort() {
        return boundPort;
    }

    /** Stops the server and ends every open stream (waits up to 2 s for them to end). */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Current open streams of station NN (71..99; 173871..173899 is accepted too). */
    public int listeners(int station) {
        return station(station).listeners.get();
    }

    /** Highest number of streams of station NN open at once. */
    public int peak(int station) {
        return station(station).peak.get();
    }

    /** Number of .pls and .m3u requests made for station NN. */
    public int playlistRequests(int station) {
        return station(station).playlistRequests.get();
    }

    /** The song station NN's status page names right now. */
    public String currentSong(int station) {
        return station(station).currentSong();
    }

    private Station station(int station) {
        int nn = station >= 173800 ? station - 173800 : station;
        Station s = stations.get(nn);
        if (s == null) {
            throw new IllegalArgumentException("no such station: " + station);
        }
        return s;
    }

    // ---- request handling ----

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = "GET".equals(exchange.getRequestMethod());

        if ("/files/track.mp3".equals(path)) {
            if (!get) {
                sendNotAllowed(exchange);
                return;
            }
            byte[] body = taggedTrack();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            return;
        }
        if ("/silent/stream".equals(path)) {
            if (!get) {
                sendNotAllowed(exchange);
                return;
            }
            stream(exchange, silent);
            return;
        }

        Matcher m = STATION_PATH.matcher(path);
        Station station = m.matches() ? stations.get(Integer.parseInt(m.group(1))) : null;
        if (station == null) {
            sendNotFound(exchange);
            return;
        }
        String resource = m.group(2);
        boolean known = "stream".equals(resource) || "stream2".equals(resource) || "7.html".equals(resource)
                        || "listen.pls".equals(resource) || "listen.m3u".equals(resource);
        if (!known) {
            sendNotFound(exchange);
            return;
        }
        if (!get) {
            sendNotAllowed(exchange);
            return;
        }
        if ("stream".equals(resource) || "stream2".equals(resource)) {
            stream(exchange, station);
        } else if ("7.html".equals(resource)) {
            sendText(exchange, "text/html", statusPage(station));
        } else if ("listen.pls".equals(resource)) {
            station.playlistRequests.incrementAndGet();
            sendText(exchange, "audio/x-scpls", pls(station));
        } else {
            station.playlistRequests.incrementAndGet();
            sendText(exchange, "audio/x-mpegurl", m3u(station));
        }
    }

    /** Writes silent frames until the client goes away; the stream counts as one listener meanwhile. */
    private void stream(HttpExchange exchange, Station station) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("icy-name", station.displayName);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        // This sends a plain chunked HTTP 200 with icy headers. No ICY metadata is ever mixed into
        // the audio, even when a client asks for it, so song titles are available only from the
        // status page.
        exchange.sendResponseHeaders(200, 0); // chunked
        OutputStream out = exchange.getResponseBody();
        byte[] frame = silentFrame();
        station.streamOpened();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_PAUSE_MILLIS);
            }
        } catch (IOException clientGone) {
            // the listener closed the connection: the stream ends.
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            station.streamClosed();
        }
    }

    private String statusPage(Station station) {
        // The second field is fixed at 1, and the UNIQUE field gives the number of streams ever
        // opened. Such servers instead count distinct listener addresses for that field.
        return "<html><body>"
               + station.listeners.get() + ","
               + 1 + ","
               + station.peak.get() + ","
               + MAX_LISTENERS + ","
               + station.streamsOpened.get() + ","
               + BITRATE_KBPS + ","
               + station.currentSong()
               + "</body></html>";
    }

    private String streamUrl(Station station, String resource) {
        return "http://localhost:" + boundPort + "/" + station.name + "/" + resource;
    }

    private String pls(Station station) {
        return "[playlist]\n"
               + "File1=" + streamUrl(station, "stream") + "\n"
               + "Title1=" + station.displayName + " (main)\n"
               + "Length1=-1\n"
               + "File2=" + streamUrl(station, "stream2") + "\n"
               + "Title2=" + station.displayName + " (relay)\n"
               + "Length2=-1\n"
               + "NumberOfEntries=2\n"
               + "Version=2\n";
    }

    private String m3u(Station station) {
        return "#EXTM3U\n"
               + "#EXTINF:-1," + station.displayName + " (relay)\n"
               + streamUrl(station, "stream2") + "\n";
    }

    private static void sendText(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        byte[] body = "<html><body>404 Not Found</body></html>".getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(404, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendNotAllowed(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Allow", "GET");
        exchange.sendResponseHeaders(405, -1);
    }

    // ---- audio bytes ----

    /** One silent MPEG-1 Layer III frame: a valid header, then zeros (zero side info = silence). */
    static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_LENGTH];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        return frame;
    }

    /**
     * A small tagged MP3: an ID3v2.3 tag (TIT2 "Tagged Track", TPE1 "Lisbon Artist", TALB "Lisbon Album",
     * TYER "2019") followed by {@value #TRACK_FRAMES} silent frames. The tag size in the header is
     * syncsafe; the frame sizes are plain 32-bit big-endian, as ID3v2.3 specifies.
     */
    public static byte[] taggedTrack() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        writeTextFrame(frames, "TIT2", "Tagged Track");
        writeTextFrame(frames, "TPE1", "Lisbon Artist");
        writeTextFrame(frames, "TALB", "Lisbon Album");
        writeTextFrame(frames, "TYER", "2019");
        byte[] tagBody = frames.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3); // version 2.3
        out.write(0); // revision
        out.write(0); // flags
        int size = tagBody.length;
        out.write((size >> 21) & 0x7F);
        out.write((size >> 14) & 0x7F);
        out.write((size >> 7) & 0x7F);
        out.write(size & 0x7F);
        out.write(tagBody, 0, tagBody.length);

        byte[] frame = silentFrame();
        for (int i = 0; i < TRACK_FRAMES; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static void writeTextFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] idBytes = id.getBytes(LATIN1);
        byte[] textBytes = text.getBytes(LATIN1);
        int size = 1 + textBytes.length; // encoding byte + text
        out.write(idBytes, 0, idBytes.length);
        out.write((size >> 24) & 0xFF);
        out.write((size >> 16) & 0xFF);
        out.write((size >> 8) & 0xFF);
        out.write(size & 0xFF);
        out.write(0); // flags
        out.write(0);
        out.write(0); // ISO-8859-1
        out.write(textBytes, 0, textBytes.length);
    }

    /** Starts the server on {@link #port()} and blocks. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : port();
        final StationServer s = start(port);
        System.out.println("StationServer (stand-in) listening on http://localhost:" + s.getPort() + "/");
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                s.stop();
                done.countDown();
            }
        }));
        done.await();
    }
}
