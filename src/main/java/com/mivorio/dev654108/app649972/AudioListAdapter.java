package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: one row per track with its title, the playlist's current track
 * marked. A tap selects the track; a long press opens the track's context menu, built by the
 * screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	/** Told which track the user tapped. */
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	/** Fills the context menu of the track at a position. */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener trackSelectListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null, and then the list shows no rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(final Context context, final TrackSelectListener trackSelectListener,
			final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectListener = trackSelectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/** Shows another playlist (or the same one changed) and redraws the rows. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track shown at a position, or null when there is none. */
	public Object getItem(final int position) {
		// Gives null for any position outside the list, including RecyclerView.NO_POSITION (-1).
		if (playlist == null || position < 0 || position >= playlist.size()) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		final AudioItem item = (AudioItem) getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// playlist is non-null here: rows are bound only below getItemCount, which is 0 without a
		// playlist. INVISIBLE, unlike GONE, keeps the marker's space in the row.
		holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final View marker;

		RowHolder(final View row) {
			super(row);
			// The row layout must have views with these two ids.
			title = (TextView) row.findViewById(R.id.row_title);
			marker = row.findViewById(R.id.row_current_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			if (trackSelectListener != null) {
				// Can be RecyclerView.NO_POSITION (-1) while rows change. The listener must allow
				// for it.
				trackSelectListener.onTrackSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
