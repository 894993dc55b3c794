/*
 * Binds a Playlist to a RecyclerView. The item count and each row's title, description and state
 * text are read from the playlist whenever rows are bound, so setPlaylist is the way to make the
 * list show a different playlist. Row views are inflated from the layout id given to the
 * constructor and must contain the row_title, row_description and row_state views. Taps and long
 * presses go from each TrackHolder to the two listeners, with the row's adapter position as the
 * track index.
 */
package com.mivorio.dev886230.app1014075;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each from the screen's row layout. A tap on a row selects
 * its track, a long press opens the track's context menu, and the current track's row shows the
 * player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final so that setPlaylist can swap it; it may be null, and then the list is empty and
     * getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old count and rows belong to the previous playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Rows are bound only while getItemCount is above zero, and that needs a non-null
        // playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows other than the current one get an empty label, because a recycled row may still
        // hold the state text of an earlier bind.
        holder.state.setText(playlist.isCurrentIndex(position) ? stateText(playlist.playerState) : "");
    }

    /**
     * Any state other than Playing, Paused or Preparing shows the plain current-track label.
     */
    private String stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return context.getString(R.string.state_playing);
            case Paused:
                return context.getString(R.string.state_paused);
            case Preparing:
                return context.getString(R.string.state_preparing);
            default:
                return context.getString(R.string.state_current);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data has just changed, and the listener receives that value as it is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
