/*
 * Runs playlist jobs one at a time on the background worker thread of an IntentService: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving the current playlist. Each job records its progress with setStatus, which stores the
 * status in a field and in shared preferences, so other components can read it through the static
 * getStatus helpers. Results go out as local broadcasts. A loaded or expanded playlist is kept in
 * a static field shared by the whole process. Cancel intents are handled at once on the main
 * thread through volatile flags that the worker thread checks after each job step.
 */
package com.Torlarel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results through local
 * broadcasts. The current status of the manager is also kept in shared preferences so that
 * other components can query it.
 */
public class Audioplayer_1585210199_2c3600ee5e_PlaylistManager extends IntentService {
	
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * Last status passed to setStatus; broadcastError and broadcastNotLoaded put its name into
	 * their broadcasts, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus                       status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both loading and saving; each job replaces it with a new instance.
	 */
	private volatile Playlist.PlaylistLoader              loader;
	private volatile Playlist.PlaylistBuilder             expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread; it is never cleared
	 * for the life of this service instance.
	 */
	private volatile boolean                              cancelled;
	private          LocalBroadcastManager                broadcastManager;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1585210199_2c3600ee5e_PlaylistManager() {
		super("Audioplayer_1585210199_2c3600ee5e_PlaylistManager");
	}
	
	/**
	 * Static, so the playlist outlives any single service instance and is shared with the rest of
	 * the process.
	 */
	static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist () { return currentPlaylist; }
	
