package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio58062Test {
    private static final List<String> TITLES = Arrays.asList("Radio on loopback", "Reference tone", "First episode", "Episode 1", "Episode 2");

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServer radio;
    private AudioService player;
    /** The screens opened; closed after each test, as the broadcast manager outlives the test. */
    private final List<ActivityController<Audio58062>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        radio = new StreamServer(0, new File("stubs/audio"));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder<>(player));
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio58062> screen : screens) {
            screen.pause().stop().destroy();
        }
        radio.stop();
        DataSource.reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the screen from the home screen and runs the playlist manager intents it sends (with
     * the stand-in server on its free port in place of the resources' 8765) until the list shows.
     */
    private Audio58062 open() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView entries = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int entry = Arrays.asList(MainActivity.SCREENS).indexOf(Audio58062.class);
        entries.performItemClick(null, entry, entry);
        screens.add(Robolectric.buildActivity(Audio58062.class, shadowOf(app).getNextStartedActivity()).setup());
        final Audio58062 screen = screens.get(screens.size() - 1).get();
        await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                runManager(started);
            }
            return titles(screen).size() > 0;
        });
        return screen;
    }

    private void runManager(Intent intent) {
        Audio58062_PlaylistManager manager = Robolectric.buildService(Audio58062_PlaylistManager.class, intent).create().get();
        try {
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            final Resources real = manager.getResources();
            final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = super.getStringArray(id).clone();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("127.0.0.1:8765", "127.0.0.1:" + radio.getPort());
                    }
                    return values;
                }
            };
            base.set(manager, new ContextWrapper((Context) base.get(manager)) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        manager.onStartCommand(intent, 0, 1);
    }

    private static RecyclerView list(Audio58062 screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    private static List<String> titles(Audio58062 screen) {
        RecyclerView rows = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(Audio58062 screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks Track info; returns the last dialog once dialog 2 or a toast shows. */
    private static Dialog trackInfo(Audio58062 screen, int position) throws InterruptedException {
        assertTrue(row(screen, position).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theScreenListsItsTracksWithThePodcastsEpisodes() throws Exception {
        assertEquals(TITLES, titles(open()));
    }

    @Test
    public void theExpandedPlaylistIsSavedAndTheNextStartLoadsItFromItsFile() throws Exception {
        open();
        screens.remove(0).pause().stop().destroy();
        await(() -> Audio58062_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Audio58062 again = open();
        assertEquals(PlaylistStatus.FRESH, Audio58062_PlaylistManager.readStatus(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(TITLES, titles(again));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        Audio58062 screen = open();
        String url = "http://127.0.0.1:" + radio.getPort() + "/files/Episode_1.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(screen, 2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        player.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().uri);
    }

    @Test
    public void anAssetsTrackInfoShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(open(), 1);
        assertEquals(Arrays.asList("Reference tone", "Mivorio", "Sound Checks", "2024", null, "A tone to check the speakers"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStreamsFigures() throws Exception {
        Dialog info = trackInfo(open(), 0);
        String n = System.getProperty("line.separator");
        assertEquals("Radio on loopback" + n + n + "Loopback Tone", text(info, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n + "Maximum listeners: 32" + n
                + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aTrackWithNothingToLookUpShowsItsOwnTitleAndDescription() throws Exception {
        Dialog info = trackInfo(open(), 2);
        assertEquals(Arrays.asList("First episode", null, null, "The first episode, streamed"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    @Test
    public void aFailedLookupShowsTheErrorToast() throws Exception {
        Audio58062 screen = open();
        radio.stop();
        Dialog last = trackInfo(screen, 0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(!(last instanceof AlertDialog) && shadowOf(screen).getDialogById(3) == null);
    }
}
