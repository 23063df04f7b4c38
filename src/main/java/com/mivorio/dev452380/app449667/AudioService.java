package com.mivorio.dev452380.app449667;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. So far it holds the running instance's playlist and the hooks through
 * which the playlist managers hand it a newly loaded or expanded playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, set in onCreate and cleared in onDestroy. */
    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Called by a playlist manager on its worker thread after a fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** Called by a playlist manager on its worker thread after an expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * On the main thread, the running service takes the playlist if it is playing the playlist
     * with the same id.
     */
    private static void offer(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }
}
