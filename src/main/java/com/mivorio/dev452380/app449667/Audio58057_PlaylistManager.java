/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step also records a PlaylistStatus,
 * both in a field and in SharedPreferences, so other components can query progress through the
 * static readStatus helpers without holding the service. A loaded or expanded playlist is kept in
 * a static field that outlives the service instance, and EXPAND and SAVE work on that stored
 * playlist, so a LOAD must succeed first. CANCEL is handled on the main thread in onStartCommand,
 * which sets flags that the worker checks once a load or expansion finishes.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58057_PlaylistManager extends IntentService {
	/**
	 * Action strings get their namespace from getActionPrefix(), so all requests share one prefix;
	 * receivers must match the full string.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered inside this
	 * process receive them.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; the status is stored under sStatusPrefKey as the enum
	 * constant's name().
	 */
	private static final String sPrefsName = "com.mivorio.dev452380.app449667.Audio58057.PlaylistManager";
	private static final String sStatusPrefKey = "STATUS";

	/**
	 * Static because IntentService stops itself once its queue is empty; keeping the playlist here
	 * lets a later EXPAND or SAVE intent reach it through a fresh instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns this and the main thread reads it in
	 * onStartCommand and onDestroy to cancel work.
	 */
	volatile private Playlist.PlaylistFile playlistLoader;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN; // 同时保存在 SharedPreferences 中
	/**
	 * Set only by a CANCEL in onStartCommand; nothing in this class clears it, so it stays true
	 * for the rest of this instance's life.
	 */
	volatile private boolean cancelled;
	volatile private Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Create an {@link Intent} to load a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio58057_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0：不检查过期
		return intent;
	}

	/**
	 * Returns null for cancellation, loader failure, a stale file, a missing file or an I/O error;
	 * cancellation and loader failure leave the status at whatever the caller set, which is
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { // 加载播放列表
		playlistLoader = new Playlist.PlaylistFile(); // 加载器
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis(); // 当前时间
				
				playlistLoader.load(this, filename); // 文件加载
				if (playlistLoader.isCancelled()) { // 已取消
					return null;
				} else if (playlistLoader.hasFailed()) { // 失败
					return null;
				} else {
					long lastModified = playlistLoader.timestamp; // 最后修改
					if (maxAgeMillisecs > 0) {
						// Example: with maxAgeMillisecs 86,400,000 and a file written 25 hours
						// ago, age is 90,000,000, so the result is STALE; a timestamp in the
						// future gives a negative age and is also STALE.
						long age = now - lastModified; // 时间差
						if (age < 0 || age > maxAgeMillisecs) { // 距最后的时间 >
																// 限制
							setStatus(PlaylistStatus.STALE); // 过期了
							return null;
						}
					}

					Playlist playlist = playlistLoader.read(this); // 化成播放列表
					setStatus(PlaylistStatus.FRESH); // 新鲜的

					// AudioService has a copy
					if (!cancelled) {
						AudioService.onPlaylistLoaded(playlist);
					}

					return playlist;
				}
			} catch (FileNotFoundException e) { // IOException 一种，
				setStatus(PlaylistStatus.NOT_FOUND); // 没有找到
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // 错误，加载源
				return null;
			}
		} else {
			return null;
		}
	}

	public Audio58057_PlaylistManager() {
		super("Audio58057_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) { // 设置当前的播放列表
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf needs the stored text to match
	 * a PlaylistStatus constant name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) { // 读取，状态
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(sPrefsName,
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(sStatusPrefKey)) { // 包含，状态
				String state = settings.getString(sStatusPrefKey,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(state);
			}
		}
		return status;
	}

	/**
	 * These helpers reflect the last persisted status, which can be left over from an earlier
	 * service run.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or an empty or null filename skips the save and falls through to
	 * ERROR_SAVING plus an error broadcast; an IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedSuccessfully = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING); // 正在保存
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename); // 保存
				setStatus(PlaylistStatus.SAVED); // 保存成功
				savedSuccessfully = true;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING); // 保存错误
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference in step, so broadcasts and readStatus report the same
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(sStatusPrefKey, s); // 保持
	}

	private void saveStatus(String key, PlaylistStatus value) { // 保持，状态
		SharedPreferences settings = getSharedPreferences(sPrefsName,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) { // 广播错误
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers which failure happened; filename and playlist id are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { 	// 广播，文件名
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) { 	// 广播，播放列表id
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) { // 广播保存播放列表
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/** 
	 * 获取 LocalBroadcastManager 单例
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** 
	 * 停服务之前调用的回调函数
	 */
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left untouched; the expander is cancelled
		// whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Cancel loading or expanding
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 	// 取消加载
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Cancel loading or expanding
				playlistExpander.cancel(); 	// 取消扩展
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time.
		if (intent != null) { // 处理 playlist manager 意图
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); // 正在加载
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default when the extra is absent is one day: 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent passes 0 to turn the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING); // 加载错误
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs); // 加载列表
					// Any of the three cancel signals wins over a playlist that did load, and it
					// reports CANCELLED_LOADING.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); // 取消加载
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist in a semi-static variable 就是保持一个拷贝
							currentPlaylist = p;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart; a loader failure leaves it at LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); // 扩展
				
				Playlist p = null;
				// Expansion works on the playlist from an earlier load or expand; without one it
				// fails at once.
				Playlist originalplaylist = getCurrentPlaylist();
				if (originalplaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 	// 错误扩展
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalplaylist.id;
				
				Resources r;
				// Each resource id defaults to 0 when its extra is missing, and getStringArray is
				// called with it as given.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME); 	// 文件名
				boolean saveAfterExpanding = false; 	// 扩展后保存
				// Saving after expansion also needs the extra to be true, and savePlaylist rejects
				// a null filename later.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); // 取消扩展
					broadcastError(null, originalplaylist.id);					
					return;
				} else if (originalplaylist != null && (r = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(originalplaylist.id, originalplaylist.title); // 扩展器
					if (playlistExpander != null) {
						String[] filesArray = r.getStringArray(filesResId); 	// 文件名
						String[] titlesArray = r.getStringArray(titlesResId); 	// 标题
						String[] descriptionsArray = r.getStringArray(descriptionsResId); 	// 描述
						String[] trackTypesArray = r.getStringArray(trackTypesResId); 	// 音轨，类型
						
						// The expander copies the source fields, so the expanded playlist keeps
						// the original playlist's origin and class name.
						playlistExpander.sourceUrl = originalplaylist.sourceUrl;
						playlistExpander.sourceTitle = originalplaylist.sourceTitle;
						playlistExpander.sourcePath = originalplaylist.sourcePath;
						playlistExpander.sourceType = originalplaylist.sourceType;						
						playlistExpander.className = originalplaylist.className;
						
						// expand returns a builder, and build produces the new Playlist.
						p = playlistExpander.expand(
								filesArray, 
								titlesArray, 
								descriptionsArray,
								trackTypesArray).build(); 	// 扩展
					}
				}

				// A cancel during expansion overrides any result that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 	// 取消扩展
					broadcastError(null, originalPlaylistId);
				} else if (p != null) {
					// AudioService gets the expanded playlist before the static copy is replaced
					// and the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					// Replace the playlist in AudioService
					AudioService.onPlaylistExpanded(p);

					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Save the playlist in a semi-static variable 就是保持一个拷贝
						currentPlaylist = p;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

						localBroadcastManager.sendBroadcast(broadcast);
					}

					// savePlaylist then moves the status from EXPANDED to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 	// 错误扩展
					broadcastError(null, originalPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); // 保存
				// Saves whatever playlist the last successful load or expand stored; if none
				// exists, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist(); 	// 保存播放列表
				String filename = intent.getStringExtra(EXTRA_FILENAME); 	//文件名
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// 取消在 onStartCommand 中处理
			}
		}
	}

	/** 用于实现服务的业务逻辑
	 * 每次通过startService()方法启动Service时都会被回调。
	 * 在此处理取消命令。
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
		// effect while the worker is still busy.
		if (intent != null) { // 命令处理
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // 取消
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // 取消加载
				}
				if (playlistExpander != null) {
					playlistExpander.cancel(); // 取消扩展
				}
				// Stopping triggers onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf(); // 停服
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static because the static action-string initializers call it during class initialization.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.";
	}
}
