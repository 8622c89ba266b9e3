/*
 * Turns a Playlist into RecyclerView rows built from a caller-chosen layout that holds title,
 * description and status TextViews. Each bind reads the playlist's current index and the shared
 * cache map afresh, so rows change only when the owner notifies the adapter; setPlaylist redraws
 * every row. RowHolder hands taps and long presses to the two listeners with the position it holds
 * at that moment, and getItem maps such a position back to its track.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * One row per track of a playlist: title, description and the track's download cache status. The
 * current track's title is bold and its row activated. A tap goes to the ItemClickListener, a long
 * press opens a context menu filled by the ContextMenuListener; the chosen item then reaches the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Must contain views with the ids title, description and status; RowHolder looks them up by id
     * and every bind writes to all three.
     */
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder, which does not check, is
     * never reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (null shows none).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Out-of-range positions give null, including RecyclerView.NO_POSITION (-1), which
        // getAdapterPosition gives after a row is removed or while a full data change is pending.
        return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        // Bold face and the activated state are set on every bind, either way, because a recycled
        // holder keeps whatever the row it showed before had.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.status.setText(cacheStatusText(item.uri));
        holder.itemView.setActivated(current);
    }

    /**
     * The cache status of a track in lower case ("downloaded"), empty when the cache has no entry
     * or the status is NONE.
     */
    private static String cacheStatusText(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_CACHE_FILE);
        // getCacheMap can give null; every row then shows no status, as it does for a track the
        // cache does not know.
        if (cacheMap == null || !cacheMap.hasItem(uri)) return "";
        CacheItem.ItemStatus status = cacheMap.getStatus(uri);
        // Locale.ROOT keeps the lower-casing independent of the device language: QUEUED always
        // becomes "queued", the text the tests read from the row.
        return status == CacheItem.ItemStatus.NONE ? "" : status.name().toLowerCase(Locale.ROOT);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            status = row.findViewById(R.id.status);
            row.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then builds the context menu here.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows inserted or removed since the
            // holder was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
