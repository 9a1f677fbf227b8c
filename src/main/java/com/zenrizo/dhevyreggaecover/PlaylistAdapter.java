/*
 * Binds each track of a Playlist to a row: onBindViewHolder sets the title from getItem and shows
 * a mark only on the playlist's current index, with its text chosen from playlist.playerState.
 * Each TrackHolder registers itself as its row's click and context-menu listener and passes the
 * row's adapter position to selectedListener or menuListener, so the screen receives indices
 * rather than items. setPlaylist swaps the data and rebinds every row, and a null playlist simply
 * gives a list with no rows.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of a playlist: its title, and on the current track a mark that tells whether it
 * plays, is paused or waits. A tap selects the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackSelectedListener selectedListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectedListener selectedListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the current-track mark and its text depend on the whole
        // playlist and its player state, not on one item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means onBindViewHolder is never called then, so it can
        // read playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                // Preparing shows the same mark as Playing, and every other state shows the plain
                // current mark.
                case Preparing:
                    holder.mark.setText(R.string.audio_row_playing);
                    break;
                case Paused:
                    holder.mark.setText(R.string.audio_row_paused);
                    break;
                default:
                    holder.mark.setText(R.string.audio_row_current);
                    break;
            }
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a row that once showed the current track would keep its
            // mark unless it is hidden here.
            holder.mark.setVisibility(View.GONE);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView mark;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            mark = (TextView) itemView.findViewById(R.id.row_mark);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and it is passed on as is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
