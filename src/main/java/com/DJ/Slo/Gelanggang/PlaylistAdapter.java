package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the screen's row layout. A row layout holds
 * R.id.title and R.id.description (text views) and may hold R.id.status (an image view). The
 * current track's title is bold and its status shows whether the list plays (play icon) or is
 * paused (pause icon). A tap goes to the ItemClickListener; a long press opens the row's context
 * menu, filled by the ContextMenuListener, and the choice goes to the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title, description;
		final ImageView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			status = (ImageView) row.findViewById(R.id.status);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context ctx, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(ctx);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					menuListener.populateContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.description.setVisibility(
				item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		if (holder.status != null) {
			AudioService.PlaybackState state = playlist.playbackState;
			boolean playing = state == AudioService.PlaybackState.Playing
					|| state == AudioService.PlaybackState.Preparing;
			if (current && (playing || state == AudioService.PlaybackState.Paused)) {
				holder.status.setImageResource(playing ? android.R.drawable.ic_media_play
						: android.R.drawable.ic_media_pause);
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.status.setVisibility(View.INVISIBLE);
			}
		}
	}
}
