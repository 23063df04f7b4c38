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
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Records the URL only for codes -3 and -1. Other error codes are ignored.
        if(code == -3 || code == -1)
            outer.lastFailedUrl = url;
    }
}
