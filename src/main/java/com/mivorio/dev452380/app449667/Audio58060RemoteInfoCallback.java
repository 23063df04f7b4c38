/*
 * Receives a remote status lookup for one Audio58060 item. A loaded result goes to showTrackInfo
 * with the captured item, and only two error types are remembered.
 */
package com.mivorio.dev452380.app449667;

final class Audio58060RemoteInfoCallback
	implements RemoteInfoTask.LoadCallback
{
    final Audio58060 outer;
    
    final AudioItem item;

    Audio58060RemoteInfoCallback(Audio58060 activity, AudioItem audioItem)
    {
        super();
        outer = activity;
        item = audioItem;
    }
    
	@Override
	public final void onLoaded(LoadResult result)
	{	
        outer.showTrackInfo(item, result);
	}

    @Override
    public final void onError(String url, int errorType)
    {
        // Only error types ERROR_FORMAT and ERROR_HTTP record the url. Other errors are ignored.
        if (errorType == RemoteInfoTask.ERROR_FORMAT || errorType == RemoteInfoTask.ERROR_HTTP) // remember the url that failed
        {
        	// A later matching error overwrites the URL stored earlier.
        	outer.lastFailedUrl = url;
        }
    }
}
