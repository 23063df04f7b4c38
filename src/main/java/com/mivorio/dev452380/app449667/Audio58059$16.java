package com.mivorio.dev452380.app449667;

final class Audio58059$16
    implements RemoteInfoTask.LoadCallback
{

    Audio58059$16(Audio58059 audio58059, AudioItem audioitem)
    {
        this$0 = audio58059;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Passes the captured item along with the result.
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message; other codes are dropped.
        if (i == -3 || i == -1)
            this$0.lastFailedUrl = s;
    }

    final Audio58059 this$0;
    final AudioItem val$item;
}
