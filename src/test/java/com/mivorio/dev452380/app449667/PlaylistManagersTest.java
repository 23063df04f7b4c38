/*
 * Runs the same checks once for each of the eight playlist manager classes, starting each with
 * intents as the screens do. The managers share static methods with identical names, which call
 * finds by reflection. setUp registers for the manager's broadcasts, serves a feed through a local
 * StreamServer and clears the manager's current playlist. start builds the service, swaps its base
 * context so getStringArray answers ids 1 to 4 with test arrays, then delivers the intent. await
 * idles the main looper and consumes the first matching broadcast, so repeated waits for one
 * action return successive broadcasts.
 */
package com.mivorio.dev452380.app449667;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each of the eight playlist managers, started by intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mivorio.dev452380.app449667.PlaylistManager.extra.";
    /**
     * BASE is replaced with the server's address when the feed is served. The "Notes" item has no
     * enclosure, and the expanded playlist is expected to contain no entry for it.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test Cast</title>"
            + "<author>Ann</author><item><title>One</title><pubDate>Mon, 06 Sep 2021 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"BASE/files/one.mp3\" type=\"audio/mpeg\"/></item><item><title>Notes</title></item>"
            + "<item><title>Two</title><enclosure url=\"BASE/files/two.mp3\"/></item></channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audio58054_PlaylistManager.class}, {Audio58055_PlaylistManager.class},
                {Audio58057_PlaylistManager.class}, {Audio58058_PlaylistManager.class}, {Audio58059_PlaylistManager.class},
                {Audio58060_PlaylistManager.class}, {Audio58061_PlaylistManager.class}, {Audio58062_PlaylistManager.class}});
    }

    /**
     * The manager class under test, set by the runner from one row of managers().
     */
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counted down when the feed is requested, which lets the cancel test act while an expansion
     * is under way.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * With a count of zero the feed is served at once; the cancel test replaces it with a closed
     * latch before starting.
     */
    private CountDownLatch feedGate = new CountDownLatch(0);
    private StreamServer server;
    private String base;
    private String prefix;

    public PlaylistManagersTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Every action and broadcast name below is built from this per-manager prefix.
        prefix = call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        server = new StreamServer(0, new File("stubs/audio"));
        base = "http://127.0.0.1:" + server.getPort();
        // The feed, held while feedGate is closed, has an author, dates and an item without enclosure.
        server.serve("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                feedGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the feed is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.replace("BASE", base).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The current playlist is static, so it is reset to keep one test's playlist out of the
        // next.
        call("setCurrentPlaylist", (Object) null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // This service exists only to check that the manager hands the expanded and the loaded
        // playlists to it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist source = source();
        // The service gets its own empty playlist, separate from the one passed to the manager.
        service.setPlaylist(source());
        call("setCurrentPlaylist", source);
        start(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("Test/playlist_1", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("t.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = call("getCurrentPlaylist");
        List<String> uris = new ArrayList<>();
        List<PlayerType> types = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            uris.add(expanded.getItem(i).uri);
            types.add(expanded.getItem(i).playerType);
        }
        // The asset keeps its relative name, and the feed entry is replaced by its two enclosures.
        assertEquals(Arrays.asList("tone.mp3", base + "/files/a.mp3", base + "/stream", base + "/files/one.mp3",
                base + "/files/two.mp3"), uris);
        assertEquals(Arrays.asList(PlayerType.ASSET, PlayerType.STREAM, PlayerType.LIVE_STREAM, PlayerType.STREAM,
                PlayerType.STREAM), types);
        AudioItem one = expanded.getItem(3);
        // Each value is checked in turn: the item title, the channel title as album, the author as
        // artist, the year of pubDate and the playlist folder.
        assertEquals(Arrays.asList("One", "Test Cast", "Ann", "2021", "Test"),
                Arrays.asList(one.title, one.album, one.artist, one.year, expanded.folder));
        assertSame("the service takes the expanded playlist", expanded, service.getPlaylist());

        call("setCurrentPlaylist", (Object) null);
        start(call("createLoadIntent", app, "t.json"));
        assertEquals("Test/playlist_1", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = call("getCurrentPlaylist");
        // After saving and loading, the playlist is compared with isEqualTo, and the live stream's
        // player type survives the round trip.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(PlayerType.LIVE_STREAM, loaded.getItem(2).playerType);
        assertSame(loaded, service.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, call("readStatus", app));
    }

    @Test
    public void missingStaleAndUnreadableFilesAreNotLoaded() throws Exception {
        assertNotLoaded("none.json", PlaylistStatus.NOT_FOUND);
        File old = new File(app.getFilesDir(), "old.json");
        Files.write(old.toPath(), "{\"id\":\"Test/playlist_1\",\"items\":[]}".getBytes(UTF_8));
        // The file is backdated 25 hours, past the one-day default of loadIntent, so a plain LOAD
        // reports it STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertNotLoaded("old.json", PlaylistStatus.STALE);
        // The intent from createLoadIntent loads the same stale file.
        start(call("createLoadIntent", app, "old.json"));
        await("PLAYLIST_LOADED");
        // Truncated JSON is expected to give ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"id\":".getBytes(UTF_8));
        assertNotLoaded("bad.json", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsTheExpansionAndLaterLoads() throws Exception {
        feedGate = new CountDownLatch(1);
        call("setCurrentPlaylist", source());
        ServiceController<? extends IntentService> controller = start(expandIntent());
        // Waiting for the feed request ensures the expansion is blocked mid-way while the status
        // flags are read.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(call("isExpanding", app), call("isLoadingOrExpanding", app), call("isSavingOrExpanding", app)));
        // The cancel goes to the same instance with start id 2; the gate opens only afterwards, so
        // the blocked expansion sees it.
        controller.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 2);
        feedGate.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // An EXPAND queued behind the cancel is cancelled too, with one error.
        controller.withIntent(expandIntent()).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        controller.withIntent(loadIntent("none.json")).startCommand(0, 4);
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call("readStatus", app));
        // await removes each broadcast it returns, so an empty list means no broadcast came beyond
        // the ones expected.
        assertTrue(received.isEmpty());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        // setUp cleared the current playlist, so there is nothing to save.
        start(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, call("readStatus", app));
        assertFalse(new File(app.getFilesDir(), "x.json").exists());
    }

    private void assertNotLoaded(String filename, PlaylistStatus status) throws Exception {
        start(loadIntent(filename));
        assertEquals(status.name(), await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, call("readStatus", app));
    }

    /** A LOAD with the default maximum age of a day. */
    private Intent loadIntent(String filename) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // Ids 1 to 4 are the ones that start answers with test arrays; FILENAME names the file the
        // manager saves to.
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "FILENAME", "t.json");
    }

    /** The empty playlist a screen hands over before EXPAND. */
    private Playlist source() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id and class name are the values the expand test expects back in PLAYLIST_EXPANDED.
        expander.id = "Test/playlist_1";
        expander.className = "Test.Screen";
        return expander.build();
    }

    /**
     * Starts the manager with the intent. Its resources answer the ids 1 to 4 of expandIntent with
     * arrays naming an asset, a remote file, a live stream and the feed on loopback.
     */
    private ServiceController<? extends IntentService> start(Intent intent) throws Exception {
        // create runs onCreate before the context swap; the arrays are first needed when the start
        // command runs.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intent).create();
        final Map<Integer, String[]> arrays = new HashMap<>();
        arrays.put(1, new String[] {"tone.mp3", base + "/files/a.mp3", base + "/stream", base + "/feed.xml"});
        arrays.put(2, new String[] {"Tone", "A", "Radio", "Cast"});
        // Each description is empty, one per track.
        arrays.put(3, new String[] {"", "", "", ""});
        arrays.put(4, new String[] {"asset", "remote", "live", "podcast"});
        final Resources real = app.getResources();
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Any other id falls through to the real resources.
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        // mBase is private in ContextWrapper, so it is replaced by reflection with a wrapper that
        // returns the custom Resources.
        Field baseContext = ContextWrapper.class.getDeclaredField("mBase");
        baseContext.setAccessible(true);
        baseContext.set(controller.get(), new ContextWrapper((Context) baseContext.get(controller.get())) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        return controller.startCommand(0, 1);
    }

    /** Runs the main looper until the manager's broadcast arrives, and takes it. */
    private Intent await(String broadcast) throws InterruptedException {
        // Gives up after 1000 passes, each idling the looper and then sleeping 10 ms.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                    // The list is modified during the for-each loop, but the method returns at
                    // once, so iteration never continues after the removal.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    /** Calls one of the manager's static methods, which all eight name alike. */
    @SuppressWarnings("unchecked")
    private <T> T call(String name, Object... args) throws Exception {
        // The first method with a matching name wins, so overloads are not told apart; the null
        // receiver works only because the method is static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return (T) method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
