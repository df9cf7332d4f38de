/*
 * Binds a Playlist to a RecyclerView: the row count and each row's item are read from the playlist
 * held in the field, and the current-row colour comes from the playlist's playbackState, which
 * AudioService sets, so a changed state shows only when rows are bound again. Each row's holder
 * passes its click and context-menu events back through the two listeners, with the row's adapter
 * position.
 */
package com.fenvanix.vancouvercanada;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's track list: each shows an item's title and description, and the current
 * track is marked by the playlist's playback state. A click plays the row, a long press opens its
 * context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null; the list then has no rows and getItem returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist in the same list, which keeps its scroll position. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at the position, or null when there is none. */
	public Object getItem(int position) {
		// isValidIndex checks the range first, so a position past the end gives null instead of
		// reaching getItem.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description hides its view with GONE, so the title has the row to
		// itself.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

		// Colour 0 is fully transparent, so other rows, and the current row when Stopped, show no
		// mark; for example, row 2 as current and Paused gets row_paused. Preparing shares the
		// playing colour.
		int mark = 0;
		// The playlist is not null here, because getItemCount is zero for a null playlist and so
		// no row is bound.
		if (position == playlist.getCurrentIndex()) {
			if (playlist.playbackState == AudioService.PlaybackState.Paused) {
				mark = ContextCompat.getColor(context, R.color.row_paused);
			} else if (playlist.playbackState == AudioService.PlaybackState.Playing
					|| playlist.playbackState == AudioService.PlaybackState.Preparing) {
				mark = ContextCompat.getColor(context, R.color.row_playing);
			}
		}
		holder.itemView.setBackgroundColor(mark);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			// The row layout must hold views with these framework ids, since the binding calls
			// setText on both.
			title = (TextView) view.findViewById(android.R.id.text1);
			description = (TextView) view.findViewById(android.R.id.text2);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
			// and it is passed on as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
