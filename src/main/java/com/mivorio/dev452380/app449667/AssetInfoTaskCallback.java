/*
 * Sends a finished lookup's LoadResult to Audio58054.showTrackInfo, together with the item the
 * callback was built for.
 */
package com.mivorio.dev452380.app449667;

/**
 * Hands an asset's tag lookup (AssetInfoTask) or a page's title lookup (HtmlInfoTask) to
 * Audio58054's track-info dialog, while the screen's progress dialog is up.
 */
final class AssetInfoTaskCallback implements ProgressCallback {
    private final Audio58054 activity;
    private final AudioItem item;

    AssetInfoTaskCallback(Audio58054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The start and stop notices need no action here; only the result matters.
     */
    @Override
    public void onProgressStart(ProgressTask source) {
    }

    @Override
    public void onProgressStop(ProgressTask source) {
    }

    @Override
    public void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }
}
