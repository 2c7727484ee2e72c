/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and each row
 * shows a track's title plus a mark that is visible only at the playlist's current index. Each
 * row's holder registers itself for clicks and context menus, and forwards the row's adapter
 * position to the callbacks given at construction; either callback may be null. setPlaylist swaps
 * the data and rebinds every row.
 */
package com.zalriBex.remixenak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each, with the playlist's current track marked. A tap on a row
 * goes to the {@link OnTrackClickListener}, a long press opens a context menu that the
 * {@link OnTrackContextMenuListener} fills.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it; it may be null, in which case the list shows no
     * rows.
     */
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist, or another version of this one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, including which row is current, so every row is rebound.
        notifyDataSetChanged();
    }

    /** @return The track at the position, or {@code null} if there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false attaches nothing: RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title instead of leaving a recycled row's old text.
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE, not GONE, keeps the mark's space, so titles line up on every row.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View currentMark;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_name);
            currentMark = itemView.findViewById(R.id.track_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is RecyclerView.NO_POSITION (-1) while the row is being removed;
                // getItem gives null for it.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
