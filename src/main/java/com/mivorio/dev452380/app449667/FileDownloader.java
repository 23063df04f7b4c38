/*
 * Downloads files in an IntentService, which hands queued intents one at a time to onHandleIntent
 * on a worker thread, while onStartCommand sees every intent first on the main thread. CANCEL
 * intents are acted on there: one naming the running download raises the service and reporter
 * flags, and one naming another URI goes into queuedCancels so that download is skipped later.
 * downloadFile resolves the target, holds a Wi-Fi lock and streams through DownloadUtil with a
 * ProgressReporter. Each stage is sent as a local broadcast that carries the request's extras.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Volatile because onHandleIntent writes these on the worker thread and onStartCommand reads
	 * them on the main thread to decide whether a cancel targets the current download.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * URIs cancelled while queued. Their downloads are skipped until the cancel intent itself
	 * reaches onHandleIntent.
	 */
	private final java.util.Set<String> queuedCancels = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
	/**
	 * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
	 * use it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and kept in a field so onStartCommand and onDestroy can raise its
	 * cancelled flag mid-transfer.
	 */
	ProgressReporter reporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	// Returns the downloaded file, or null if the download failed.
	private File downloadFile(String fromUri, String dest, String acceptedMime, Collection<String> unacceptableMime, boolean replace, Intent intent) {
		File toFile = null;
		if (fromUri != null && dest != null) {
			toFile = new File(dest);
			// A directory destination gets a file name guessed from the URI; the
			// IllegalArgumentException below is not caught by this method or by onHandleIntent.
			if (toFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null) {
					toFile = new File(toFile, fileName);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// With replace false an existing file is returned untouched, with no DOWNLOADING
			// broadcast, and onHandleIntent still reports it as DOWNLOADED.
			if (!replace && toFile.exists()) return toFile;
			WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally undoes the lock
					// however it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// Just log and continue without the lock.
						e.printStackTrace();
					}
				}
				// Downloading
				broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);
				// The reporter gets its own copy of the request intent to attach to its PROGRESS
				// broadcasts.
				reporter = new ProgressReporter(fromUri, new Intent(intent));
				DownloadUtil.download(fromUri, toFile, acceptedMime, unacceptableMime, reporter);
				return toFile;
			} catch(IOException e) {
				// Network or other IO error
				e.printStackTrace();
				// An IO failure becomes an ERROR broadcast and a null return, so onHandleIntent
				// sends no DOWNLOADED.
				broadcastError(fromUri, e.getMessage(), intent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	/**
	 * Bridges DownloadUtil to the broadcasts: it keeps the total size for buffer sizing, sends
	 * PROGRESS on each callback and hands its cancelled flag back as the return value.
	 */
	final class ProgressReporter implements DownloadUtil.ProgressListener {

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;
		private long totalBytes;

		/**
		 * Example: a 100 MB total gives 5 MB; a 10 MB total gives 512 KB, so 2 MB wins; while the
		 * total is still 0, 2 MB is used.
		 */
		@Override
		public final int getBufferSize() {
			// 5% of the total size, but at least 2 MB.
			return Math.max((int)(totalBytes*0.05), 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long bytesRead) {
			// Once cancelled no more PROGRESS is sent, so receivers see no progress after
			// CANCELLED.
			if (!cancelled) {
				broadcastProgress(fromUri, bytesRead, this.totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long value) {
			totalBytes = value;
		}
	}

	/**
	 * Request extras are copied first and FROM_URI is written after, so the URI argument overrides
	 * any FROM_URI the caller sent; the other helpers keep the same order.
	 */
	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev452380.app449667.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.mivorio.dev452380.app449667.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev452380.app449667.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev452380.app449667.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags on destroy stops progress broadcasts and makes onHandleIntent skip
		// DOWNLOADED for a download still running.
		cancelled = true;
		if (reporter != null) reporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand. It ends here, so a later download is no longer
		// cancelled.
		if ("com.mivorio.dev452380.app449667.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel intent is enqueued behind any download intent for the same URI already in
			// the queue, so that download has been skipped by the time the URI is removed here.
			queuedCancels.remove(intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI"));
			return;
		}
		// Reset per request so a cancel of an earlier download does not suppress this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
		// 0 means no timestamp and lets any cancel for this URI match in onStartCommand.
		timestamp = intent.getLongExtra("com.mivorio.dev452380.app449667.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.TO_PATH");
		String acceptedMIME = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMIME = intent.getStringArrayListExtra("com.mivorio.dev452380.app449667.extra.UNACCEPTABLE_MIME_TYPES");
		boolean replace = intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null) { // Validate parameters
			// Cancelled while queued: onStartCommand has sent its CANCELLED.
			if (queuedCancels.contains(fromUri)) return;
			File file = downloadFile(fromUri, toPath, acceptedMIME, unacceptableMIME, replace, intent);
			// Cancellation is checked first, so a cancelled run sends no DOWNLOADED even if a file
			// was returned.
			if (cancelled) {
				// onStartCommand has sent its CANCELLED.
			} else if (file != null) {
				// Report the finished download.
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		} else {
			// Send error if parameters weren't valid
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev452380.app449667.FileDownloader.action.CANCEL")) {
				// Check URI if provided
				String cancelFromUri = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivorio.dev452380.app449667.extra.TIMESTAMP", 0);
				// A cancel matches when either side has no timestamp (0) or it is no older than
				// the running download: with a download at 500, a cancel at 400 is ignored while
				// 500 or 600 cancels.
				boolean timeStampMatches = cancelTimestamp==0 || timestamp==0 || cancelTimestamp>=timestamp;
				// A null URI cancels whatever is running; an empty URI matches neither branch, and
				// a matching URI with an older timestamp is ignored.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timeStampMatches)) {
					// Valid cancellation request for this downloader
					cancelled = true;
					if (reporter != null) reporter.cancelled = true;
					broadcastCancelled(fromUri, intent);
				} else if (cancelFromUri.length() > 0 && !cancelFromUri.equals(fromUri)) {
					// A queued download: it is skipped when its turn comes.
					queuedCancels.add(cancelFromUri);
					broadcastCancelled(cancelFromUri, intent);
				}
			}
		}
		// Cancel intents are also passed on and queued, which is how onHandleIntent later clears
		// their queuedCancels entry.
		return super.onStartCommand(intent, flags, startId);
	}
}
