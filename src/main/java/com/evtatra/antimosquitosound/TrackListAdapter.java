package com.evtatra.antimosquitosound;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each with its title and description; the current track is
 * marked. A tap selects a track, a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/** Told when a row is tapped. */
	public interface OnItemSelectedListener {
		void onItemSelected(int index);
	}

	/** Fills a row's context menu. */
	public interface OnItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemSelectedListener selectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	Playlist playlist;

	public TrackListAdapter(final Context context, final OnItemSelectedListener selectedListener,
			final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
		this.context = context;
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return null != this.playlist ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackViewHolder(LayoutInflater.from(this.context).inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position) {
		final AudioItem item = this.playlist.getItem(position);
		holder.titleView.setText(null != item ? item.title : "");
		holder.descriptionView.setText(null != item ? item.description : "");
		holder.itemView.setBackgroundColor(this.playlist.isCurrentIndex(position) ?
			ContextCompat.getColor(this.context, R.color.current_track) : 0);
	}

	/**
	 * A row's views; its context menu holds the screen's entries, then the player's (play, pause,
	 * stop, restart) and, for a track that can be cached, the download entries. Each entry's
	 * group is its action and its id the row's position.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(final View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.row_title);
			this.descriptionView = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			if (null != TrackListAdapter.this.selectedListener) {
				TrackListAdapter.this.selectedListener.onItemSelected(this.getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view,
				final ContextMenu.ContextMenuInfo menuInfo) {
			final int position = this.getAdapterPosition();
			if (position < 0) {
				return;
			}
			if (null != TrackListAdapter.this.contextMenuListener) {
				TrackListAdapter.this.contextMenuListener.onItemContextMenu(menu, position);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
			final AudioItem item = null != TrackListAdapter.this.playlist ?
				TrackListAdapter.this.playlist.getItem(position) : null;
			if (null != item && item.isCacheable() && !item.trackType.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
}
