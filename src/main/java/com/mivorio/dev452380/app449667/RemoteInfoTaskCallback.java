/*
 * Passes a stream status lookup on to Audio58054: every result, including an empty one, opens the
 * track-info display, and some errors mark the URL in the activity.
 */
package com.mivorio.dev452380.app449667;

/**
 * Hands a live stream's status lookup to Audio58054's track-info dialog. A stream whose server
 * serves no status page (an HTTP error or no status line) is kept in lastFailedUrl, so the screen
 * does not ask it again.
 */
final class RemoteInfoTaskCallback implements RemoteInfoTask.LoadCallback {
    private final Audio58054 activity;
    private final AudioItem item;

    RemoteInfoTaskCallback(Audio58054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        // Runs after any onError call for the same lookup, so lastFailedUrl is already set when
        // the info is shown.
        activity.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int code) {
        // ERROR_IO is left out because a timeout or an unreachable host may work on a later try.
        if (code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_HTTP) {
            activity.lastFailedUrl = url;
        }
    }
}
