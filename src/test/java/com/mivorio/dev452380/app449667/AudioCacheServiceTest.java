/*
 * Drives AudioCacheService and the downloader services it starts, under Robolectric, against a
 * local StreamServer. The server serves files from stubs/audio and also has two routes whose
 * bodies stall after 1000 bytes until a latch opens. Each local broadcast is recorded as a label:
 * its action suffix plus any STATUS extra. Tests wait for a label with await, which relies on
 * pump. pump idles the main looper and hands each queued service start to one instance per service
 * class, built on first use. Starts meant for other components are kept in others. tearDown opens
 * both latches before stopping the server, then destroys every service built and resets the static
 * cache maps for both file names.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

// The download cache jobs, with the services started as the system would and the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and component name used below.
     */
    private static final String X = "com.mivorio.dev452380.app449667.";
    private static final String FROM_URI = X + "extra.FROM_URI";
    private static final String TO_PATH = X + "extra.TO_PATH";
    private byte[] song;
    /**
     * Holds the rest of slow.mp3's body until a test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds the rest of held.mp3's body; kept apart from release so the two downloads can be
     * finished one at a time.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Keyed by class name so repeated starts of one service reach the same instance; the insertion
     * order sets the order of onDestroy in tearDown.
     */
    private final Map<String, Service> running = new LinkedHashMap<>();
    /**
     * Labels in arrival order; entry i of received and entry i of receivedIntents always come from
     * the same broadcast, and await depends on that.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Intent> receivedIntents = new ArrayList<>();
    /**
     * Started-service intents for components pump does not build, such as the AudioService play
     * intent sent on autoplay.
     */
    private final List<Intent> others = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "extra.STATUS");
            // For example, action suffix STATUS_CHANGE with STATUS ERROR gives "STATUS_CHANGE
            // ERROR"; a broadcast without a status gives just "DOWNLOADED".
            received.add(intent.getAction().substring((X + "AudioCache.broadcast.").length())
                    + (status != null ? " " + status : ""));
            receivedIntents.add(intent);
        }
    };
    private Application app;
    private StreamServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Incremented before each delivery, so every onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted so any storage-state check in the service passes under
        // Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        song = Files.readAllBytes(new File("stubs/audio/files/Episode_1.mp3").toPath());
        server = new StreamServer(0, new File("stubs/audio"));
        server.serve("/slow.mp3", exchange -> sendHeld(exchange, release));
        server.serve("/held.mp3", exchange -> sendHeld(exchange, hold));
        // base is built from the port the server reports, so no fixed port is needed.
        base = "http://127.0.0.1:" + server.getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An IntentFilter matches an intent carrying CATEGORY_DEFAULT only if the filter lists
        // that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        newService();
    }

    @After
    public void tearDown() {
        // Both latches are opened first, so any server thread still blocked in sendHeld can finish
        // before the server stops.
        release.countDown();
        hold.countDown();
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service s : running.values()) {
            s.onDestroy();
        }
        // putCacheMap is static, so the maps for both names are cleared here; otherwise items from
        // this test would remain in the next one.
        for (String name : new String[] {"t.dat", "audio_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    // Sends the song's first bytes, and the rest once the latch opens.
    private void sendHeld(HttpExchange exchange, CountDownLatch latch) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        // The full length is declared up front, so the client treats the body as incomplete until
        // the rest arrives; song must hold more than 1000 bytes.
        exchange.sendResponseHeaders(200, song.length);
        OutputStream out = exchange.getResponseBody();
        // These first 1000 bytes are enough for the download to report DOWNLOADING while the rest
        // waits.
        out.write(song, 0, 1000);
        out.flush();
        try {
            // If the latch never opens, the wait ends after 10 seconds and the rest is sent
            // anyway.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        out.write(song, 1000, song.length - 1000);
        exchange.close();
    }

    private void newService() {
        // Only create runs here; start commands reach the service later through pump, as the
        // system would deliver them.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), service);
    }

    // Idles the main looper and runs the services started meanwhile until done holds.
    private void pump(BooleanSupplier done) throws Exception {
        // The deadline covers the whole wait, and the failure message lists every label seen so
        // far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; received " + received);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Each startService call is queued once by the shadow application, and this loop
            // drains the queue completely on every pass.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                Service s = running.get(name);
                // Only AudioCache services and FileDownloader are built; any other component's
                // intent goes to others untouched.
                if (s == null && (name.startsWith(X + "AudioCache") || name.equals(X + "FileDownloader"))) {
                    s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    running.put(name, s);
                }
                if (s != null) {
                    s.onStartCommand(started, 0, ++startId);
                } else {
                    others.add(started);
                }
            }
            // The short sleep lets the server and download threads run between looper idles.
            Thread.sleep(2);
        }
    }

    private Intent await(String label) throws Exception {
        pump(() -> received.contains(label));
        // indexOf finds the first matching label, so a test that waits for a label a second time
        // must clear both lists first.
        return receivedIntents.get(received.indexOf(label));
    }

    /**
     * AUTOPLAY is true exactly when a pending intent is passed, and the same value goes along as
     * AUTOPLAY_INTENT.
     */
    private void start(String action, String name, PendingIntent autoplay) {
        app.startService(new Intent(X + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(FROM_URI, base + name)
                .putExtra(X + "extra.AUTOPLAY", autoplay != null)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay));
    }

    private File download(String name) throws Exception {
        // Every download made through this helper is recorded in the t.dat cache.
        service.switchCache("t.dat");
        start("DOWNLOAD", name, null);
        return new File(await("DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void downloadKeepsTheFileAutoplaysAndAnswersAlreadyInCache() throws Exception {
        service.switchCache("t.dat");
        // AudioService is never built by pump, so the play intent fired on autoplay ends up in
        // others, where the test reads it.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(X + "AudioService.action.PLAY").setClassName(app, X + "AudioService"), 0);
        start("DOWNLOAD", "files/Episode_1.mp3", play);
        File file = new File(await("DOWNLOADED").getStringExtra(TO_PATH));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(base + "files/Episode_1.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertEquals(X + "AudioService.action.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of the same URI answers ALREADY_IN_CACHE with the path of the stored
        // file.
        start("DOWNLOAD", "files/Episode_1.mp3", null);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = download("files/Episode_2.mp3");
        start("DELETE", "files/Episode_2.mp3", null);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(base + "files/Episode_2.mp3"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        service.switchCache("t.dat");
        start("DOWNLOAD", "slow.mp3", null);
        // The DOWNLOADING broadcast carries the destination path, which lets the test check later
        // that the cancelled file is gone.
        File file = new File(await("DOWNLOADING").getStringExtra(TO_PATH));
        start("DOWNLOAD", "held.mp3", null);
        service.cancelDownload(base + "slow.mp3");
        // Waits until both starts have been delivered, so held.mp3 is already queued behind
        // slow.mp3 when the cancel takes effect.
        pump(() -> shadowOf(app).peekNextStartedService() == null);
        // A downloader that stops itself here loses held.mp3 on a device.
        assertFalse(shadowOf(running.get(X + "FileDownloader")).isStoppedBySelf());
        // Letting slow.mp3 finish sending lets its download end, and it ends as cancelled.
        release.countDown();
        await("STATUS_CHANGE CANCELLED");
        // The queued download still runs, and holds the notification up until it ends.
        pump(() -> received.lastIndexOf("DOWNLOADING") > received.indexOf("DOWNLOADING"));
        assertFalse(shadowOf(service).isForegroundStopped());
        hold.countDown();
        await("DOWNLOADED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(base + "slow.mp3").state);
        assertFalse(file.exists());
        assertFalse(received.contains("STATUS_CHANGE ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelSkipsAQueuedDownload() throws Exception {
        service.switchCache("t.dat");
        start("DOWNLOAD", "slow.mp3", null);
        await("DOWNLOADING");
        // held.mp3 is queued while slow.mp3 is still stalled, so it can be cancelled before it
        // ever runs.
        start("DOWNLOAD", "held.mp3", null);
        pump(() -> shadowOf(app).peekNextStartedService() == null);
        service.cancelDownload(base + "held.mp3");
        await("STATUS_CHANGE CANCELLED");
        // Queued behind the cancel: it ends after the downloader has passed the cancelled one.
        start("DOWNLOAD", "files/Episode_2.mp3", null);
        release.countDown();
        pump(() -> service.isCached(base + "files/Episode_2.mp3"));
        // slow.mp3 was not cancelled, so it is expected to complete normally once released.
        assertTrue(service.isCached(base + "slow.mp3"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(base + "held.mp3").state);
        assertFalse(new File(service.getFilePath(base + "held.mp3")).exists());
        assertFalse(received.contains("STATUS_CHANGE ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderAnswersAStartWithoutExtras() throws Exception {
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver also hears the downloader's error broadcast; the assertion reads
        // receivedIntents, not the label.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(new Intent().setClass(app, FileDownloader.class));
        pump(() -> !receivedIntents.isEmpty());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                receivedIntents.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadForAnEarlierCacheIsRecordedInItsFile() throws Exception {
        service.switchCache("t.dat");
        start("DOWNLOAD", "held.mp3", null);
        await("DOWNLOADING");
        // The cache is switched while held.mp3 is still stalled, so the download finishes for a
        // cache that is no longer current.
        service.switchCache("audio_cache.dat");
        hold.countDown();
        await("DOWNLOADED");
        // The result is read straight from the t.dat file, which shows the finished download was
        // written there and not into the current map.
        assertTrue(AudioCacheLoader.read(app, "t.dat").isCached(base + "held.mp3"));
        assertFalse(service.containsItem(base + "held.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingFileGivesError() throws Exception {
        service.switchCache("t.dat");
        start("DOWNLOAD", "files/missing.ogg", null);
        await("STATUS_CHANGE ERROR");
        assertFalse(service.isCached(base + "files/missing.ogg"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        File file = download("files/Episode_1.mp3");
        // A download already triggers one SAVED, which is awaited here before the lists are
        // cleared.
        await("SAVED");
        service.setProgress(base + "files/Episode_1.mp3", 42);
        // Clearing both lists together keeps their indices aligned and lets the next await match
        // the new SAVED.
        received.clear();
        receivedIntents.clear();
        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        await("SAVED");
        service.onDestroy();
        // With the service destroyed and the static map cleared, switchCache on the new service
        // has to read the file, which is what produces LOADED.
        AudioCacheService.putCacheMap("t.dat", null);
        newService();
        service.switchCache("t.dat");
        await("LOADED");
        CacheItem item = service.getCacheItem(base + "files/Episode_1.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The progress of 42, set before the explicit save, survives the round trip through the
        // file.
        assertEquals(42, item.progress);
        assertEquals(file.getPath(), service.getFilePath(base + "files/Episode_1.mp3"));
        assertTrue(service.isCached(base + "files/Episode_1.mp3"));
    }

    @Test
    public void preloadMergesTheOldFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setStatus("http://old/a.mp3", CacheItem.CacheState.QUEUED);
        // The old cache is written under its own file name before switching, so preload has a file
        // to merge from.
        AudioCacheSaver.write(app, "Audio58054_cache.dat", old);
        service.switchCache("audio_cache.dat");
        service.setStatus(base + "new.mp3", CacheItem.CacheState.QUEUED);
        service.preload("Audio58054_cache.dat");
        await("LOADED");
        File oldFile = app.getFileStreamPath("Audio58054_cache.dat");
        // The old file is removed after the merge, so the test pumps until it no longer exists.
        pump(() -> !oldFile.exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://old/a.mp3").state);
        assertTrue(service.containsItem(base + "new.mp3"));
    }
}
