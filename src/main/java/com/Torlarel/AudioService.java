package com.Torlarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with MediaPlayer: assets from the playlist's audio folder, local
 * files, remote files (the cached copy first) and live streams. The screens command it with the
 * get*Action() intents and follow it through local broadcasts. All player work runs on the main
 * looper; the state getters may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.Torlarel.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Torlarel.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Torlarel.audio.action.STOP";
	private static final String ACTION_PREV = "com.Torlarel.audio.action.PREV";
	private static final String ACTION_NEXT = "com.Torlarel.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.Torlarel.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Torlarel.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.Torlarel.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.Torlarel.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Torlarel.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.Torlarel.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.Torlarel.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.Torlarel.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.Torlarel.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.Torlarel.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.Torlarel.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.Torlarel.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.Torlarel.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.Torlarel.broadcast.ERROR";

	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// the running instance, for the playlist managers' static hooks
	private static volatile AudioService instance;

	/**
	 * The track the service starts on its own when the playlist it waits for arrives (see
	 * setAutoPlay). The screens reset it with autoplay so it starts nothing else.
	 */
	public volatile int startIndex;
	private volatile boolean autoPlay;
	// ownerClass of the playlist a download-then-play request waits for, or null
	private volatile String pendingPlaylistId;
	// the waiting request's load intent, kept to load the list once more after it is expanded
	private volatile PendingIntent pendingLoad;

	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile String title;
	private volatile boolean streaming;
	private int playerType;

	private MediaPlayer player;
	private boolean prepared;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	// sends the position once a second while playing
	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing && prepared)
			{
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
				send(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// START and PLAY intents both bind; the action is answered only by onStartCommand.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			Playlist list = playlist;
			if (list != null)
			{
				list.movePrevious();
				startCurrent();
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			Playlist list = playlist;
			if (list != null && list.advance(Playlist.AdvanceReason.MANUAL))
			{
				startCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this)
		{
			instance = null;
		}
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Called by the playlist managers on their worker threads once a playlist is loaded.
	 */
	public static void onPlaylistLoaded(Playlist arrived)
	{
		post(arrived, false);
	}

	/**
	 * Called by the playlist managers on their worker threads once a playlist is expanded, with the
	 * expanded list.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		post(expanded, true);
	}

	// hands a manager's playlist to the running service on the main looper
	private static void post(final Playlist list, final boolean expanded)
	{
		final AudioService service = instance;
		if (service != null && list != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (expanded)
					{
						service.playlistExpanded(list);
					}
					else
					{
						service.playlistArrived(list);
					}
				}
			});
		}
	}

	// true when a download-then-play request waits for this playlist and no screen reset autoplay
	private boolean waitsFor(Playlist list)
	{
		String id = pendingPlaylistId;
		return autoPlay && id != null && id.equals(list.ownerClass);
	}

	// plays the waiting request's track once its playlist arrives
	private void playlistArrived(Playlist arrived)
	{
		if (waitsFor(arrived))
		{
			pendingPlaylistId = null;
			autoPlay = false;
			playlist = arrived;
			playIndex(startIndex);
		}
	}

	// Has the manager load the waiting request's list once more: it saves the expanded list before
	// it takes the load, which then arrives through playlistArrived.
	private void playlistExpanded(Playlist expanded)
	{
		if (waitsFor(expanded))
		{
			PendingIntent load = pendingLoad;
			pendingLoad = null;
			sendLoad(load);
		}
	}

	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		Playlist list = playlist;
		if (playlistId != null && (list == null || !playlistId.equals(list.ownerClass)))
		{
			// Download-then-play for a playlist the service does not hold: show the title, have
			// the manager reload that playlist and play the track when it arrives.
			releasePlayer();
			currentItem = null;
			startIndex = index;
			autoPlay = true;
			pendingPlaylistId = playlistId;
			title = intent.getStringExtra(EXTRA_TITLE);
			setState(PlaybackState.Preparing);
			sendNowPlaying();

			pendingLoad = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			sendLoad(pendingLoad);
			return;
		}
		playIndex(index);
	}

	private void sendLoad(PendingIntent load)
	{
		if (load != null)
		{
			try
			{
				load.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				fail();
			}
		}
	}

	private void playIndex(int index)
	{
		Playlist list = playlist;
		if (list == null || list.size() == 0)
		{
			return;
		}
		if (!list.isValidIndex(index))
		{
			index = 0;
		}

		AudioItem item = list.getItem(index);
		list.setCurrentIndex(index);
		if (player != null && item.isSameItem(currentItem))
		{
			// the track is already loaded: resume it if paused, else let it go on
			if (state == PlaybackState.Paused)
			{
				resume();
			}
			return;
		}
		startCurrent();
	}

	// starts the playlist's current item from the beginning
	private void startCurrent()
	{
		releasePlayer();
		pendingPlaylistId = null;

		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			stop();
			return;
		}
		currentItem = item;
		title = item.title;
		streaming = false;
		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlaying();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.audioFolder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
				afd.close();
			}
			else if (item.source == AudioItem.Source.FILE)
			{
				player.setDataSource(item.uri);
			}
			else if (item.source == AudioItem.Source.REMOTE || item.source == AudioItem.Source.LIVE)
			{
				String cached = item.source == AudioItem.Source.REMOTE ? cachedPath(item.uri) : null;
				streaming = cached == null;
				player.setDataSource(cached != null ? cached : item.uri);
			}
			else
			{
				// a "playlist" entry or an unknown type is no playable source
				throw new IOException(item.source.name());
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	// the downloaded copy of a remote uri, or null when the cache has none
	static String cachedPath(String uri)
	{
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
		if (map != null && map.hasFile(uri))
		{
			String path = map.getFilePath(uri);
			if (path != null && new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Playlist list = playlist;
		if (list != null && list.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			startCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	// stops and tells the screens the current track can't be played
	private void fail()
	{
		String failedTitle = title;
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.error_playing_track, failedTitle != null ? failedTitle : ""));
		send(intent);
	}

	private void resume()
	{
		player.start();
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		pendingPlaylistId = null;
		autoPlay = false;
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionTicker);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		Playlist list = playlist;
		if (list != null)
		{
			list.playbackState = newState;
		}

		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else
		{
			stopForeground(newState == PlaybackState.Stopped);
		}

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
	}

	private void sendNowPlaying()
	{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
		send(intent);
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setOngoing(true)
				.setOnlyAlertOnce(true);

		// a tap opens the screen that owns the playlist
		Playlist list = playlist;
		if (list != null && list.ownerClass != null)
		{
			Intent open = new Intent().setClassName(this, list.ownerClass)
					.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT
							| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Replaces the playlist object; the current track plays on. Null is allowed.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * With autoplay on, the service plays startIndex by itself when the playlist it waits for
	 * arrives. Turning it off drops that waiting request.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		if (!autoPlay && pendingPlaylistId != null)
		{
			if (currentItem == null)
			{
				stop();
			}
			pendingPlaylistId = null;
		}
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/**
	 * True while a track is preparing or playing.
	 */
	public boolean isActive()
	{
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	/**
	 * True when nothing is loaded: before the first track, after stop, at the end of the list or
	 * after an error.
	 */
	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the current track plays from its remote uri and not from a local or cached copy.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public String getTitle()
	{
		return title;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Position in milliseconds, -1 when no track is prepared.
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in milliseconds, -1 when no track is prepared.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		Playlist list = playlist;
		if (list != null)
		{
			list.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
