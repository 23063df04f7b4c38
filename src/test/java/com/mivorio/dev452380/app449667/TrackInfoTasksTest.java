/*
 * Checks RemoteInfoTask, AssetInfoTask and HtmlInfoTask against a StreamServer on a free loopback
 * port. Every callback appends to the shared heard list, and await drains the main looper until
 * the expected count of events has arrived. The tests then assert on positions in that list, so
 * the order of events is part of what they check. Per-test handlers can replace server paths
 * through serve to force HTTP codes or custom pages.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Holds results, "url code" error strings and "start"/"stop" markers in arrival order.
     * Robolectric runs the main looper on the test thread, so callbacks delivered through it are
     * added from that thread.
     */
    private final List<Object> heard = new ArrayList<>();
    private StreamServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so these tests never collide with StartApp's
        // fixed port; getPort reads back the port actually bound.
        server = new StreamServer(0, new File("stubs/audio"));
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls for up to 15 seconds. Each pass idles the main looper so callbacks the tasks have
     * posted can run, then sleeps 10 ms to let the background work progress. The final assert
     * needs the exact count: await(4) with two events already heard waits for two more, and a
     * fifth event arriving in time also fails.
     */
    private void await(int events) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (heard.size() < events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(events, heard.size());
    }

    /**
     * Errors are stored as "url code", so a single equality checks both the URL and the code
     * reported.
     */
    private final RemoteInfoTask.LoadCallback loadCallback = new RemoteInfoTask.LoadCallback() {
        @Override
        public void onLoaded(LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code) {
            heard.add(url + " " + code);
        }
    };

    /**
     * Start and stop become plain markers, so a test can check that they come before the result.
     */
    private final ProgressCallback listener = new ProgressCallback() {
        @Override
        public void onProgressStart(ProgressTask source) {
            heard.add("start");
        }

        @Override
        public void onProgressStop(ProgressTask source) {
            heard.add("stop");
        }

        @Override
        public void onResult(LoadResult result) {
            heard.add(result);
        }
    };

    /** The server answers the path with the given status, type and body. */
    private String serve(String path, AtomicInteger status, String type, String body) {
        // The handler runs on a server thread and reads status at request time, so a test can
        // change the code between requests through the AtomicInteger. The byte length is sent as
        // Content-Length.
        server.serve(path, x -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status.get(), bytes.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(bytes);
            }
        });
        return base + path;
    }

    @Test
    public void liveStreamStatusHasTheServersFigures() throws Exception {
        String stream = base + "/stream";
        // Keeping this connection open makes the server count one listener. A successful read
        // proves the handler has already registered it, since the first chunk is written only
        // after the listener is recorded.
        try (InputStream listening = new URL(stream).openStream()) {
            assertTrue(listening.read(new byte[64]) > 0);
            new RemoteInfoTask(loadCallback).execute(stream);
            await(1);
        }
        LoadResult status = (LoadResult) heard.get(0);
        // One open connection gives 1 for current, peak and unique listeners. The test expects 32
        // as the bitrate of the MP3 under stubs/audio/stream and "Loopback Tone" as its file name
        // with underscores turned into spaces.
        assertEquals(1, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(1, status.peakListeners);
        assertEquals(StreamServer.MAX_LISTENERS, status.maxListeners);
        assertEquals(1, status.uniqueListeners);
        assertEquals(32, status.bitrate);
        assertEquals("Loopback Tone", status.getDescription());
    }

    @Test
    public void serverWithoutStatusGivesTheUrlAndACodeThenTheEmptyResult() throws Exception {
        AtomicInteger status = new AtomicInteger(404);
        // Replaces the server's /7.html, so the status request gets 404 first, then 200 with a
        // page that has no status line, and finally no answer once the server is stopped.
        serve("/7.html", status, "text/html", "<html><body>no status here</body></html>");
        String stream = base + "/stream";
        new RemoteInfoTask(loadCallback).execute(stream);
        await(2);
        status.set(200);
        new RemoteInfoTask(loadCallback).execute(stream);
        await(4);
        server.stop();
        new RemoteInfoTask(loadCallback).execute(stream);
        await(6);
        // Each run reports twice, an error with a code and then the empty result, so the codes sit
        // at positions 0, 2 and 4. The codes are -1 for the HTTP error, -3 for the page without a
        // status line and -2 for the unreachable server.
        assertEquals(stream + " -1", heard.get(0));
        assertEquals(stream + " -3", heard.get(2));
        assertEquals(stream + " -2", heard.get(4));
        for (int i = 1; i < 6; i += 2) {
            // assertSame passes only if LoadResult.empty() hands back one shared instance every
            // time.
            assertSame(LoadResult.empty(), heard.get(i));
        }
    }

    /**
     * The shadow retriever does not parse the file; it answers only with tags registered for a
     * DataSource built from the same descriptor, offset 0 and full length. A new descriptor and
     * registration are therefore made for each task.
     */
    private AssetFileDescriptor taggedTrack() throws Exception {
        File file = new File("stubs/audio/files/Episode_1.mp3");
        AssetFileDescriptor track = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tide");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loops");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        return track;
    }

    @Test
    public void assetTagsComeAsTrackInfoOrAsLoadResult() throws Exception {
        // With a plain method reference the task hands over a TrackInfo. With a ProgressCallback
        // it reports start, stop and then a LoadResult, so await(4) counts the earlier TrackInfo
        // plus three events and the result lands at position 3.
        new AssetInfoTask(heard::add).execute(taggedTrack());
        await(1);
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("The Loops", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("1999", info.year);
        assertEquals("Ambient", info.genre);

        new AssetInfoTask(listener).execute(taggedTrack());
        await(4);
        assertEquals("Low Tide", ((LoadResult) heard.get(3)).getDescription());
    }

    @Test
    public void htmlTaskGivesThePageTitleBetweenStartAndStop() throws Exception {
        // The title has a newline, spaces and an entity; expecting "Tide & Loops" shows the task
        // trims whitespace and decodes &amp;.
        String page = serve("/show.html", new AtomicInteger(200), "text/html; charset=utf-8",
                "<html><head><title>\n  Tide &amp; Loops </title></head><body>x</body></html>");
        new HtmlInfoTask(listener).execute(page);
        await(3);
        assertEquals("start", heard.get(0));
        assertEquals("stop", heard.get(1));
        assertEquals("Tide & Loops", ((LoadResult) heard.get(2)).getDescription());
    }

    @Test
    public void cancelledTaskStopsWithoutAResult() throws Exception {
        String page = serve("/show.html", new AtomicInteger(200), "text/html", "<title>Never shown</title>");
        HtmlInfoTask task = new HtmlInfoTask(listener);
        task.execute(page);
        // Cancelling right after execute still delivers start and stop. The extra sleep and idle
        // give any late result time to arrive, so comparing the whole list proves none came.
        task.cancel(true);
        await(2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "stop"), heard);
    }
}
