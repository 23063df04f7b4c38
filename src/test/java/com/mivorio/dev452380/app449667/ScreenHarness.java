/*
 * Drives an app screen under Robolectric from end to end. The constructor starts the HTTP server
 * on a free port, creates AudioService and AudioCacheService, and registers their binders so the
 * screen's bindService calls reach them. open() goes through MainActivity's list to the screen.
 * After that, tests act through the view helpers and advance everything with step(): it first
 * hands every queued service start to a real service, then runs 20 ms of the main looper. await()
 * repeats step() until a condition holds, and stop() must run at the end of each test.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs an audio screen in Robolectric as the app joins it: opened from the home screen, bound to a
 * real AudioService and AudioCacheService, and every service it starts run for real (the playlist
 * managers on their worker threads). The stand-in stream server runs on a free loopback port; the
 * services read the app's arrays with its address in place of the one the resources name.
 */
final class ScreenHarness {
    static final String APP = "com.mivorio.dev452380.app449667.";
    /** The length of every track the player plays here. */
    static final int TRACK_MILLIS = 10000;
    final Application app = RuntimeEnvironment.getApplication();
    final StreamServer server;
    final String base;
    final ServiceController<AudioService> player;
    final ServiceController<AudioCacheService> cache;
    ActivityController<? extends Activity> screen;
    /** The intents of the services the screen started, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Controllers by class name. Only the two bound services are kept here, so each start of any
     * other service builds a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Passed as the start id of each onStartCommand, counting up from 1 across all services.
     */
    private int startId;