	// Lifecycle methods
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		// Created here so it exists before onHandleIntent or any broadcast helper runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
		}
		
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy ();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while a job may be running on the worker thread, so
			// cancellation is signalled through the volatile fields.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is also queued, but onHandleIntent has no branch for it and ignores
		// it.
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent (Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the file may be at most 24 hours old (86,400,000 ms).
				final long   maxage   = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxage);
					
					if (!cancelled) {
						
						// Either the loader or an expander still held from an earlier job counts
						// as cancelled, even though loadPlaylist itself returns null after a
						// cancelled load.
						if (((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
							
							if (playlist!= null) {
								cacheAndBroadcastPlaylist(ACTION_PLAYLIST_LOADED, playlist, filename);
							} else {
								broadcastNotLoaded(filename);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				boolean             saveFile   = false;
				String              id         = null;
				// Expansion requires an already loaded or expanded playlist; without one the job
				// ends as ERROR_EXPANDING.
				final Playlist      current    = getCurrentPlaylist();
				
				if (current != null) {
					id = current.id;
					// Each id defaults to 0, and Resources.getStringArray throws for id 0, so
					// callers must supply all four ids.
					final int filesresid       = intent.getIntExtra(EXTRA_FILES_RES_ID,        0),
							  titlesresid      = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0),
							  descriptionsresid  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							  typesresid       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					final String filename      = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag only takes effect when the save-after-expanding extra is true.
					saveFile = (!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						// Add the tracks named in the string array resources to the current playlist
						final Resources resources = getResources();
						
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
							
							if (this.expander != null) {
								
								final String[] audiofiles_ext, audiotitles_ext, audiodescriptions_ext, audiotypes_ext;
								audiofiles_ext    = resources.getStringArray(filesresid);
								audiotitles_ext   = resources.getStringArray(titlesresid);
								audiodescriptions_ext = resources.getStringArray(descriptionsresid);
								audiotypes_ext    = resources.getStringArray(typesresid);
								
								// The builder starts from the current playlist's arrays, id and
								// name, so the added tracks extend that playlist.
								this.expander.files = current.files;
								this.expander.descriptions = current.descriptions;
								this.expander.titles = current.titles;
								this.expander.trackTypes = current.trackTypes;
								
								playlist =
									expander.addTracks(audiofiles_ext,
											   audiotitles_ext,
											   audiodescriptions_ext,
											   audiotypes_ext).build();
							}
						}
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Cancellation is checked before success, so a cancelled build is not broadcast
				// even if it produced a playlist.
				if ((this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out, and the file is saved
					// only after both.
					AudioService.onPlaylistExpanded(playlist);
					cacheAndBroadcastPlaylist(ACTION_PLAYLIST_EXPANDED, playlist, null);
					
					if (saveFile) {
						savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends as ERROR_SAVING through savePlaylist.
				savePlaylist (getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Loads the playlist stored in the given file, unless the file is older than maxage
	 * milliseconds. A maxage of 0 or less accepts a file of any age.
	 *
	 * @param filename String
	 *
	 * @return null if the playlist could not be loaded or is stale, else the loaded Playlist.
	 */
	private Playlist loadPlaylist (String filename, final long maxage) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		final Context context = Audioplayer_1585210199_2c3600ee5e_PlaylistManager.this;
		
		if (this.loader != null) try {
			// The time is taken before loading, so time spent reading the file does not add to the
			// age.
			final long now = System.currentTimeMillis();
			
			this.loader.load(context, filename);
			
			// A cancelled load sets no new status and returns null; a failed one is ERROR_LOADING.
			if (this.loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else if (!this.loader.isCancelled()) {
				// With the default 86,400,000 ms, a file stamped 2 hours ago has an age of
				// 7,200,000 and is FRESH. A timestamp in the future gives a negative age and is
				// STALE unless maxage is 0 or less.
				final long age_millisecs = now - this.loader.timestamp;
				
				if ((maxage <= 0) || ((age_millisecs >= 0) && (age_millisecs <= maxage))) {
					playlist = this.loader.toPlaylist(context);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			
		} catch (FileNotFoundException fnfe) {
			// Reported separately from other I/O errors so callers can tell a missing file from a
			// broken one.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist to the given file and broadcasts the result.
	 *
	 * @param playlist the playlist to save; nothing is saved if it is null.
	 * @param filename the file to write to; nothing is saved if it is null or empty.
	 */
	private void savePlaylist (Playlist playlist , final String filename) {
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader (playlist);
			if (this.loader == null) return;
			
			try {
				this.loader.save(Audioplayer_1585210199_2c3600ee5e_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached when the playlist or filename is missing, or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference("STATUS", status);
	}
	
	private void putStatusPreference(String label, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(label, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// The stored string is only ever written by putStatusPreference from an enum name,
				// so valueOf finds a matching constant.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status rather than a service instance, so they work from
		// any component without binding.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1585210199_2c3600ee5e_PlaylistManager.ACTION_LOAD, null,
								   context, Audioplayer_1585210199_2c3600ee5e_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status just set, so receivers can tell a cancellation from a failure.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename   != null) intent.putExtra(EXTRA_FILENAME,    filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded (String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void cacheAndBroadcastPlaylist(String action, Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is cached before sending, so a receiver that calls getCurrentPlaylist
			// sees the new one.
			setCurrentPlaylist(playlist);
			if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	// Fields
	
	static final String ACTION_PREFIX          = "com.Torlarel.Audioplayer_1585210199_2c3600ee5e.PlaylistManager.";
	
	private static final String PREFS_FILENAME = "com.Torlarel.Audioplayer_1585210199_2c3600ee5e.PlaylistManager";
	
	/**
	 * Intent actions that start jobs; ACTION_CANCEL is handled in onStartCommand rather than in
	 * the job queue.
	 */
	static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD",
						ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND",
						ACTION_SAVE            = ACTION_PREFIX + "action.SAVE",
						ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED
			                    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
						ACTION_PLAYLIST_NOT_LOADED
			                    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
						ACTION_PLAYLIST_EXPANDED
			                    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
						ACTION_SAVED
			                    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
						ACTION_ERROR
			                    = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The maximum age of a playlist file loaded without an explicit maximum age, after which it is
	 * considered stale.
	 */
	private static final     long     DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 /* hours */
																			* 60  /* minutes */
																			* 60  /* seconds */
																			* 1000 /* milliseconds */;
	
	/**
	 * Extra keys use a prefix different from the actions, so senders and receivers must use these
	 * constants rather than building the keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX                  = "com.Torlarel.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME",
			EXTRA_STATUS                     = EXTRA_PREFIX + "STATUS",
			EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
}
