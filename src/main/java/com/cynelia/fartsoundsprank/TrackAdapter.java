/*
 * A RecyclerView adapter that reads its rows straight from the current Playlist: the row count and
 * each title come from it, and setPlaylist swaps it. Each holder gets its click and long-press
 * listeners once, when it is created. The listeners ask for the holder's adapter position only
 * when the event fires, so a recycled row reports the position it shows now.
 */
package com.cynelia.fartsoundsprank;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a soundboard: one row per playlist item, made from the screen's row layout with its @id/title. */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills a row's long-press menu; the screen adds the items (group = action, item id = position). */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The AudioItem at the position, null when there is none. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist, there are no rows, so onBindViewHolder is never reached while playlist
		// is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is NO_POSITION (-1) when the row has left the adapter before
				// the click is handled, and the listener gets that value as it is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Positions stay below the count read from this playlist, so getItem returns an item here
		// rather than null.
		holder.title.setText(playlist.getItem(position).title);
	}
}
