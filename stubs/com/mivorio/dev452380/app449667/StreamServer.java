package com.mivorio.dev452380.app449667;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small SHOUTcast-like stream server on 127.0.0.1, standing in
 * for the internet radio and podcast servers the app's streams and feeds live on, which cannot be
 * reached here. From a folder (stubs/audio) it serves:
 * <ul>
 * <li>/stream: the MP3 in stream/, looped as a live stream at its own bitrate, counting listeners;</li>
 * <li>/7.html: the SHOUTcast one-line status of that stream from its live figures: current
 * listeners, stream status, peak, max, unique listeners (distinct addresses), bitrate, song title
 * (the file's name);</li>
 * <li>/feed.xml: an RSS podcast feed with one item per MP3 in files/, enclosure /files/NAME;</li>
 * <li>/files/NAME: that file, to download.</li>
 * </ul>
 */
public class StreamServer {
    /**
     * Fixed at 32 for the status line's max field, whereas a SHOUTcast server reports the limit
     * from its own configuration.
     */
    public static final int MAX_LISTENERS = 32;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer server;
    private final ExecutorService threads;
    private final File files;
    private final byte[] stream;
    private final String songTitle;
    private final int bitrate;
    private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private int peakListeners;
    private volatile boolean stopped;

    public StreamServer(int port, File folder) throws IOException {
        File source = mp3s(new File(folder, "stream"))[0];
        stream = Files.readAllBytes(source.toPath());
        songTitle = source.getName().replaceAll("\\.mp3$", "").replace('_', ' ');
        bitrate = bitrate(stream);
        files = new File(folder, "files");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/files/", this::file);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Answers the path (and the paths below it) with the handler, in place of what the server
     * answers there: for a test's own answers, such as a held download or an HTTP error.
     */
    public void serve(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // nothing was served there
        }
        server.createContext(path, handler);
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        threads.shutdownNow();
    }

    private static File[] mp3s(File dir) {
        File[] list = dir.listFiles((d, name) -> name.endsWith(".mp3"));
        if (list == null) {
            list = new File[0];
        }
        Arrays.sort(list);
        return list;
    }

    /** The bitrate (kbit/s) in the first MPEG audio layer III frame header, after any ID3v2 tag. */
    static int bitrate(byte[] d) {
        int i = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            i = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
        }
        for (; i + 2 < d.length; i++) {
            if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xe6) == 0xe2 && (d[i + 2] & 0xf0) != 0xf0) {
                int index = (d[i + 2] & 0xff) >> 4;
                return ((d[i + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[index];
            }
        }
        return 0;
    }

    private void stream(HttpExchange x) throws IOException {
        synchronized (this) {
            listeners.put(x, x.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.getResponseHeaders().set("icy-name", songTitle);
            x.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Answers with a plain HTTP 200 plus icy headers, whereas a SHOUTcast v1 server starts
            // its answer with an ICY 200 OK status line. No icy-metaint header is sent, so no
            // titles are interleaved into the audio.
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            int chunk = Math.max(bitrate, 8) * 1000 / 8 / 10;
            for (int at = 0; !stopped; at = (at + chunk) % stream.length) {
                out.write(stream, at, Math.min(chunk, stream.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            listeners.remove(x);
            x.close();
        }
    }

    private void status(HttpExchange x) throws IOException {
        String line;
        synchronized (this) {
            // The stream status field is always 1 here, while a SHOUTcast server reports 0 when no
            // source is connected. The song title is the file name rather than metadata of the
            // track being played.
            line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners.values()).size() + "," + bitrate + "," + escape(songTitle);
        }
        send(x, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void feed(HttpExchange x) throws IOException {
        String base = "http://127.0.0.1:" + getPort();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>Loopback Podcast</title><link>" + base
                + "/</link><description>Episodes served by the stand-in stream server</description>\n");
        for (File f : mp3s(files)) {
            String title = escape(f.getName().replaceAll("\\.mp3$", "").replace('_', ' '));
            rss.append("<item><title>").append(title).append("</title><description>").append(title)
                    .append(", a short tone</description><enclosure url=\"").append(base).append("/files/")
                    .append(f.getName()).append("\" length=\"").append(f.length())
                    .append("\" type=\"audio/mpeg\"/><guid>").append(base).append("/files/")
                    .append(f.getName()).append("</guid></item>\n");
        }
        rss.append("</channel></rss>\n");
        send(x, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange x) throws IOException {
        File f = new File(files, x.getRequestURI().getPath().substring("/files/".length()));
        if (!f.isFile() || !files.equals(f.getParentFile())) {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(x, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
