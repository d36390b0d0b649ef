/*
 * Fills a RecyclerView from the Playlist held in playlist: the row count and each row's title come
 * from it, and setPlaylist swaps it and redraws every row. Each row is one TextView whose holder
 * takes taps and context-menu creation and passes the row's current adapter position to the two
 * listeners, so the screen decides what happens.
 */
package com.melratia.fullsongwalkeraladin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks, the current one in bold. A tap on a row goes to the
 * OnTrackClickListener; a long press opens the row's context menu, which the
 * OnTrackContextMenuListener fills, and the chosen item reaches the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Assigning this field directly does not redraw the rows; setPlaylist also notifies the view.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, as the new playlist may differ in any row and in length.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is not called with it.
        return playlist == null ? 0 : playlist.getTrackCount();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root has to be a TextView for this cast; attachToRoot is false because the
        // RecyclerView adds the row itself.
        return new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        // A row is re-bolded only when it is rebound, so a change of the current track needs a
        // notify to show.
        holder.titleView.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            // Listeners are set once per holder; as the holder is reused for other positions, each
            // event reads the position when it happens.
            titleView.setOnClickListener(this);
            titleView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION (-1) while the row's data is changing; the
            // listener gets that value as is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.buildTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
