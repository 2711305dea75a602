/*
 * Shows one row per playlist track. The current row shows the playlist's own play state, and the
 * other rows show the download state from the cache manager when one is set. While a cache manager
 * is set, a local STATUS_CHANGE broadcast redraws every row. A long press asks the screen's
 * listener for its menu entries, then addItemMenu adds the track's entries. Each of those entries
 * carries the row position as its item id and a fixed group id that identifies the action.
 */
package com.garvevik.war;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumSet;

/**
 * Shows a playlist's tracks, one row each, with the current track marked and each track's player
 * or download state. A row's long press opens its context menu: the screen's own entries first,
 * then those that apply to that track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int pos);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int pos);
    }

    /**
     * Player states coming from the cache are hidden on rows. Only the playlist's state shows as
     * playing or paused, and only on the current row.
     */
    private static final EnumSet<CacheItem.State> PLAYER_STATES = EnumSet.of(
            CacheItem.State.PLAYING, CacheItem.State.STREAMING, CacheItem.State.PAUSED,
            CacheItem.State.STOPPED);

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Redraws the rows when an item's cache status changes. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The cache whose states the rows show; null while the cache service is not bound. While one
     * is set, the rows follow its status changes.
     */
    void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Unregistering first means repeated calls never register the receiver twice. Passing null
        // ends the registration, and it otherwise stays in place until that happens.
        broadcasts.unregisterReceiver(cacheReceiver);
        if (cacheManager != null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvevik.war.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcasts.registerReceiver(cacheReceiver, filter);
        }
        notifyDataSetChanged();
    }

    public Object getItem(int pos) {
        return playlist != null ? playlist.getItem(pos) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder is never called with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        // pos is below size here, so item is not null.
        AudioItem item = playlist.getItem(pos);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = pos == playlist.getCurrentIndex();
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                current ? R.color.row_current : R.color.row_normal));
        String state = "";
        // The play state takes precedence over the cache state, but only on the current row and
        // only while the playlist is not stopped.
        if (current && playlist.state != Playlist.PlayState.STOPPED) {
            state = playlist.state.name();
        } else if (cacheManager != null && item.url != null && cacheManager.hasItem(item.url)) {
            CacheItem cacheItem = cacheManager.getItem(item.url);
            CacheItem.State cacheState = cacheItem.state;
            // The player's states show from the playlist, on the current row alone.
            if (PLAYER_STATES.contains(cacheState)) {
                // A track whose cache state is PLAYING shows as "Downloaded" if its file is
                // downloaded, and blank otherwise, because NONE is never shown.
                cacheState = cacheItem.downloaded ? CacheItem.State.DOWNLOADED : CacheItem.State.NONE;
            }
            if (cacheState != CacheItem.State.NONE) {
                state = cacheState.name();
            }
        }
        // Turns an enum name into a capitalised word: DOWNLOADING shows as "Downloading".
        holder.state.setText(state.isEmpty() ? ""
                : state.charAt(0) + state.substring(1).toLowerCase());
    }

    /** Adds the entries that apply to the track at pos: group id = the screen's case, item id = pos. */
    void addItemMenu(ContextMenu menu, int pos) {
        AudioItem item = playlist != null ? playlist.getItem(pos) : null;
        if (item == null) {
            return;
        }
        // Info is offered for any existing track, even one that cannot be played.
        menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_info);
        if (!item.isPlayable()) {
            return;
        }
        boolean current = pos == playlist.getCurrentIndex();
        boolean playing = current && playlist.state == Playlist.PlayState.PLAYING;
        // Play and Pause exclude each other: Pause appears only on the current track while it
        // plays.
        if (!playing) {
            menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (current && playlist.state != Playlist.PlayState.STOPPED) {
            menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Download entries apply only to remote tracks, and only while a cache manager is set.
        if (item.type != AudioItem.TrackType.REMOTE || cacheManager == null) {
            return;
        }
        CacheItem cacheItem = cacheManager.getItem(item.url);
        // A queued or running download offers only Cancel, and the early return leaves out Remove
        // and Reset.
        if (cacheItem.state == CacheItem.State.QUEUED
                || cacheItem.state == CacheItem.State.DOWNLOADING) {
            menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
            return;
        }
        if (cacheItem.downloaded) {
            menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_remove_file);
        } else {
            menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
        }
        // For a paused, remote, undownloaded current track known to the cache, the menu becomes
        // Info, Play, Stop, Download and play, Download and Reset.
        if (cacheManager.hasItem(item.url)) {
            menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_reset);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            state = view.findViewById(R.id.item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
            // changing, and the listener then gets -1.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int pos = getAdapterPosition();
            // The screen's entries go in first. At NO_POSITION, addItemMenu finds no item and adds
            // nothing.
            contextMenuListener.onCreateContextMenu(menu, pos);
            addItemMenu(menu, pos);
        }
    }
}
