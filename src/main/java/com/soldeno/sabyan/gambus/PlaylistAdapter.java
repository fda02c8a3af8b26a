/*
 * Feeds a RecyclerView with one row per track of the current Playlist and builds each row's
 * context menu. The adapter reads the playlist only through getItem, size and isCurrentIndex, so
 * replacing it goes through setPlaylist, which also triggers the rebind. With no playlist the list
 * is empty. Each holder gets its click and context-menu listeners once, when it is created, and
 * they look up the row's position only when the event arrives. addTrackEntries is a static helper
 * that the screens' menu listeners call to fill a menu from the cache and player state.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, inflated from the screen's row layout: the track's title
 * (R.id.row_title) and description (R.id.row_description). The current track's row is activated,
 * which its background shows. A tap goes to the ItemClickListener and a long press opens a context
 * menu that the ContextMenuListener fills, both with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: getItemCount then reports 0, so onBindViewHolder, which reads it without a
     * check, is never asked for a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes which row is activated as the current track.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null without a playlist or for an invalid position. */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read at tap time rather than captured at bind, because a holder is reused for
                // other positions. It is RecyclerView.NO_POSITION (-1) while the row's change is
                // still pending, and the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Uses the same position rule as the click: the position is looked up when the
                // menu opens and may be NO_POSITION.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, so a recycled row that showed the old current track
        // loses its highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View row)
        {
            super(row);
            // Looked up once per holder so that binding does no view searches; the row layout must
            // contain both ids.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    /**
     * Adds a row's cache and player entries, the groups 11-19 that the screens'
     * onContextItemSelected handle: download and play / download for a remote track that is not
     * live, cached or downloading; cancel while it downloads; delete once cached; pause on the
     * playing row, else play; stop and restart on the row the player holds.
     *
     * @param current whether the player holds this playlist and the row is its current track
     */
    static void addTrackEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
            AudioService player, boolean current) {
        // Without a cache service the state is NONE and cached is false, so a remote on-demand
        // track then offers both download entries.
        CacheItem.CacheState state = cache != null ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        if (item.isRemote() && !item.type.isLiveStream() && !cached && !downloading) {
            // The group id picks the action and the row position is passed as the item id, so the
            // screen's handler reads getGroupId and getItemId. Menu.NONE keeps the entries in the
            // order they are added.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        // player is dereferenced only when current is true, so callers may pass null for a
        // playlist the player does not hold. Example: a current, paused remote track that is
        // downloading gets cancel (13), play (14), stop (17) and restart (18).
        if (current && player.isPlaying())
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        else
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        if (current && !player.isStopped()) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (cached)
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
    }
}
