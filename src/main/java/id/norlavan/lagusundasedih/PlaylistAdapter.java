/*
 * Binds a Playlist's items to rows inflated from a given layout, and rebuilds every row when
 * setPlaylist swaps the list. Each bind reads the playlist's current index and player state and
 * looks the item up in the offline cache, so the bold title, the status text and the menu follow
 * whatever those hold at bind time. Taps and context menus are forwarded with the row's position
 * at the moment of the event. The page fills the menu first, then addCacheAndPlayerEntries appends
 * entries whose group id names the action and whose item id is the row index.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView. A row shows the track's title and description, marks the
 * current track and its play state, and tells what is in the offline cache. A tap goes to the click
 * listener; the row's context menu holds the page's entries, then the cache and player entries
 * (groups 11 to 19) that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_status, or the holder's fields are null.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list has no rows and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size, order and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Gives null for a null playlist or for an index that hasIndex rejects.
        return (playlist != null && playlist.hasIndex(index)) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // playlist is not null here, because getItemCount gives 0 rows without one.
        AudioItem item = playlist.getItem(position);
        boolean current = (position == playlist.getCurrentIndex());
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        String status = "";
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            status = context.getString(R.string.audio_row_playing);
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            status = context.getString(R.string.audio_row_paused);
        }
        CacheItem record = getCacheRecord(item);
        if (record != null && record.cached) {
            status += " " + context.getString(R.string.audio_row_offline);
        } else if (record != null && isDownloading(record)) {
            status += " " + context.getString(R.string.audio_row_downloading);
        }
        // Each cache part carries a leading space that trim removes when there is no play state. A
        // cached track that is not current shows just the offline text; a cached, paused current
        // track shows the paused text, a space and the offline text.
        holder.status.setText(status.trim());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind time, so a row
                // moved since binding reports its present index; the menu listener below does the
                // same.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int index = holder.getAdapterPosition();
                contextMenuListener.onCreateTrackContextMenu(menu, index);
                addCacheAndPlayerEntries(menu, index);
            }
        });
    }

    /** The item id of each entry is the row's index, as the page's onContextItemSelected expects. */
    private void addCacheAndPlayerEntries(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // Cache entries appear only for cacheable items that are not live, and the record's state
        // picks exactly one branch: delete, cancel, or the two download entries.
        if (item.isCacheable() && !item.source.isLive()) {
            CacheItem record = getCacheRecord(item);
            if (record != null && record.cached) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_cache);
            } else if (record != null && isDownloading(record)) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // Exactly one play or pause entry is added: pause (16) for the playing current track, play
        // (15) to resume the paused one, and play (14) for every other row, including a current
        // track that is neither playing nor paused.
        boolean current = (index == playlist.getCurrentIndex());
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Stop and reset appear only on the current track while it is playing or paused.
        if (current && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Paused)) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_reset);
        }
    }

    /** The record of the item in the current offline cache, or null when it has none. */
    private static CacheItem getCacheRecord(AudioItem item) {
        // The cache is fetched on every call, once per bind and once per menu, so rows follow its
        // latest records; a null cache counts as no record.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return (cache != null && cache.hasItem(item.uri)) ? cache.getItem(item.uri) : null;
    }

    private static boolean isDownloading(CacheItem record) {
        // Queued and downloading both count as a download in progress, for the row status and for
        // the cancel entry.
        return record.state == CacheItem.CacheState.QUEUED || record.state == CacheItem.CacheState.DOWNLOADING;
    }
}
