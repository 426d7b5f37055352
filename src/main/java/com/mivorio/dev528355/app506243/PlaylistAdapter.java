/*
 * Shows each track of a Playlist in a row inflated from the given layout. The current track's row
 * gets a bold title, is activated and names the playback state; other rows show the track's
 * offline-cache state. While the adapter is attached to a RecyclerView, a local broadcast receiver
 * redraws all rows whenever a cache item changes state. Taps and context-menu requests are passed
 * on with the row's adapter position to the optional listeners.
 */
package com.mivorio.dev528355.app506243;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given (ids row_title, row_description and
 * row_state). The current track's row is activated and names its playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row, never RecyclerView.NO_POSITION.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives the menu being built and the adapter position of the long-pressed row.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Returns null when no playlist is set; otherwise returns whatever Playlist.getItem gives.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Redraws every row, since no difference between the old and new playlist is worked out.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero while the playlist is null, so no rows are bound.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Hides the description when it is null or empty, so an item with description "" takes no
        // space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        String cacheText = cacheText(item);
        // The current row always shows its playback state, even for a cached track; any other row
        // shows the cache text and hides the state view when that text is "".
        holder.state.setText(current ? stateText(playlist.playerState) : cacheText);
        holder.state.setVisibility(current || cacheText.length() > 0 ? View.VISIBLE : View.GONE);
        // Activation lets a background selector in the row layout mark the current track.
        holder.itemView.setActivated(current);
    }

    /** What the offline cache holds of the track: downloaded, downloading, failed, or "". */
    private String cacheText(AudioItem item) {
        // The cache is looked up on every bind; if none is found, the row shows no cache text.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || !cache.contains(item.uri)) {
            return "";
        }
        // Checked before the status, so a cached track reads as downloaded whatever its status.
        if (cache.isCached(item.uri)) {
            return context.getString(R.string.cache_state_downloaded);
        }
        switch (cache.getStatus(item.uri)) {
            case QUEUED:
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            default:
                return "";
        }
    }

    /** Rows are drawn again when an item of the offline cache changes state. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only intents with this action reach the receiver, and the DEFAULT category lets intents
        // that carry it still match.
        IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app506243.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Matches the registration in onAttachedToRecyclerView, so a detached adapter stops
        // redrawing on cache broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    /**
     * Any state other than the three named ones shows the generic current-track text.
     */
    private String stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.playlist_row_preparing);
            case Playing:
                return context.getString(R.string.playlist_row_playing);
            case Paused:
                return context.getString(R.string.playlist_row_paused);
            default:
                return context.getString(R.string.playlist_row_current);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the row is being removed or the data has changed but
            // layout has not caught up, so such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same NO_POSITION guard as onClick, so no menu items are added for a row
            // without a position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
