/*
 * Feeds a RecyclerView from a Playlist: the row count and items come from the playlist, and each
 * row is inflated from the layout id given at construction. The row holder sends clicks and
 * context-menu creation, with the row's adapter position, to the two listeners. setPlaylist can
 * swap the playlist reference and redraws every row; while the reference is null the list is
 * empty.
 */
package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, and the current
 * track's row a playing or paused mark from {@link Playlist#playbackState}. A tap on a row goes to
 * the {@link TrackClickListener}; a long press opens the row's context menu, which the
 * {@link TrackMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, both from the constructor and from setPlaylist; every read below checks it,
	 * except in onBindViewHolder.
	 */
	private Playlist playlist;

	/**
	 * @param rowLayoutResId the screen's row layout; it holds {@code row_title},
	 *                       {@code row_description} and the mark {@code row_state}
	 */
	public PlaylistAdapter(Context ctx, TrackClickListener click, TrackMenuListener menu, Playlist playlist,
			int rowLayoutResId) {
		inflater = LayoutInflater.from(ctx);
		clickListener = click;
		menuListener = menu;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist (or the same one, changed) in the same list. */
	public void setPlaylist(Playlist p) {
		playlist = p;
		// Every row is rebound, and this is also needed when the same Playlist object changed,
		// because the adapter keeps nothing to compare against.
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself; the parent is
		// passed only so the row's layout params resolve.
		return new Row(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Row row = (Row) holder;
		// Not null here: the RecyclerView binds only positions below getItemCount, and that count
		// is 0 while playlist is null.
		AudioItem item = getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// Only the current track gets a mark. Preparing counts as playing, so a buffering track
		// shows the play arrow and any other state shows pause.
		if (playlist.isCurrentIndex(position)) {
			boolean playing = playlist.playbackState == AudioService.PlaybackState.Playing
					|| playlist.playbackState == AudioService.PlaybackState.Preparing;
			row.state.setImageResource(playing ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp);
			row.state.setVisibility(View.VISIBLE);
		} else {
			// Rows are recycled, so the mark must be hidden explicitly; without this, a row that
			// once held the current track would keep its mark.
			row.state.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the row's views, found once, and acts as the row's own click and context-menu
	 * listener.
	 */
	private final class Row extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			state = (ImageView) view.findViewById(R.id.row_state);
			// Setting a context-menu listener also makes the row long-clickable, which is what
			// opens the menu.
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read when the click happens, so it follows moves made since binding;
			// while a change is pending it can be RecyclerView.NO_POSITION.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
