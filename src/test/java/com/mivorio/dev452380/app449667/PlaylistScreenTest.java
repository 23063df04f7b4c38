/*
 * Base for Robolectric tests of screens reached from the home list. Each test gets a fresh
 * ScreenHarness whose AudioService binding answers the start action, opens the subclass's screen,
 * and tears both down afterwards. The helpers act on the screen only through that harness,
 * stepping its services and main looper until a condition holds. Two of them, cutOffByARotation
 * and savedOnStopAndLoadedAtThePlayingTrack, are whole scenarios that subclasses call with their
 * own row, action prefix and playlist manager.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev452380.app449667.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the tests of the four PlaylistScreen screens share: the screen opened from home, and the steps of their jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest {
    static final String FIGURES = "Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 32 kbps";
    /**
     * The toast text expected when a track lookup ends without a track.
     */
    static final String ERROR = "Unable to get the track info";
    ScreenHarness h;

    /**
     * The screen subclass under test; open() passes it to the harness, so every test starts with
     * that screen already showing rows.
     */
    abstract Class<? extends PlaylistScreen> screen();

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        h.open(screen());
    }

    @After
    public void close() {
        h.stop();
        // Clears the descriptor transform and metadata that tag() registers, so they do not carry
        // over into the next test.
        DataSource.reset();
    }

    /** Tags the asset tracks' file with the key's value. */
    static void tag(int key, String value) {
        // Every asset file descriptor maps to the same key, so the tag applies to whichever asset
        // track is read, not to one track alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
    }

    /** Picks Track info on the row; once dialog 2 shows, the texts of the fields, a hidden one null. */
    List<String> trackInfo(int position, int... fields) {
        h.contextItem(position, "Track info");
        h.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The list keeps the order of fields, so callers compare it with an expected list in that
        // same order.
        for (int id : fields) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }

    /** Taps the row and answers the title the player plays. */
    String play(int position) {
        h.row(position).performClick();
        // Waiting on the service's playback state, not on the screen's text, means the title comes
        // from the player itself.
        h.await(() -> h.player.get().getPlaybackState() == PlaybackState.Playing);
        return h.player.get().getCurrentItem().title;
    }

    /**
     * A rotation cuts the row's lookup off: dialog 3, shown again, has no track and ends in the error
     * toast; the old screen's lookup, ending after it, shows nothing.
     */
    void cutOffByARotation(int position) {
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask jobs are held in this list instead of run, so the lookup started by the
        // context item is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        h.contextItem(position, "Track info");
        // Kept so that, after the held lookup runs, the test can check that the destroyed screen
        // got no dialog.
        Activity old = h.activity();
        h.rotate();
        // Android shows dialog 3 again on the new screen, which Robolectric leaves to the test.
        h.activity().showDialog(3);
        h.step();
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(h.activity()).getDialogById(3));
        // The held lookups run only now, after the new screen has already shown its error.
        lookups.forEach(Runnable::run);
        h.step();
        assertEquals(null, shadowOf(old).getDialogById(2));
    }

    /** The screen saves its playlist as it stops; the next one loads it, with the service at the row's track. */
    void savedOnStopAndLoadedAtThePlayingTrack(int position, String prefix, Class<? extends android.app.Service> manager) {
        String title = play(position);
        List<String> rows = h.rows();
        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_SAVED");
        // An intent that carries the default category matches only a filter that lists it, so the
        // filter names it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the screen is torn down, so the broadcast sent while it stops is not
        // missed.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.set(true);
            }
        }, filter);
        h.screen.pause().stop().destroy();
        h.await(saved::get);
        // With the server gone, the rows of the reopened screen can only come from the saved
        // playlist.
        h.server.stop();
        h.open(screen());
        assertEquals(rows, h.rows());
        assertTrue(h.lastStarted(manager).getAction().endsWith("action.LOAD"));
        assertEquals(title, h.player.get().getCurrentItem().title);
    }
}
