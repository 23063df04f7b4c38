package com.mivorio.dev452380.app449667;

/**
 * Callback tied to one activity and one audio item.
 */
final class Audio58062$16 implements RemoteInfoTask.LoadCallback {
	final AudioItem item;
	final Audio58062 this$0;

	Audio58062$16(Audio58062 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	
	@Override
    public final void onLoaded(LoadResult result) {
    	this.this$0.showTrackInfo(this.item, result);
    }
    
	@Override
    public final void onError(String html, int error) {
		// lastFailedUrl is kept only for errors -3 and -1; other codes leave it unchanged.
		if ((error == -3) || (error == -1)) {
			this.this$0.lastFailedUrl = html;
		}
    }
}
