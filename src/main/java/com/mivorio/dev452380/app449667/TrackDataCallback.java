/*
 * Hands a remote info load for one AudioItem back to its Audio58061 owner: a result goes to
 * showTrackInfo with that item, and some error codes record the failed URL on the owner.
 */
package com.mivorio.dev452380.app449667;

final class TrackDataCallback
    implements RemoteInfoTask.LoadCallback
{
    final AudioItem item;
    final Audio58061 outer;

    TrackDataCallback(Audio58061 audio, AudioItem item)
    {
        super();
        
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // Pairs the result with the item captured at construction, so it is shown against the
        // track that was requested.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Records the URL only for ERROR_FORMAT and ERROR_HTTP. Other error codes are ignored.
        if(code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_HTTP)
            outer.lastFailedUrl = url;
    }
}
