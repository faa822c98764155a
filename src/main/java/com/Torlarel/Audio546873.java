/*
 * Shows one audio playlist with player controls and hands playback to a bound AudioService and
 * downloads to a bound AudioCacheService. The list is either built at once from string-array
 * resources or, when expandable, loaded and expanded by the Audio546873_PlaylistManager service,
 * which returns results as local broadcasts and passes the list through its static current
 * playlist. onStart binds both services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them in turn. Repeat and shuffle modes live in a shared-preferences file
 * and are copied onto both the activity's list and the service's list. A context menu per track
 * covers track info dialogs, setting a ringtone, notification or alarm sound after write-settings
 * and storage permission steps, sharing, and cache downloads.
 */
package com.Torlarel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays the audio list for the current theme.
 */
public class Audio546873 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean featureEnabled = true;
	/**
	 * Shared by all instances of the activity; isParentReachable asks it whether a parent activity
	 * tagged "material" can be reached from here.
	 */
	private static AndromoActivity.ParentActivityChecker activityHelper =
			new AndromoActivity.ParentActivityChecker();

	// activity state
	int themeIndex = -1;

	// permission request state
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestExtra the track index while a permission or write-settings request is
	 * outstanding; -1 in either means nothing is pending, and onActivityResult retries only when
	 * both are set.
	 */
	private int pendingRequestExtra = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Foreground color from the toolbar swatch, painted as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * The text last passed to setTrackTitle; saved in the instance state so the title survives
	 * rotation, and compared with the no_track string to decide whether the service's title or an
	 * empty title replaces it.
	 */
	private String statusText;

	/**
	 * One Toast is reused by showToast, so a new mode message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Shared-preferences file for the player; repeat and shuffle modes are stored under the two
	 * keys below as enum constant names and read back with valueOf, so they persist across
	 * activity instances.
	 */
	private static final String PLAYER_PREF_FILE_NAME = "com.Torlarel.AudioActivity";
	private static final String PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Storage key given to every playlist this activity builds, whether fixed or handed to the
	 * manager for expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio546873/playlist_0";
	/**
	 * File name the cache service is told to use; on connect the older file named PREFS_FILENAME
	 * plus "_cache.dat" is merged into it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * File the playlist manager loads from, saves to, and writes after an expansion; the
	 * download-and-play pending intent also reloads from it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio546873_playlist.json";
	private static final String PREFS_FILENAME = "Audio546873";

	// color constants
	private int activeColor = -536870913;
	/**
	 * Both colors start at the same fixed value and are replaced in applyThemeColors; the active
	 * one tints the play, pause, prev and next buttons, texts and enabled mode icons, the inactive
	 * one tints disabled shuffle and repeat icons.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Set in onCreate; all four receivers register with it in onStart and unregister in onStop, so
	 * they only hear broadcasts sent through the local manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceStarting stops onStart from binding a second time while a bind is pending; onStop
	 * clears both flags when it unbinds so the next start binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// true if ringtones and sounds are allowed
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both adding the sound and share entries in onCreateTrackMenu and acting on
	 * them in onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * stored sound request, and it stays apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean showShareAction = true;

	// time blinker state
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by the
	 * track info code run on the UI thread and may touch dialogs.
	 */
	private final Handler handler = new Handler();

	// configuration change state
	private int displayRotation = -1;

	/**
	 * A null receiver field means it is not registered; onStart creates and registers only the
	 * null ones and onStop unregisters and nulls them, so each receiver is registered once per
	 * start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// blinks the elapsed time text
	private BlinkController progressBlinker = new BlinkController(new Runnable()
	{
		// Each tick applies the current flag and then flips it; starting from false, the first
		// tick hides the elapsed time and the next shows it, producing the blink while nothing is
		// playing.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, copying the position to the seek bar and the
	 * elapsed text; it reposts itself only while isPlaying is true, so a pause or stop ends the
	 * loop until refreshPlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is still written to the seek bar, while the elapsed text
					// falls back to 0:00 instead of formatting -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The repost uses the seek bar's own queue, so a bar dropped in onStop is no
					// longer touched by later ticks through this field check.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when absent; whichever of
	 * onServiceConnected or refreshAdapter first has both a playlist and the service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	// service binding variables
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// get reference to service
			ServiceBinder sb = (ServiceBinder) binder;
			// The binder carries a reference to the service object; audioService is still
			// null-checked in the steps below before use.
			audioService = (AudioService) sb.serviceRef.get();
			serviceBound = true;

			// update ui to reflect current service state
			refreshPlayerUi();

			// When the service is paused on this same playlist, any running blink of the elapsed
			// time is stopped so the paused position stays steady and readable.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.stop();
				}
			}

			// Reconciles the two lists: an empty service receives the activity's list; a service
			// already holding the same playlist keeps its object, which the activity and the
			// adapter then adopt so all three share one instance; a service playing another list
			// is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// there is no playlist in the service, set it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// the service already has this playlist, use its copy
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// update adapter too
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// play according to switch or pending flag
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Mode icons are refreshed after connecting, when getShuffleMode and getRepeatMode can
			// also fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// cache service variables
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// get reference to service
			ServiceBinder sb = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;

			// merge old cache file
			cacheService.setCacheFile(CACHE_FILENAME);
			// The merge runs after setCacheFile has named the current file, and the sync starts
			// only afterwards, so the sync task reads states that already include the merged
			// entries.
			cacheService.mergeCacheFile(PREFS_FILENAME + "_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Receiver for the set-ringtone service's RINGTONE_SET and ERROR broadcasts, registered in
	 * onStart and dropped in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	// ringtone broadcast support
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.Torlarel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do for errors yet
				"com.Torlarel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// playlist manager broadcast support
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The running cache sync task, if any; startCacheSync cancels it before starting a new one and
	 * onStop cancels it and clears the field.
	 */
	private CacheSyncTask playlistTask;
	/**
	 * When set, the first track plays as soon as both the playlist and the service are available;
	 * onCreate clears it on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Handles results from the playlist manager service: a loaded or expanded list replaces the
	 * activity's list while keeping the current repeat and shuffle modes, a failed load falls back
	 * to expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sync service playlist with local playlist
				boolean syncPlayer = false;
				// syncPlayer is decided against the old list, before it is replaced, so a service
				// that was idle or playing this activity's previous list is given the new one.
				if (audioService != null)
				{
					// we have a service that might be playing
					Playlist playlistAtService = audioService.getPlaylist();
					if (playlistAtService == null
							|| playlistAtService.isSamePlaylist(playlist))
					{
						// it is not playing anything, or the same playlist that
						// is in the activity
						syncPlayer = true;
					}
				}

				// preserve repeat mode and shuffle mode
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				// The loaded list is passed through the manager's static current playlist, not
				// through the intent; when that is null the activity keeps its list and the UI is
				// left as it was.
				Playlist currentPlaylist = Audio546873_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// update local playlist object with loaded playlist
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					// sync service playlist object with loaded playlist
					syncServicePlaylist(playlist);

					refreshAdapter();

					// update repeat and shuffle icon
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistFile();

					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls are refreshed for the new list, and a paused service on it stops
					// the blink just as in onServiceConnected.
					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.stop();
							}
						}
					}
				}
			}
			else if ("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// if load failed, try to expand playlist
				expandPlaylist();
			}
			else if ("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// sync service playlist with local playlist
				boolean syncPlayer = false;
				// Same sync as the loaded case, except that the list is not saved here because the
				// expansion request already asked the manager to save it, and the spinner stops
				// whether or not a list came back.
				if (audioService != null)
				{
					// we have a service that might be playing
					Playlist playlistAtService = audioService.getPlaylist();
					if (playlistAtService == null
							|| playlistAtService.isSamePlaylist(playlist))
					{
						// it is not playing anything, or the same playlist that
						// is in the activity
						syncPlayer = true;
					}
				}

				// preserve repeat mode and shuffle mode
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				Playlist currentPlaylist = Audio546873_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// update local playlist object with expanded playlist
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					// sync service playlist object with expanded playlist
					syncServicePlaylist(playlist);

					refreshAdapter();

					// update repeat and shuffle icon
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop throbber
				stopRefreshSpinner();
			}
			else if ("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Torlarel.Audio546873.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// get state info
				String statusName = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only an expansion error needs action here: it ends the spinner that
					// expandPlaylist started.
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// cache service broadcast support
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Redraws the list itself: the sync task redraws only when it changed a state, and
			// it writes PLAYING/PAUSED to the current track on every run, which would send this
			// broadcast again.
			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the controls and the list, restores saved state, then decides where the playlist
	 * comes from: if the manager is busy for this activity it only restores the spinner; otherwise
	 * an expandable list is loaded from file asynchronously and a fixed list is built from
	 * resources at once. Services are bound in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546873_activity_title);

		// inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// get play/pause buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// The buttons may already be cached by setPlayPauseVisible; every control below routes its
		// clicks to onClick.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// previous, next, shuffle and repeat buttons
		ImageButton iButton = (ImageButton) findViewById(R.id.prev);
		if (iButton != null)
		{
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.next);
		if (iButton != null)
		{
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iButton != null)
		{
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iButton != null)
		{
			iButton.setOnClickListener(this);
		}

		// layout children with recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; used for the theme name in the default share text.
		if (themeIndex == -1)
		{
			themeIndex = ResourceHelper.getThemeIndex(this);
		}

		// read saved state if there is any
		boolean restoringTrackInfo = false;
		// Restores the track info dialog state so onPrepareDialog can refill it after rotation;
		// restoringTrackInfo becomes true when the dialog was showing or a fetch was in flight,
		// and later forbids using a cached playlist.
		if (savedInstanceState != null)
		{
			// restore track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// retrieving track info
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// show right track title after rotate
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// show spinner after rotate
			startProgressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			// needRefresh and startProgressPending come back so the refresh action and its spinner
			// reappear once the options menu is rebuilt.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// check for track to auto-play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is neither loading nor expanding for this activity,
		// restoreFromResources decides from the track types and files arrays whether the list is
		// expandable, and that result selects the branch below.
		if (!Audio546873_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.restoreFromResources(this,
					R.array.Audio546873_track_types,
					R.array.Audio546873_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// accept a cached playlist up to one day old unless track info is being restored
				long maxAge = 0L;
				if (!showingTrackInfo && !restoringTrackInfo)
				{
					// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; with track info on screen or
					// being fetched the limit passed to the manager stays 0.
					maxAge = 1000L * 60L * 60L * 24L;
				}

				loadPlaylistFile(maxAge);
			}
			else
			{
				// A fixed list is built synchronously from the four string arrays with the saved
				// modes and this class as owner, then shown at once without any manager round
				// trip.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.storageKey = PLAYLIST_KEY;
				builder = builder.withResources(this, R.array.Audio546873_track_files,
						R.array.Audio546873_track_titles,
						R.array.Audio546873_track_descriptions,
						R.array.Audio546873_track_types);
				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();

				// set current playlist in the adapter
				refreshAdapter();
			}
		}
		else
		{
			// service is loading or expanding a playlist for this activity
			if (savedInstanceState == null)
			{
				// Expandability is recomputed only on a fresh start; after rotation the saved
				// PlaylistIsExpandable value is kept.
				playlistExpandable = Playlist.restoreFromResources(this,
						R.array.Audio546873_track_types,
						R.array.Audio546873_track_files);
				needRefresh = playlistExpandable;
			}

			// restore throbber
			if (Audio546873_PlaylistManager.isExpanding(this))
			{
				// With no menu yet, startRefreshSpinner only sets startProgressPending, and
				// onCreateOptionsMenu starts the spinner later.
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// set the themed colors
		applyThemeColors(-1);
	}

	/**
	 * A primaryColor of -1 means derive the active color from the toolbar theme attribute; any
	 * other value is used as given. Play, pause, prev, next and the text views get the active
	 * color, while the shuffle and repeat indicators start in the inactive color until
	 * updateShuffleIcon and updateRepeatIcon run.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// Set main color
			int themeResourceId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemeForId(this, themeResourceId));
			}
		}
		else
		{
			activeColor = primaryColor;
		}

		// Set the inactive color
		inactiveColor = activeColor;
		// The inactive color falls back to the active one when the theme attribute does not
		// resolve (id 0).
		int themeResourceId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeForId(this, themeResourceId), activeColor);
		}

		// set the primary color
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A foregroundColor of -1 leaves the controls' background unchanged; the primary color is then
	 * passed on, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int foregroundColor,
			int primaryColor)
	{
		// change background color
		if (foregroundColor != -1)
		{
			toolbarColor = foregroundColor;
			LinearLayout linearLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		String activity = "Audio";
		activity = activity.toLowerCase();
		return activity + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Candidate parent activities come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio546873_activity_title);
	}

	/**
	 * The layout must hold the views onCreate looks up, including the recycler, which onCreate
	 * uses without a null check.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds both services in one step guarded by serviceBound and serviceStarting, registers the
	 * four local receivers, then refreshes the controls; onStop undoes each of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service if possible
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.Torlarel.audio.action.START", null,
					this, AudioService.class);
			// The start intent carries player type 0 whatever playerType was just read.
			intent.putExtra("com.Torlarel.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step as the player, so onStop unbinds the two
			// together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.Torlarel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Torlarel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Torlarel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Torlarel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Torlarel.broadcast.ERROR");
			// The filter lists CATEGORY_DEFAULT; a broadcast matches only if every category it
			// carries is present in the filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// register ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Torlarel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Torlarel.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// register playlist manager receiver for load, save and expand results
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// register cache service receiver to redraw the rows when their cache state changes or
		// the cache file is loaded (a load sends no state changes)
		if (cacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Torlarel.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.Torlarel.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}

		// Until onServiceConnected runs this may show the idle state; the connection callback
		// calls it again once the service is known.
		refreshPlayerUi();
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed: an EXPANDED status asks
	 * for a new expansion and a SAVED status reloads the file with the one-day limit of 86,400,000
	 * ms; other statuses leave the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// resume ads
			AdLoader.resume();

			PlaylistStatus status = Audio546873_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 1000L * 60L * 60L * 24L;
				loadPlaylistFile(maxAge);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Each pause stores the first fully visible row and the playback state and index, so
	 * refreshAdapter can scroll back later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// save current position
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync, unbinds both services and unregisters every receiver that onStart registered, so
	 * no callback reaches the stopped activity.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// save state of expandable playlist
		if (playlistExpandable && !Audio546873_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		// cancel playlist sync task
		if (playlistTask != null)
		{
			// cancel(true) lets doInBackground stop at its next isCancelled check in the item
			// loops and keeps onPostExecute from redrawing.
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// unbind from the audio service
		if (serviceBound)
		{
			// Both connections are unbound under the single serviceBound flag, matching how
			// onStart bound them together.
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// unregister service receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister ringtone receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister playlist receiver
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// unregister cache service receiver
		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Forgetting the cached views makes the next setTrackTitle and refreshPlayerUi look them
		// up again; a null titleView also lets refreshPlayerUi take the service's title.
		titleView = null;
		seekBar = null;

		// stop the refresh action if any
		stopRefreshSpinner();
	}

	/**
	 * Cancels any running track info fetch and drops the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		// cancel track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called only when the activity is being recreated for a configuration change, so the flag
	 * marks that case; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes under the same keys that onCreate reads back, so a key changed in one place must
	 * change in the other.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// save state of pending track info request
		if (gettingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		// save state of track info
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// no TrackInfoScrollY is written and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// save track info so it can survive rotation
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// menu command handlers
	private void expandPlaylist()
	{
		// Asks the manager service to expand the list: a playlist built only from this activity's
		// key, modes and owner is placed in the manager's static current playlist first, while the
		// intent carries the resource ids and file name. Results come back as PLAYLIST_EXPANDED or
		// ERROR broadcasts.
		Intent intent = new Intent("com.Torlarel.Audio546873.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio546873_PlaylistManager.class);

		// create the playlist that the service expands
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.storageKey = PLAYLIST_KEY;
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio546873_PlaylistManager.setCurrentPlaylist(
				builder.build());

		// expand playlist from the string-array resources
		intent.putExtra("com.Torlarel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546873_track_files);
		intent.putExtra("com.Torlarel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546873_track_titles);
		intent.putExtra("com.Torlarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546873_track_descriptions);
		intent.putExtra("com.Torlarel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546873_track_types);

		intent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// save to file after expanding
		intent.putExtra("com.Torlarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner is requested after the service starts; without a menu item it is deferred
		// until the menu exists.
		startService(intent);

		// show throbber
		startRefreshSpinner();
	}

	// Runs the cache sync for the current list, in place of any sync still running.
	private void startCacheSync()
	{
		// Cancelling the old task first keeps two syncs from writing cache states for the same
		// list at the same time.
		if (playlistTask != null)
		{
			playlistTask.cancel(true);
		}
		playlistTask = new CacheSyncTask();
		// The task reads the activity's playlist and both services through this field on its
		// worker thread.
		playlistTask.activity = this;
		playlistTask.execute();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, restores the
	 * saved scroll row, restarts the cache sync, and then performs any pending auto-play.
	 * Auto-play runs only when the service is active, or paused on a different list, so a paused
	 * session of this list is not restarted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio546873));
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore the position
		restoreListPosition();
		startCacheSync();

		// perform any pending track initiation or switch
		if (playlist != null && audioService != null)
		{
			// Example: with AutoPlayTrack 3 and the service paused on another list, track 3 plays;
			// paused on this list, nothing plays, yet the index is still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean playingThisList = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused()
						&& !playingThisList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean playingThisList = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused()
						&& !playingThisList))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// RecyclerView item click support

	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// A negative index is ignored; any other index is played.
		if (trackIndex < 0)
		{
			return;
		}

		// play the track
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index current in the activity's list, then, if the adapter has an item there and
	 * the service is known, gives the service this list and starts it with a play action carrying
	 * the index. When not yet bound it binds with the same intent and returns, leaving the refresh
	 * to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// set index to track clicked
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// start the service and play the selected track of current playlist
			Intent requestIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			requestIntent.putExtra("com.Torlarel.extra.TRACK_INDEX", index);
			startService(requestIntent);

			// Clearing titleView lets refreshPlayerUi replace the title with the new track's title
			// from the service.
			titleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(requestIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * The player preferences file is private to the app and shared by all instances of this
	 * activity.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences(PLAYER_PREF_FILE_NAME,
				MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the activity's list, updates the icon, stores the
	 * mode name with commit (a synchronous write), and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save the new repeat mode in shared preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYER_PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * SHUFFLE reshuffles the activity's list; the service's list gets the mode too and is shuffled
	 * unless hasSameItems reports it holds the same items as the activity's list. SEQUENTIAL only
	 * sets the mode field on both lists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String statusMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist targetPlaylist = null;
		if (audioService != null)
		{
			targetPlaylist = audioService.getPlaylist();
		}

		if (targetPlaylist != null)
		{
			targetPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle the service playlist unless it holds the same items
				boolean mustShuffle = true;
				if (playlist != null)
				{
					mustShuffle = !targetPlaylist.hasSameItems(playlist);
				}
				if (mustShuffle)
				{
					targetPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// save the new shuffle mode in shared preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYER_PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * loadSavedRepeat returns non-null whenever the preferences object exists, defaulting to OFF,
	 * so the playlist and service fallbacks apply only when getPlayerPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeat();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffle();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key yields OFF; a stored string that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeat()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String value = prefs.getString(PLAYER_PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffle()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String value = prefs.getString(PLAYER_PREF_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		return shuffleMode;
	}

	/**
	 * Reads the activity's own preferences from getPreferences, a file separate from the player
	 * preferences; 0 when no row was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);

			// scroll back to the saved row
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state name and
	 * current index in the activity's own preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
			// visible, for example an empty list, so row 0 is stored instead.
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					// also save the playlist state
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh action exists only for expandable lists; a spinner requested before the menu
	 * existed starts now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// set icon for share
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// set state of refresh action
		if (needRefresh)
		{
			// refreshItem is kept so startRefreshSpinner and stopRefreshSpinner can swap its
			// action view later.
			refreshItem = menu.findItem(R.id.refresh);

			// start the spinner now if it was requested before the menu existed
			if (startProgressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entry matching the current shuffle and repeat modes is
	 * checked; an unknown repeat mode maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the current shuffle option
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// check the current repeat option
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The row is saved first because refreshAdapter scrolls back to it when the expanded
			// list arrives.
			case R.id.refresh:
			{
				// save state before starting service
				saveListPosition();

				// start service to expand list
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes apply only with a playlist present; without one handled stays
				// false and the item goes to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// isPlayingCurrentPlaylist guarantees audioService is non-null before isStopped is
				// called.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// Message priority: the service's title, unless it is the no_track text, plus the
			// stream uri for direct streams; else the activity's current item; else the theme
			// name. Example: title "Song" on a direct stream with uri u gives the listening_to
			// text for "Song" followed by a space and u.
			case R.id.share:
			{
				// build the message
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					// direct streams append their uri to the message
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDirectStream())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					message = getListeningText(playlist.getCurrentItem());
				}

				// add default text if we did not get any track title text
				if (message.length() == 0)
				{
					String theme = ResourceHelper.getThemeName(this, themeIndex);
					message = getString(R.string.listening_to, theme);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent requestIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(requestIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		// handled short-circuits; any item not handled here goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a service, a local list and isSamePlaylist agreeing; callers rely on a true
	 * result to use audioService without a null check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int index)
	{
		// Each entry's group id selects the action and its item id carries the track index, which
		// onContextItemSelected reads back; track info is offered only when the item exists, and
		// the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			// set the header title to the track title unless it is null
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isTelephonyAvailable())
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action; an index of -1 is
		// passed straight to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			// prepare intent
			Intent intent = null;

			// handle menu clicks
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Showing the pending dialog starts the fetch, because onPrepareDialog for that
				// dialog reads gettingTrackItem.
				case 6:
					// track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							gettingTrackItem = selectedItem;
							showDialog(DIALOG_TYPE_TRACK_INFO_PENDING);
						}
					}
					break;

				case 1:
					// ringtone
					if (ringtoneEnabled)
					{
						// Setting a system sound needs write-settings access first; with it the
						// storage permission step follows, otherwise the user is sent to the
						// settings screen and onActivityResult resumes the request.
						if (canWriteSettings())
						{
							requestWritePermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					break;

				case 2:
					// notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestWritePermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					break;

				case 3:
					// alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestWritePermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					break;

				case 4:
					// share listening experience
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String message = getListeningText(selectedItem);

								// use default message if we still need one
								if (message.length() == 0)
								{
									String theme = ResourceHelper.getThemeName(this, themeIndex);
									message = getString(R.string.listening_to, theme);
								}

								// build the share dialog intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						// launch the dialog
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Download-and-play accepts only non-live items with a source; the play intent
				// names the track index, owner class, manager prefix and title, plus a pending
				// intent that reloads the playlist file.
				case 11:
					// download and play sound in the background
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// can cache if there is a source and it is not live
							if (selectedItem.hasSource())
							{
								if (!selectedItem.source.isLive())
								{
									// Each PendingIntent gets its own request code from
									// IdGenerator, so it is not merged with an earlier pending
									// intent built from an equal intent.
									int requestCode = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String title = selectedItem.title;

									// create autoplay intent
									Intent autoplayIntent = new Intent(
											"com.Torlarel.audio.action.PLAY",
											null, this,
											AudioService.class);
									autoplayIntent.putExtra(
											"com.Torlarel.extra.TRACK_INDEX", index);
									autoplayIntent.putExtra(
											"com.Torlarel.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null)
									{
										autoplayIntent.putExtra(
												"com.Torlarel.extra.PLAYLIST_ID",
												currentPlaylist.ownerClass);
									}
									autoplayIntent.putExtra(
											"com.Torlarel.extra.PLAYLIST_MANAGER_PREFIX",
											Audio546873_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty())
									{
										autoplayIntent.putExtra(
												"com.Torlarel.extra.TITLE", title);
									}

									// intent that reloads the playlist
									Intent loadIntent =
											Audio546873_PlaylistManager.createLoadIntent(
													this, PLAYLIST_FILENAME);

									autoplayIntent.putExtra(
											"com.Torlarel.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													IdGenerator.next(),
													loadIntent, 0));

									// create request for service
									PendingIntent autoplayPendingIntent =
											PendingIntent.getService(this,
													requestCode, autoplayIntent, 0);

									// the cache service fires the pending intent when the download is done
									if (autoplayPendingIntent != null)
									{
										// With the cache service bound the download is queued on
										// it directly; otherwise an explicit DOWNLOAD intent
										// starts the service and carries the same autoplay pending
										// intent.
										if (cacheService != null)
										{
											cacheService.enqueueDownload(
													selectedItem.uri,
													false, true,
													autoplayPendingIntent);
										}
										else
										{
											intent = new Intent(
													"com.Torlarel.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
											intent.putExtra(
													"com.Torlarel.extra.FROM_URI",
													selectedItem.uri);
											intent.putExtra(
													"com.Torlarel.extra.AUTOPLAY",
													true);
											intent.putExtra(
													"com.Torlarel.extra.AUTOPLAY_INTENT",
													autoplayPendingIntent);
											startService(intent);
										}

										getEventName();
										getActivityTitleForAnalytics();
									}
									else
									{
										// show error
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;

				case 12:
					// download sound in the background
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// can cache if there is a source and it is not live
							if (selectedItem.hasSource())
							{
								if (!selectedItem.source.isLive())
								{
									// Same direct-or-intent choice as above, but without an
									// autoplay intent.
									if (cacheService != null)
									{
										cacheService.download(selectedItem.uri);
									}
									else
									{
										intent = new Intent(
												"com.Torlarel.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.Torlarel.extra.FROM_URI",
												selectedItem.uri);
										intent.putExtra(
												"com.Torlarel.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				case 13:
					// cancel download
					if (playlist != null && cacheService != null)
					{
						// Cancelling a download needs the bound cache service; without it this
						// group does nothing but still reports the item as handled.
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case 14:
					// play the selected item
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					// play the selected item
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// pause if we are playing in the current playlist
					if (audioService != null && playlist != null)
					{
						// Pause, stop and replay act only when the service plays this activity's
						// list and the index is playable.
						boolean playingThisList = playlist.isSamePlaylist(
								audioService.getPlaylist());
						if (playingThisList && playlist.isPlayable(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent requestIntent = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(requestIntent);
						}
					}
					break;

				case 17:
					// stop if we are playing in the current playlist
					if (audioService != null && playlist != null)
					{
						boolean playingThisList = playlist.isSamePlaylist(
								audioService.getPlaylist());
						if (playingThisList && playlist.isPlayable(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent requestIntent = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(requestIntent);
						}
					}
					break;

				case 18:
					// replay from the start
					if (audioService != null && playlist != null)
					{
						// Replay from the start: on this list the service seeks to 0 and the
						// stored progress for the uri is reset; otherwise only the cached progress
						// is reset, if the cache service is bound. Rows are redrawn whenever a
						// reset happened.
						boolean notify = false;
						boolean playingThisList = playlist.isSamePlaylist(
								audioService.getPlaylist());
						if (playingThisList && playlist.isPlayable(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// reset playing progress
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.uriAt(index), 0);
							}
							notify = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.uriAt(index), 0);
							notify = true;
						}

						if (notify)
						{
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// delete cached sound
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(selectedItem.uri);
							}
							else
							{
								intent = new Intent(
										"com.Torlarel.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.Torlarel.extra.FROM_URI",
										selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// unhandled menu id
					return super.onContextItemSelected(item);
			}

			// Every group handled above returns true; unknown groups reach the superclass through
			// the default case.
			return true;
		}

		// unhandled menu id
		return super.onContextItemSelected(item);
	}

	private void requestWritePermission(final int groupId, int index)
	{
		// The group and index are stored first because the rationale dialog and the permission
		// result arrive later carrying only the request code; the group doubles as that request
		// code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and
		// alarm.
		pendingRequestCode = groupId;
		pendingRequestExtra = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds groupId here and is used as the
								// permission request code.
								ActivityCompat.requestPermissions(Audio546873.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		}
		else
		{
			// Permission has already been granted
			switch (groupId)
			{
				case 1:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// With permission already granted the sound is set at once and the stored request is
			// cleared.
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Only a grant of the first permission sets the sound, using the index saved before the
	 * request; the stored request is cleared afterwards whatever the outcome or request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestExtra,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestExtra,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestExtra,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	private void requestWriteSettings(final int group, int index)
	{
		// The request is stored so onActivityResult can resume it after the settings page closes;
		// declining or cancelling the explanation clears it.
		pendingRequestCode = group;
		pendingRequestExtra = index;

		// explain why we need this, then open the settings page to grant it
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The resulting uri is "package:com.Torlarel", which opens the
						// write-settings page for that package.
						intent.setData(Uri.parse("package:" + "com.Torlarel"));

						// on return, onActivityResult retries the request
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no write-settings grant to check, so access counts as available.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Ends a track info request: clears the in-flight task and item at once, then on the UI thread
	 * removes the pending dialog, fills the info fields and shows the info dialog. Artist, album
	 * and year are blanked, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item,
			final PlaylistResult result)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			Runnable showDialogRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TYPE_TRACK_INFO_PENDING);

					String nl = System.getProperty("line.separator");
					// Compared by identity with PlaylistResult.empty(), which onPrepareDialog
					// passes when no stream statistics are fetched; either way only the item's
					// title is shown.
					if (result == null || result == PlaylistResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (result.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl
									+ result.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Example: an online stream with 3 of 10 listeners gives the online line,
						// then the listeners line formatted with 3 and 10, then the peak, max and
						// bitrate lines, joined by the system line separator.
						trackInfoShoutcast = getString(result.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ nl
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners,
								result.totalListeners) + nl
							+ getString(R.string.metadata_peak_listeners,
								result.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners,
								result.maxListeners) + nl
							+ getString(R.string.metadata_bitrate,
								result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// reset scroll position
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TYPE_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			};
			handler.post(showDialogRunnable);
		}
	}

	// true if the htmlFile is not the last one that failed
	private boolean isNewTrackInfo(String htmlFile)
	{
		// A null uri is never new; any other uri is new unless it equals lastBadHtml, so with
		// lastBadHtml "x" the uri "x" gives false and "y" gives true.
		if (htmlFile != null)
		{
			if (!htmlFile.equals(lastBadHtml))
			{
				return true;
			}
		}
		return false;
	}

	// The request ends with the 'Loading' dialog: no task left to cancel, no item to save.
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	// The dialog opens a new track's info scrolled to the top, unlike a restored dialog.
	void saveTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for an earlier track, so showDialog builds it afresh from the fields.
	void refreshUi()
	{
		removeDialog(DIALOG_TYPE_TRACK_INFO);
	}

	/**
	 * The item whose info is being fetched, set before the pending dialog shows and cleared when
	 * the request ends; saved as a Parcelable across rotation.
	 */
	AudioItem gettingTrackItem;
	private AudioCacheLoader cacheLoader;
	/**
	 * The running fetch; cancelled when the pending dialog is cancelled or the activity is
	 * destroyed.
	 */
	AsyncInfo trackInfoTask;

	/**
	 * Ids for showDialog and removeDialog; the pending id shows an indeterminate progress dialog
	 * while info is fetched.
	 */
	private static final int DIALOG_TYPE_TRACK_INFO = 2;
	private static final int DIALOG_TYPE_TRACK_INFO_PENDING = 3;
	/**
	 * True from showing the info dialog until OK or cancel; it is saved so the dialog's text is
	 * refilled after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The live stream uri treated as already failed; isNewTrackInfo refuses to fetch it again.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog; reset to 0 for a new track and applied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields, and both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TYPE_TRACK_INFO:
				// inflate the custom layout
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TYPE_TRACK_INFO_PENDING:
			{
				// Cancelling this dialog cancels the fetch and removes the dialog, so the next
				// showing builds a new one and starts a new request.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_TYPE_TRACK_INFO_PENDING);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, each optional field shows its heading, divider and text only when
	 * non-empty, otherwise all three are hidden. Preparing the pending dialog is what starts the
	 * fetch: live streams go to AsyncFetcher unless the uri failed before, assets to AssetInfoTask
	 * with a file descriptor, other items to LocalInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TYPE_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description repeat the same show-or-hide
				// pattern, so an empty field leaves no blank heading behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to the saved position
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the new text has been laid out;
							// scrolling at once would clamp to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TYPE_TRACK_INFO_PENDING)
		{
			// start the track info request for the pending item
			final AudioItem item = gettingTrackItem;
			// With no item there is nothing to fetch, and the error runnable at the end handles
			// it.
			if (item != null)
			{
				if (item.source.isLive())
				{
					String htmlFile = item.uri;
					// A live uri that failed before is not fetched again.
					if (isNewTrackInfo(htmlFile))
					{
						gettingTrackItem = item;

						Audio546873_PlaylistCallback callback = new Audio546873_PlaylistCallback(this, item);
						AsyncFetcher task = new AsyncFetcher(callback);
						trackInfoTask = task;
						task.execute(new String[]{htmlFile});
						return;
					}

					// show track info without stream statistics
					showTrackInfo(item, PlaylistResult.empty());
					return;
				}

				gettingTrackItem = item;
				Audio546873_TrackInfoCallback callback = new Audio546873_TrackInfoCallback(this, item);

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;

					try
					{
						String filename = item.uri;
						// A restored dialog can come before an expandable playlist is loaded.
						String audioFolder = playlist != null ? playlist.audioFolder : null;
						String path;
						// Example: audioFolder "sounds" with uri "a.mp3" gives the asset path
						// "sounds/a.mp3"; a null or empty folder uses the uri alone.
						if (audioFolder != null && !"".equals(audioFolder))
						{
							path = audioFolder + "/" + filename;
						}
						else
						{
							path = filename;
						}
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a file descriptor, for example when it is stored compressed.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// On failure the request is cleared and a runnable built from the item is
						// posted instead of running a task.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Audio546873_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				LocalInfoTask task = new LocalInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// nothing to load, remove the dialog and tell the user
			if (handler != null)
			{
				handler.post(new Audio546873_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Only the write-settings return is handled here: with access granted and a stored request it
	 * proceeds to the storage permission step, otherwise the stored request is dropped. The base
	 * class sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// now we have permission, restore the request
				if (pendingRequestCode != -1 && pendingRequestExtra != -1)
				{
					requestWritePermission(pendingRequestCode,
							pendingRequestExtra);
				}
			}
			else
			{
				// give up - still don't have permission
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as available.
	 */
	private boolean isTelephonyAvailable()
	{
		boolean available = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				available = false;
			}
		}
		return available;
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not live,
	 * telephony for ringtones. The copy and setting is left to SetRingtoneService, given the item,
	 * the playlist's audio folder and the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int position, final int soundType)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(position))
			{
				selectedItem = playlist.getItem(position);
			}
			if (selectedItem != null)
			{
				// live streams cannot be set as sounds
				if (selectedItem.source.isLive())
				{
					String message = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(soundType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// a ringtone needs telephony
				if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// start set ringtone service to copy and set the sound
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.Torlarel.SetRingtoneService.AUDIO_ITEM",
						selectedItem);
				intent.putExtra(
						"com.Torlarel.SetRingtoneService.AUDIO_FOLDER",
						playlist.audioFolder);
				intent.putExtra(
						"com.Torlarel.SetRingtoneService.RINGTONE_TYPE",
						soundType);
				startService(intent);
				return;
			}

			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: "
				+ String.valueOf(soundType));
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}

		return false;
	}

	/**
	 * Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; only an artist "R"
	 * gives "T (R)". A direct stream appends its uri, an empty title falls back to the uri alone,
	 * and a null item passes an empty string to the listening_to text.
	 */
	private String getListeningText(AudioItem selectedItem)
	{
		String text = "";
		if (selectedItem != null)
		{
			if (selectedItem.title != null && selectedItem.title.length() > 0)
			{
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String year = selectedItem.year;

				boolean hasAlbum = false;
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				text = selectedItem.title;
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								text += year;
							}
						}
					}
					text += ")";
				}

				// direct streams append their uri to the message
				if (selectedItem.isDirectStream())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += selectedItem.uri;
				}
			}
			else
			{
				if (selectedItem.uri != null
						&& selectedItem.uri.length() > 0)
				{
					text = selectedItem.uri;
				}
			}
		}

		// build the rest
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Play hands the service this list and starts the current index, or 0 without a list. Prev and
	 * next go to the service only when it plays this list; otherwise only the local current index
	 * moves and the rows redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int controlId = view.getId();

			if (controlId == R.id.play)
			{
				if (audioService != null)
				{
					// The service takes this activity's list even if it was playing another one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent requestIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					requestIntent.putExtra("com.Torlarel.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					requestIntent.putExtra("com.Torlarel.extra.PLAYER_TYPE", 0);
					startService(requestIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (controlId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent requestIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(requestIntent);
				}
			}
			else if (controlId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent requestIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(requestIntent);
				}
			}
			else if (controlId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					// service does queuing
					Intent requestIntent = new Intent(
							audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(requestIntent);
				}
				else if (playlist != null)
				{
					playlist.movePrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (controlId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					// service does queuing
					Intent requestIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(requestIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (controlId == R.id.indicator_shuffle)
			{
				String message;
				// Shuffle toggles between the two modes, each with a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				}
				else
				{
					message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			}
			else if (controlId == R.id.indicator_repeat)
			{
				String message;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;

					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;

					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;

					default:
						break;
				}
			}
		}
	}

	// refresh throbber support

	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was null; onCreateOptionsMenu honours it
	 * and it is saved across rotation.
	 */
	private boolean startProgressPending;
	/**
	 * True for expandable lists; decides whether the refresh action stays in the menu.
	 */
	private boolean needRefresh;

	/**
	 * Replacing the item's action view with the progress layout shows the spinner; without the
	 * menu item the request is deferred.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a spinner that never started does not appear when the menu
	 * is built later.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		startProgressPending = false;
	}

	private boolean configChanging;

	// attaches the player controls to the current service state
	private void refreshPlayerUi()
	{
		// The seek bar is looked up afresh each call because onStop nulls it. On this list the bar
		// is enabled, sized to the track duration and positioned, the title comes from the service
		// when none is shown, and the updater is posted while playing; otherwise the controls
		// reset to 0:00 and no_track with a blinking elapsed time.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null
					&& isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// set maximum for seekbar to max for current track
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no title view is
					// cached, no text was set, or the text is still no_track.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// start timer to update time progress
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only while the service plays this list, but the elapsed text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								// only seek if we are the current player
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(
										TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// show correct play/pause button
				setPlayPauseVisible(false);

				// update elapsed and duration text fields
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// update track title
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				// update recycler view items
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// hands the loaded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist currentPlaylist)
	{
		// When the service holds a list that does not match the activity's but is the same
		// playlist as the new one, the new list's current index is moved to the service's current
		// item; a service list of another playlist makes the method return early with the service
		// untouched.
		if (audioService != null && currentPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.reset();

				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(currentPlaylist))
					{
						return;
					}

					// find the service's current item in the new list
					int newIndex = serviceList.getCurrentIndex();
					// Example: the service list says index 2 but its item 2 is no longer the
					// playing item; the playing item is found at 5 in the new list, by item and
					// then by uri, so 5 becomes current.
					if (newIndex == -1 || !AudioItem.areSameItems(
							serviceList.getItem(newIndex),
							audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							newIndex = currentPlaylist.indexOf(current);
							if (newIndex == -1)
							{
								newIndex = currentPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// An index outside the new list, including -1, leaves its current index as it
					// was.
					if (currentPlaylist.isValidIndex(newIndex))
					{
						currentPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copying the service's state lets the rows show the playing or paused state on
				// the new list.
				currentPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True when the list comes from the playlist manager instead of being built directly; it
	 * controls loading, saving on stop and the refresh action.
	 */
	private boolean playlistExpandable;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAgeMillis is
	 * passed through to the manager unchanged.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.Torlarel.Audio546873.PlaylistManager.action.LOAD",
				null, this,
				Audio546873_PlaylistManager.class);
		intent.putExtra(
				"com.Torlarel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list travels through the manager's static current playlist, so it is set before the
	 * service starts; the intent carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent(
				"com.Torlarel.Audio546873.PlaylistManager.action.SAVE",
				null, this,
				Audio546873_PlaylistManager.class);
		intent.putExtra(
				"com.Torlarel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// store the playlist in memory in the service
		Audio546873_PlaylistManager.setCurrentPlaylist(playlist);

		// start service to write the playlist from memory to file
		startService(intent);
	}

	/**
	 * The activity's list; replaced by loaded or expanded lists and by the service's own instance
	 * in onServiceConnected, and null until the first build or load finishes.
	 */
	private Playlist playlist;

	/**
	 * Pause shows only when playing and the service plays this activity's list; every other case
	 * shows play, so a service playing another list leaves play visible.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		boolean showingCurrent = false;
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			showingCurrent = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showingCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showingCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE only
	 * retints in the active color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton iButton = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (iButton != null)
		{
			Resources resources;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					// not in shuffle mode
					resources = getResources();
					Drawable shuffle = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					iButton.setImageDrawable(shuffle);
					iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// in shuffle mode
					iButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					resources = getResources();
					Drawable shuffle2 = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					iButton.setImageDrawable(shuffle2);
					iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the inactive tint; ONE_TRACK switches to
	 * the repeat-one icon and ALL_TRACKS to the plain icon, both in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			Resources resources;
			switch (repeatMode)
			{
			case OFF:
				resources = getResources();
				Drawable repeat = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(repeat);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				resources = getResources();
				Drawable repeat2 = resources.getDrawable(
						R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(repeat2);
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				resources = getResources();
				Drawable repeat3 = resources.getDrawable(
						R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(repeat3);
				view.setColorFilter(ThemeUtils.resolveColorAttr(
						this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				resources = getResources();
				Drawable repeat4 = resources.getDrawable(
						R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(repeat4);
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private ImageButton pauseButton;

	/**
	 * The view is looked up once and cached; when it is missing the call changes nothing.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and refreshPlayerUi see
	 * the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Starts the blinker only once currentTimeView is cached; callers run setCurrentTime first,
	 * which looks the view up, and the view is shown at once.
	 */
	private void startTimeBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// seek bar support
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;

	// true if the cache service has a file for the given path
	private static boolean isCachedFileAvailable(Audio546873 activity,
			String path)
	{
		// False without a bound cache service or with a null or empty path; otherwise the file at
		// the cache service's path for it must exist on disk.
		return activity.cacheService != null && path != null && path.length() > 0
				&& new File(activity.cacheService.getCachePath(path)).exists();
	}

	// syncs the cache state of the playlist items with the cache and player
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the playlist and both
		 * services through it on a worker thread.
		 */
		Audio546873 activity;

		/**
		 * Runs on the UI thread; the rows are redrawn only when the task was not cancelled and the
		 * background pass changed a state.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist once and reconciles each active cache entry: pinned entries lose
		 * their downloaded flag when offline or missing their file, DOWNLOADED entries are
		 * confirmed or reset to NONE the same way, QUEUED entries start downloading on an
		 * unmetered network, and PLAYING or STREAMING entries other than the service's current
		 * item become STOPPED. Without a service only the pinned and DOWNLOADED checks run.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Network state is sampled once per run, so every item in the pass is judged
				// against the same online and unmetered values.
				boolean online = NetworkState.isAvailable();
				boolean unmetered = NetworkState.isUnmetered();

				if (activity.audioService != null)
				{
					// there is a service, but it may or may not be playing
					// this list
					boolean playingThisList = activity.playlist
							.isSamePlaylist(
									activity.audioService.getPlaylist());
					// For another list the empty item is compared against, so no row counts as the
					// current one.
					AudioItem currentItem =
							playingThisList
									? activity.audioService
											.getCurrentItem() : AudioItem
											.emptyItem();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);

							// Only entries the cache service reports active are reconciled; other
							// rows keep their state.
							if (activity.cacheService.isActive(uri))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);

								if (cacheItem.pinned)
								{
									// a pinned item is reset only if its file is missing
									if (!online
											|| !isCachedFileAvailable(
													activity, cacheItem.filePath))
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (online && isCachedFileAvailable(
											activity, cacheItem.filePath))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only for non-live items with a source,
								// and only on an unmetered network.
								if (unmetered && cacheState == CacheItem.CacheState.QUEUED)
								{
									// start queued downloads on an unmetered network
									if (item.hasSource() && !item.source.isLive())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrentItem))
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// update play state of the current item
							if (playingThisList && isCurrentItem)
							{
								// The current item is marked STREAMING or PLAYING while playing
								// and PAUSED while paused, which counts as a change on every run.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// A current item that is neither playing nor paused keeps
										// its state and does not count as a change.
										continue;
									}
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else
				{
					// the service is not running
					int count = activity.playlist.size();
					// Without a service no row is playing, so only the downloaded checks apply and
					// any reset marks the pass as changed.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.isActive(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								// a pinned item is reset only if its file is missing
								if (online && isCachedFileAvailable(
										activity, cacheItem.filePath))
								{
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (online && isCachedFileAvailable(
										activity, cacheItem.filePath))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's list. STATE_CHANGED maps
	 * the state onto the controls and redraws rows, POSITION_CHANGED moves the bar and text,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only do this if we are the current player
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			// The check above runs first, so broadcasts for another list never change these
			// controls.
			if ("com.Torlarel.broadcast.STATE_CHANGED".equals(action))
			{
				// set play and pause buttons
				String stateName = intent.getStringExtra(
						"com.Torlarel.extra.STATE");
				intent.getIntExtra(
						"com.Torlarel.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or is not a PlaybackState constant
				// name.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState)
				{
					// Preparing shows pause and blinks 0:00 until playback actually begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTitle());
						}
						setPlayPauseVisible(true);
						startTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						setPlayPauseVisible(false);
						startTimeBlink();

						// Stopped blanks a real track title but leaves the no_track text in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerUi();
						setPlayPauseVisible(true);
						// Playback shows a steady elapsed time.
						if (progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						setPlayPauseVisible(false);
						if (progressBlinker != null)
						{
							progressBlinker.stop();
						}
						break;

					default:
						break;
				}

				// update recycler view items
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Torlarel.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.Torlarel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(
							TimeFormatter.format(position));
				}
			}
			else if ("com.Torlarel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.Torlarel.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text is blanked when the
				// service has stopped and a real title is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// clear the text if playback has stopped
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.Torlarel.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Torlarel.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra(
						"com.Torlarel.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
