/*
 * Turns a Playlist into RecyclerView rows and sends row events back to the screen that created the
 * adapter. The screen builds it with its two listeners and row layout, then hands it a playlist
 * through setPlaylist and, when it keeps a download cache, an AudioCacheService through
 * setCacheService; each setter redraws every row. Binding reads the title, asks the cache service
 * for the track's CacheItem to pick a state label, and shows the icon on the playlist's current
 * index. Tap and long press both read the row's position when the event happens, so the listeners
 * get the index the row holds then.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev452380.app449667.CacheItem.CacheState;

/**
 * The rows of an audio screen's playlist, in the row layout the screen names: each track's title
 * (view id title), its download-cache state (view id cache_state) and, on the playlist's current
 * track, the playing icon (view id playing_icon). A tap goes to the screen's
 * ItemClickListener. A long press builds the row's context menu: first the cache items that fit
 * the track's cache state (groups 11 to 19, the track's index as item id), then the screen's own
 * through its ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, which can be RecyclerView.NO_POSITION (-1)
     * while the row is leaving the list; PlaylistScreen rejects such values through isValidIndex.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called after the cache items have been added, so anything added here comes after them in the
     * menu.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the three row views up once per inflated row; a view whose id the row layout lacks
     * stays null, and onBindViewHolder skips it.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView cacheState;
        final ImageView playingIcon;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            playingIcon = (ImageView) row.findViewById(R.id.playing_icon);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Null until the screen receives a loaded or expanded playlist; every reader treats null as an
     * empty list with zero rows.
     */
    private Playlist playlist;
    /**
     * Read on each bind and long press; null means no cache label and no cache menu items.
     */
    private AudioCacheService cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since a new playlist can differ in size, titles and current index.
        notifyDataSetChanged();
    }

    /**
     * The bound download cache the rows read their state from; null while none is bound.
     */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout's own layout parameters apply.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read at tap time and not captured here, because the holder is
                // recycled across positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // Cache items go in first, so the screen's items follow them.
                addCacheItems(menu, position);
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.cacheState != null) {
            // Example: a downloaded track whose state is not in stateLabel's cases gets
            // cache_state_downloaded; a live or non-downloadable track gets 0, which shows an
            // empty string.
            int label = item != null && cachesTrack(item) ? stateLabel(getCacheItem(item)) : 0;
            holder.cacheState.setText(label != 0 ? holder.itemView.getContext().getString(label) : "");
        }
        if (holder.playingIcon != null) {
            // INVISIBLE rather than GONE keeps the icon's space in every row.
            holder.playingIcon.setVisibility(playlist != null && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Only a screen that keeps a download cache hands the adapter its service.
    private boolean cachesTrack(AudioItem item) {
        // All four conditions must hold, so turning caching off in CacheSettings hides both the
        // label and the menu items even while a service is bound.
        return cacheService != null && item.isDownloadable() && !item.playerType.isLiveStream() && CacheSettings.isCacheEnabled();
    }

    private CacheItem getCacheItem(AudioItem item) {
        // Both callers reach this only after cachesTrack, which already requires a service, so the
        // empty branch is taken only on a null service.
        return cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
    }

    private static int stateLabel(CacheItem cached) {
        // PLAYING and STREAMING share one label; any other state falls to the default, where a
        // downloaded file reads as downloaded and anything else gets 0, meaning no text.
        switch (cached.state) {
        case QUEUED:
            return R.string.cache_state_queued;
        case DOWNLOADING:
            return R.string.cache_state_downloading;
        case PLAYING:
        case STREAMING:
            return R.string.cache_state_playing;
        case PAUSED:
            return R.string.cache_state_paused;
        case ERROR:
            return R.string.cache_state_error;
        default:
            return cached.downloaded ? R.string.cache_state_downloaded : 0;
        }
    }

    /**
     * The cache items for a downloadable track while caching is on: download (and play) when it is
     * not downloaded, cancel while it is queued or downloading; once downloaded, play or pause and
     * stop as it plays, rewind and delete.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !cachesTrack(item)) {
            return;
        }
        CacheItem cached = getCacheItem(item);
        // Queued or downloading takes precedence over the downloaded flag, so such a track offers
        // only cancel.
        if (cached.state == CacheState.QUEUED || cached.state == CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        } else {
            // Example: a downloaded track in PAUSED gets play (14), stop (17), rewind (18) and
            // delete (19); one in PLAYING gets pause (16) instead of play.
            boolean playing = cached.state == CacheState.PLAYING || cached.state == CacheState.STREAMING;
            if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (playing || cached.state == CacheState.PAUSED) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
