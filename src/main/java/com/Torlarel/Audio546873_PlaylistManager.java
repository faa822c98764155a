/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Cancel requests are caught
 * earlier, on the main thread in onStartCommand, which flips flags that the worker checks after
 * each long step. Every status change is also written to a private SharedPreferences file, so the
 * static getStatus helpers can read progress from any component without binding. The latest loaded
 * or expanded playlist lives in a static field exposed through getCurrentPlaylist, and EXPAND and
 * SAVE both act on it, so a LOAD or setCurrentPlaylist normally has to come first.
 */
package com.Torlarel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Listens to intents to do playlist tasks like loading, expanding or saving.
 * Broadcasts actions in case an activity needs to respond.
 */
public class Audio546873_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives this service instance; set after a successful load or expand, or
   * through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * The in-memory copy of the status; setStatus keeps it and the stored preference value in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Check frequently during playlist loading and expanding to see if we're
  // supposed to stop. Must be volatile since there are two threads, the
  // main one and the worker thread of this service.
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public Audio546873_PlaylistManager() {
    super("Audio546873_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled, since every broadcast method depends on it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING, playlistLoader holds the saving loader from savePlaylist, so it is not marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.Status.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles a cancel request at once, before any queued work is carried out.
   * @param intent Contains the action to carry out.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // while a LOAD or EXPAND is still running on the worker.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.Torlarel.Audio546873.PlaylistManager.action.CANCEL".equals(action)) {
        // Nothing in this class clears the flag, so for the rest of this service instance every
        // LOAD and EXPAND reports as cancelled.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.Status.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Once the service stops, onDestroy cancels any loader or expander that is still pending
        // or running.
        stopSelf();
      }
    }

    // The CANCEL intent still reaches super, so it is queued as well and later arrives at
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Carry out whatever action is specified by the intent.
   * @param intent Contains the action to carry out.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.Torlarel.Audio546873.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME");
        // A missing max-age extra means 86400000 ms, that is 24 hours.
        final long maxAgeMs = intent.getLongExtra("com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMs);
          // A cancel seen through any of the three flags wins even if a playlist came back: the
          // result is dropped and CANCELLED_LOADING is broadcast instead.
          if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              final Intent brIntent = new Intent();
              brIntent.setAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_LOADED");
              brIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is updated before the broadcast, so a receiver calling
              // getCurrentPlaylist sees the new playlist.
              currentPlaylist = playlist;
              brIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", filename);
              brIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(brIntent);
            } else {
              final Intent brIntent = new Intent();
              brIntent.setAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              brIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status name carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why nothing loaded.
              brIntent.putExtra("com.Torlarel.PlaylistManager.extra.STATUS", status.name());
              brIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(brIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.Torlarel.Audio546873.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          final String playlistId = playlist.id;
          // The four ids must name string-array resources, since each is passed to getStringArray
          // below.
          final int filenamesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so saving is attempted and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Torlarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources r = getResources();
            if (r != null) {
              // Kept in the field so a cancel on the main thread can reach the builder while
              // addTracks runs.
              playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (playlistExpander != null) {
                final String[] files = r.getStringArray(filenamesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.description = playlist.description;
                playlistExpander.location = playlist.location;
                playlistExpander.author = playlist.author;
                playlistExpander.imageUrl = playlist.imageUrl;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build because a cancel can arrive during addTracks; the builder's own
          // flag decides, not the cancelled field.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Notify the AudioService that expanding is complete.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                final Intent brIntent = new Intent();
                brIntent.setAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                brIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(brIntent);
              }
              if (saveAfterExpanding) {
                // Saving reuses this worker thread, so the status moves on from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.Torlarel.Audio546873.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // SAVE writes whatever playlist is current at handling time; savePlaylist reports an error
        // when there is none.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.Torlarel.Audio546873.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; otherwise
   * it returns null and the status records why. Example: maxAgeMs 86400000 and a timestamp 25
   * hours old give ageMs 90000000, which is past the limit, so the status becomes STALE. A
   * timestamp in the future makes ageMs negative and also counts as stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    Playlist playlist = null;
    final long now;
    // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
    // mid-load.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) return null;

    try {
      // The time is read before loading, so time spent reading the file does not add to the
      // computed age.
      now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // On cancellation the status is left at LOADING here; onHandleIntent then sees the cancelled
      // loader and sets CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        playlist = null;
        if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      } else {
        final long createdMs = playlistLoader.timestamp;
        final long ageMs = now - createdMs;
        // A maximum age of zero or less turns off the expiration check.
        if (maxAgeMs > 0 &&  (ageMs < 0 || ageMs > maxAgeMs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = playlistLoader.toPlaylist(this);

          setStatus(PlaylistStatus.FRESH);
          // Notify the AudioService that loading is complete.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so its handler must come first to
      // report NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Wraps the playlist in a loader for writing and reports SAVED with a PLAYLIST_SAVED broadcast
   * on success. A null playlist, a null or empty filename or an IOException all fall through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // This replaces playlistLoader, which is why onDestroy leaves the loader alone while the
      // status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

   /**
    * The status is stored in preferences as well as in the field, so getStatus can read it from
    * other components even after this service is gone.
    */
   private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Stores the enum name under the given key in the private preferences file that getStatus reads
   * with the key STATUS.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    // SharedPreferences are appropriate for saving persistent data.
    final SharedPreferences sp = getSharedPreferences("com.Torlarel.Audio546873.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      // In order to edit and save SharedPreferences,
      // we must request a SharedPreferences.Editor.
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        // Save key-value pair.
        editor.putString(key, status.name());
        // Write synchronously.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until a status has been stored; afterwards the stored name stays until the
   * next setStatus, including across service restarts.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = contextWrapper.getSharedPreferences("com.Torlarel.Audio546873.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers each compare one stored status read; they do not ask the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  // Builds an intent that loads the given playlist file whatever its age.
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent("com.Torlarel.Audio546873.PlaylistManager.action.LOAD", null, context, Audio546873_PlaylistManager.class);
    intent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 fails the maxAgeMs > 0 test in loadPlaylist, so the staleness check is
    // skipped.
    intent.putExtra("com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  private void broadcastSaved(String filename) {
    Intent brIntent = new Intent();
    brIntent.setAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.PLAYLIST_SAVED");
    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
    brIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(brIntent);
  }

  /**
   * The status extra is read from the field at send time, so callers set the status first. The
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent brIntent = new Intent();
    brIntent.setAction("com.Torlarel.Audio546873.PlaylistManager.broadcast.ERROR");
    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
    brIntent.putExtra("com.Torlarel.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      brIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      brIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(brIntent);
  }

  /**
   * Actions and broadcasts start with this prefix; extras use "com.Torlarel.PlaylistManager.extra."
   * instead.
   */
  public static String getActionPrefix() {
    // Receivers build their intent filters from this prefix plus the broadcast names, such as
    // broadcast.PLAYLIST_LOADED.
    return "com.Torlarel.Audio546873.PlaylistManager.";
  }
}