    /** playerBindActions: the actions with which the screen binds AudioService. */
    ScreenHarness(String... playerBindActions) throws Exception {
        // Every data source the player opens reports 10000 ms of duration and a preparation delay
        // of 100, so no track needs real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // Port 0 lets the system pick a free port; getPort() then gives the chosen one, which base
        // holds.
        server = new StreamServer(0, new File("stubs/audio"));
        base = "http://127.0.0.1:" + server.getPort();
        // Both services are created before binding, since bind() asks each one for its binder
        // through onBind.
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioService.class.getName(), player);
        running.put(AudioCacheService.class.getName(), cache);
        // One mapping per action, because the bind lookup matches the intent's action as well as
        // its component.
        for (String action : playerBindActions) {
            bind(action, player);
        }
        bind(AudioCacheService.ACTION_START, cache);
    }

    /**
     * Registers the service's binder for an intent with this action and the service's component,
     * so that a bindService with such an intent connects to this controller's instance.
     */
    private void bind(String action, ServiceController<? extends Service> service) {
        Class<?> type = service.get().getClass();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.get().onBind(new Intent(action)));
    }

    /** Opens the home screen's entry for the screen and waits until its list shows rows. */
    <T extends Activity> T open(Class<T> type) {
        // The home screen's list is the content view's first child. Clicking the entry at the
        // screen's index in MainActivity.SCREENS starts the screen's intent, which is then taken
        // from the application's queue.
        ListView home = (ListView) ((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        home.performItemClick(null, indexOf(type), 0);
        // Building from that intent gives the screen whatever the home list put in it; setup()
        // takes it through create, start and resume.
        screen = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> rows().size() > 0);
        return type.cast(screen.get());
    }

    private static int indexOf(Class<?> type) {
        // Classes are compared by identity, so a subclass of a listed screen is not found.
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            if (MainActivity.SCREENS[i] == type) {
                return i;
            }
        }
        throw new AssertionError(type + " is not on the home screen");
    }

    /** Closes the screen and opens it again from the home screen. */
    <T extends Activity> T reopen(Class<T> type) {
        screen.pause().stop().destroy();
        // Lets the services handle what the closing screen sent them before the new screen binds.
        step();
        return open(type);
    }

    /** Rotates the screen: it is recreated with its saved state, as on a configuration change. */
    void rotate() {
        screen.recreate();
        step();
    }

    Activity activity() {
        return screen.get();
    }

    /** The titles the list shows. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        // Only the attached children are read, so rows outside the list's laid-out area are not
        // included.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        // The position must be laid out; otherwise there is no view holder to take the view from.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The last service the screen started of this type. */
    Intent lastStarted(Class<? extends Service> type) {
        // Searches from the end so the most recent start of the type wins; returns null when that
        // type was never started.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    /** Picks an item of the options menu (or of one of its submenus). */
    void menu(int id) {
        shadowOf(activity()).getOptionsMenu().performIdentifierAction(id, 0);
        step();
    }

    /** Refreshes from the menu and waits until the spinner stops; true when it showed first. */
    boolean refreshSpins() {
        MenuItem refresh = shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        // Read before any step, this records whether the spinner opened at once when refresh was
        // picked.
        boolean spun = MenuItemCompat.isActionViewExpanded(refresh);
        await(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        return spun;
    }

    /** Drags the seek bar to millis, as a user does. */
    void seek(int millis) {
        SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, without moving the bar
        // itself.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        // idle() runs only the tasks already due, so no clock time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        step();
    }

    /** Taps the row and waits until it plays. */
    void play(int position, String title) {
        row(position).performClick();
        awaitPlaying(title);
    }

    /** Waits until the player plays and the screen shows the title. */
    void awaitPlaying(String title) {
        await(() -> player.get().isPlaying() && title.equals(text(R.id.track_title)));
    }

    /** Once the track-info dialog shows, the text of its view, null while the view is hidden. */
    String info(int id) {
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    void contextItem(int position, String title) {
        row(position).performLongClick();
        step();
        // The context menu shows as a platform AlertDialog, unlike the track-info dialog, which is
        // the support one.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                step();
                return;
            }
        }
        // The message lists the row's entries, which means the menu is opened once more to read
        // them.
        throw new AssertionError("no " + title + " in " + contextMenu(position));
    }

    /** The titles of the row's context menu, which stays closed. */
    List<String> contextMenu(int position) {
        row(position).performLongClick();
        step();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        // Closing the menu keeps the next long press or dialog lookup from finding it as the
        // latest dialog.
        menu.dismiss();
        step();
        return titles;
    }

    /** The row's cache-state label. */
    String state(int position) {
        return ((TextView) row(position).findViewById(R.id.cache_state)).getText().toString();
    }

    /**
     * With the downloaded track at position playing: its row is marked and shows Playing, and its
     * menu pauses and stops it; with the server gone it plays again, from the download; once the
     * track at other plays, the row shows Downloaded.
     */
    void playsTheDownloadFromItsRow(int position, int other, String url) {
        await(() -> "Playing".equals(state(position)));
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(
                row(position).findViewById(R.id.playing_icon).getVisibility(), row(other).findViewById(R.id.playing_icon).getVisibility()));
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), contextMenu(position).subList(0, 4));
        contextItem(position, "Pause");
        await(() -> player.get().isPaused() && "Paused".equals(state(position)));
        contextItem(position, "Stop");
        await(() -> player.get().isStopped());
        server.stop();
        // Any later attempt to stream this url fails, so playing again can succeed only from the
        // downloaded file, which isStreaming() being false then confirms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("the server is gone"));
        contextItem(position, "Play");
        await(() -> player.get().isPlaying());
        assertFalse(player.get().isStreaming());
        row(other).performClick();
        await(() -> "Downloaded".equals(state(position)));
    }

    /** Runs the started services and the main looper (20 ms of clock) once. */
    void step() {
        // Services start before the looper runs, so messages they post are handled in this same
        // step; starts queued while the looper runs wait for the next step.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
        // For example, a condition that needs 100 ms of looper time takes five steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets time pass on the main looper, as while a track plays. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        step();
    }

    /** Steps until the condition holds, for up to 15 seconds. */
    void await(Callable<Boolean> condition) {
        try {
            // The 15 s limit is wall time, which leaves room for worker threads. Each pass sleeps
            // 5 ms, so there are at most about 3000 passes, or about 60 s of looper clock.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
                step();
                if (condition.call()) {
                    return;
                }
            }
        } catch (Exception e) {
            // An exception from the condition becomes an assertion failure; an AssertionError it
            // throws is not an Exception and passes through unchanged.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    private void run(Intent intent) {
        // Recorded before the start, so lastStarted sees the intent even when the start fails.
        started.add(intent);
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        try {
            if (service == null) {
                // Built with the intent and created before its resources are swapped, so anything
                // it reads in onCreate comes from the app's real resources.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                withServerAddress(service.get());
            }
            // Each start goes through onStartCommand with the next start id, in the same way for
            // the bound services and for newly built ones.
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The service reads string arrays with the stand-in server's address in place of the app's. */
    private void withServerAddress(Service service) throws ReflectiveOperationException {
        final Resources real = app.getResources();
        // A Resources over the app's own assets, metrics and configuration, so every lookup except
        // getStringArray behaves as the app's does.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Cloned so the replacement never changes the array that super returned.
                String[] items = super.getStringArray(id).clone();
                for (int i = 0; i < items.length; i++) {
                    // The fixed loopback address in the app's arrays becomes base, which points
                    // the service at this test's server.
                    items[i] = items[i].replace("http://127.0.0.1:8765", base);
                }
                return items;
            }
        };
        // The service's base context is swapped through ContextWrapper's private field. The new
        // context wraps the old one, so everything except getResources still goes to it.
        Field field = ContextWrapper.class.getDeclaredField("mBase");
        field.setAccessible(true);
        field.set(service, new ContextWrapper((Context) field.get(service)) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    /**
     * Closes the screen and the services, so that their receivers leave the LocalBroadcastManager
     * (one for all tests), and stops the server.
     */
    void stop() {
        // The guard covers a harness whose open() never ran.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        server.stop();
    }
}
