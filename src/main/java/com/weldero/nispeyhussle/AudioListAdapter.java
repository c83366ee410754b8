/*
 * Binds a Playlist to a RecyclerView. The owner passes the playlist, the row layout and two
 * listeners, and setPlaylist swaps the list and redraws every row. Each row holder finds text1 and
 * text2 in its inflated layout. It forwards taps and context-menu requests, with the row's adapter
 * position, to the owner's listeners. The bold row follows the playlist's current index when the
 * row is bound, so a new current item shows only after the rows are rebound.
 */
package com.weldero.nispeyhussle;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, title over description, with the current item in bold. A tap
 * selects the row; a long press opens the row's context menu, which the owner fills.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface RowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu contextMenu, int position);
    }

    interface RowSelectListener {
        void onRowSelected(int position);
    }

    private final LayoutInflater inflater;
    private final RowContextMenuListener contextMenuListener;
    private final RowSelectListener selectListener;
    /**
     * Layout resource inflated for each row. It must contain views with the ids android.R.id.text1
     * and android.R.id.text2, which RowHolder casts to TextView.
     */
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(final Context context, final RowContextMenuListener contextMenuListener, final RowSelectListener selectListener, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.selectListener = selectListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /**
     * Null while there is no playlist, otherwise whatever itemAt returns for the position.
     */
    Object getItem(final int position) {
        return this.playlist != null ? this.playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder is not reached then; it uses the
        // playlist with no null check.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the title changes weight. For example, with currentIndex 2, row 2 is bold and rows
        // 0, 1 and 3 are normal. NORMAL is set explicitly because holders are reused.
        holder.title.setTypeface(null, position == this.playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(final View view) {
            super(view);
            this.title = (TextView) view.findViewById(android.R.id.text1);
            this.description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data is changing, and the listener receives that value as is.
            selectListener.onRowSelected(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            // The owner adds the menu items, and the position tells it which row was long-pressed.
            contextMenuListener.onCreateRowContextMenu(contextMenu, this.getAdapterPosition());
        }
    }
}
