package com.mivorio.dev452380.app449667;

final class TrackLookupCallback
  implements RemoteInfoTask.LoadCallback
{
  final Audio58058 audio;
  final AudioItem item;

  TrackLookupCallback(Audio58058 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {

    // Only codes ERROR_FORMAT and ERROR_HTTP keep the URL in lastFailedUrl; every other error code is ignored.
    if ((code != RemoteInfoTask.ERROR_FORMAT) && (code != RemoteInfoTask.ERROR_HTTP))
      return;

    this.audio.lastFailedUrl = url;
  }
}
