package com.mivorio.dev452380.app449667;

final class Audio58055$16 implements RemoteInfoTask.LoadCallback {
	final Audio58055 activity;
	final AudioItem val$item;

	Audio58055$16(Audio58055 audio, AudioItem item) {
		activity = audio;
		val$item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep their message on the activity; any other code is ignored.
		if (code == -3 || code == -1) {
            activity.lastFailedUrl = message;
        }
    }

}
