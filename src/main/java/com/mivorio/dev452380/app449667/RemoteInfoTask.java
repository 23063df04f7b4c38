/*
 * Fetches a live stream's status in the background and hands it to a LoadCallback on the main
 * thread. doInBackground turns the stream URL into the 7.html URL on the same host and port, and
 * read caps the download. parse turns the page into a LoadResult or records an error code. deliver
 * reports the error first, if there is one, and then always the result.
 */
package com.mivorio.dev452380.app449667;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: the SHOUTcast one-line status page 7.html at the stream's host
 * and port ("current listeners,stream status,peak,max,unique listeners,bitrate,song title").
 * Run with the stream's URL. Its {@link LoadCallback} gets the figures, or
 * {@link LoadResult#empty()} when the server has no status line; on a failure it first hears
 * the stream's URL and a code, then gets {@link LoadResult#empty()}.
 */
public class RemoteInfoTask extends ProgressTask<String, LoadResult> {
    /** The server answered 7.html with an HTTP error: it serves no status. */
    public static final int ERROR_HTTP = -1;
    /** The server could not be reached or read (may work later). */
    public static final int ERROR_IO = -2;
    /** The answer is not a status line. */
    public static final int ERROR_FORMAT = -3;
    /**
     * Applies to both the connect and the read, so a silent server is given up on after at most 10
     * seconds in each phase.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    private final LoadCallback callback;
    /**
     * Written on the background thread and read in deliver on the main thread; volatile makes the
     * write visible there.
     */
    private volatile String url;
    /**
     * Stays 0 when the lookup succeeds; only the first failure is recorded, because each path that
     * sets it then returns.
     */
    private volatile int error;

    public RemoteInfoTask(LoadCallback callback) {
        // No ProgressCallback is passed, so this task never reports start or stop and its result
        // goes only through deliver.
        super(null);
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the status page only to browsers, the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A redirect, a missing page or a server error all end here with ERROR_HTTP and a
                // null result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                // The page is capped at 8192 bytes, which is enough for one status line.
                return parse(read(connection.getInputStream(), 8192));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also catches a malformed stream URL, since MalformedURLException is an IOException.
            error = ERROR_IO;
            return null;
        }
    }

    private LoadResult parse(String page) {
        // Strips every tag: "<html><body>3,1,10,100,2,128,Song</body></html>" becomes
        // "3,1,10,100,2,128,Song". A page that is only tags or blanks gives the empty result and
        // no error.
        String line = page.replaceAll("<[^>]*>", "").trim();
        if (line.isEmpty()) {
            return LoadResult.empty();
        }
        // The limit of 7 keeps commas in the song title: "3,1,10,100,2,128,Song, Part 2" gives
        // f[6] = "Song, Part 2".
        String[] f = line.split(",", 7);
        try {
            if (f.length == 7) {
                // The six figures are trimmed before parsing, so "3, 1" works; the title has its
                // HTML entities decoded.
                return new LoadResult(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                        Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                        Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
                        Html.fromHtml(f[6]).toString().trim());
            }
        } catch (NumberFormatException e) {
            // falls through to the format error
        }
        // Reached when there are fewer than seven fields or one of the six figures is not an int.
        error = ERROR_FORMAT;
        return null;
    }

    /** Reads at most max bytes of a page, as UTF-8. */
    static String read(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            // Each read asks for no more than the bytes left, so the page never exceeds max. With
            // max 8192 and a large page, four 2048-byte reads fill it. The loop also ends when
            // read returns -1 at the end of the stream.
            while (out.size() < max && (n = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) > 0) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are collected, so a character split across two reads is
            // still decoded whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void deliver(LoadResult result) {
        // onError comes first, so a callback can note the failure before onLoaded shows the empty
        // result.
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onLoaded(result != null ? result : LoadResult.empty());
    }
}
