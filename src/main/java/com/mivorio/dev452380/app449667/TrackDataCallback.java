package com.mivorio.dev452380.app449667;

final class TrackDataCallback
    implements RemoteInfoTask.LoadCallback
{
    final AudioItem item;
    final Audio58061 outer;

    TrackDataCallback(Audio58061 audio, AudioItem audioitem)
    {
        super();
        
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Records the URL only for codes -3 and -1. Other error codes are ignored.
        if(i == -3 || i == -1)
            outer.lastFailedUrl = s;
    }
}
