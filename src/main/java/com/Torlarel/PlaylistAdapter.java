package com.Torlarel;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, description, the current row highlighted,
 * its play state and its cache state. A row click and the row's context menu go to the screen's
 * listeners; the adapter then adds the cache commands (groups 11-19) that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	// the cache file the screens use (AudioCacheService keeps its map under this name)
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final int HIGHLIGHT_COLOR = 0x33808080;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * @return the AudioItem of the row, or null when there is none
	 */
	public Object getItem(int position)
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
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null)
		{
			return;
		}
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		boolean current = playlist.isCurrent(position);
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? HIGHLIGHT_COLOR : Color.TRANSPARENT);

		CacheItem.CacheState cacheState = null;
		boolean downloaded = false;
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
		if (map != null && item.uri != null)
		{
			cacheState = map.getState(item.uri);
			downloaded = map.hasFile(item.uri);
		}
		boolean downloading = cacheState == CacheItem.CacheState.DOWNLOADING
				|| cacheState == CacheItem.CacheState.QUEUED;

		// the play state of the current row wins over its cache state
		int icon = 0;
		AudioService.PlaybackState playState = playState(position);
		if (playState == AudioService.PlaybackState.Playing
				|| playState == AudioService.PlaybackState.Preparing)
		{
			icon = android.R.drawable.ic_media_play;
		}
		else if (playState == AudioService.PlaybackState.Paused)
		{
			icon = android.R.drawable.ic_media_pause;
		}
		else if (downloading)
		{
			icon = android.R.drawable.stat_sys_download;
		}
		else if (cacheState == CacheItem.CacheState.ERROR)
		{
			icon = android.R.drawable.stat_notify_error;
		}
		else if (downloaded)
		{
			icon = android.R.drawable.stat_sys_download_done;
		}
		if (icon != 0)
		{
			holder.state.setImageResource(icon);
		}
		else
		{
			holder.state.setImageDrawable(null);
		}

		// The cache keeps no download percentage, so a running download shows an indeterminate bar.
		holder.progress.setIndeterminate(downloading);
		holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
	}

	// the play state of the row when it is the playlist's current one, else null
	private AudioService.PlaybackState playState(int position)
	{
		return playlist.isCurrent(position) ? playlist.playbackState : null;
	}

	// adds the cache and play commands that apply to the row (handled in onContextItemSelected);
	// as for the row icon, the play state of the current row comes from the playlist
	private void addCacheItems(ContextMenu menu, int position)
	{
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null)
		{
			return;
		}
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
		CacheItem cacheItem = map != null && item.uri != null ? map.getItem(item.uri) : CacheItem.empty();
		boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		AudioService.PlaybackState playState = playState(position);
		boolean playing = playState == AudioService.PlaybackState.Playing
				|| playState == AudioService.PlaybackState.Preparing;
		boolean paused = playState == AudioService.PlaybackState.Paused;

		if (item.hasSource() && !cacheItem.pinned && !downloading)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if (playlist.isPlayable(position) && !playing && !paused)
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (paused)
		{
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		}
		if (playing)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (playing || paused)
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (playing || paused || cacheItem.progress > 0)
		{
			menu.add(18, position, 0, R.string.audio_context_menu_replay);
		}
		if (cacheItem.pinned)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;
		final ProgressBar progress;

		RowHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			state = (ImageView) view.findViewById(R.id.row_state);
			progress = (ProgressBar) view.findViewById(R.id.row_progress);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (clickListener != null)
			{
				clickListener.onTrackSelected(getAdapterPosition());
				// the screen moved the playlist cursor: redraw the current-row highlight
				notifyDataSetChanged();
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				return;
			}
			if (menuListener != null)
			{
				menuListener.onCreateTrackMenu(menu, position);
			}
			addCacheItems(menu, position);
		}
	}
}
