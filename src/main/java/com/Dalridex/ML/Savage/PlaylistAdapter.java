/*
 * Binds a Playlist's items to RecyclerView rows inflated from the given layout, showing the title,
 * the description and a marker on the current track only. Each RowHolder listens for taps and
 * context-menu requests on its row and passes the row's adapter position to the listeners.
 * setPlaylist replaces the data and redraws every row, and with no playlist the list is empty.
 */
package com.Dalridex.ML.Savage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, and marks the current one. A tap on a row goes to the
 * ItemClickListener. A row's context menu holds the ContextMenuListener's items, then the cache
 * and playback items that apply to the row, in the groups the screens' onContextItemSelected
 * handles: 11 download and play, 12 download, 13 stop downloading, 19 delete the cached file (a
 * downloadable file), 15 play now, 14 play next (any row), 16 pause, 17 stop, 18 reset (the
 * current row). The item id is the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItem and getItemCount treat a null playlist as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws all rows, since any row's text or current marker may have changed.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// The playlist is not null here because rows exist only while getItemCount() is above
		// zero. INVISIBLE keeps the row's layout the same whether or not it is current.
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// During a layout change getAdapterPosition() can be RecyclerView.NO_POSITION (-1),
			// and the listener then gets -1.
			if (itemClickListener != null)
				itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// The listener's items are added first, so they sit above the cache and playback
			// items.
			if (contextMenuListener != null)
				contextMenuListener.onCreateContextMenu(menu, position);
			AudioItem item = getItem(position);
			// A -1 or out-of-range position gives no item, so the menu holds only the listener's
			// items.
			if (item == null)
				return;
			if (item.isDownloadable())
			{
				// The group id selects the action and the item id carries the row, so one handler
				// serves every row.
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
			menu.add(15, position, 0, R.string.audio_context_menu_play_now);
			menu.add(14, position, 0, R.string.audio_context_menu_play_next);
			// Uses the same current-track check as the row marker in onBindViewHolder.
			if (playlist.isCurrentIndex(position))
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
			}
		}
	}
}
