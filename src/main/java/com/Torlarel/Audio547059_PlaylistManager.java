/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is caught in onStartCommand on the main thread and reaches running work through volatile
 * fields. The current playlist lives in a static field shared by every instance: EXPAND and SAVE
 * read it, and a successful load or expand replaces it. Each status change goes both into a field
 * and into a private SharedPreferences file, so the static helpers can report progress from any
 * Context even when the service is not running. Outcomes go out as local broadcasts (LOADED,
 * NOT_LOADED, EXPANDED, SAVED, ERROR), and failures carry the status name. EXPAND needs a playlist
 * that was already loaded or set.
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

public class Audio547059_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Set only through setStatus on the worker thread but read by onDestroy on the main thread,
   * hence volatile; broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save; the main thread flips its state to CANCELLED
   * while the worker may be using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The builder of the latest expand, kept so a CANCEL or onDestroy can stop a build in progress.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL and stays set for this instance, so later LOAD results end as
   * CANCELLED_LOADING and later EXPANDs stop before building.
   */
  private volatile boolean cancelled;
  /**
   * Outlives each service instance; it holds the last playlist that was loaded, expanded or passed
   * to setPlaylist.
   */
  private static Playlist playlist;

  public Audio547059_PlaylistManager()
  {
    super("Audio547059_PlaylistManager");
  }

  static void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
  }

  static Playlist getPlaylist()
  {
    return playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.Torlarel.Audio547059.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.Torlarel.Audio547059.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME");
      // When the extra is absent the limit is 86400000 ms, which is 24 hours; createLoadIntent
      // passes 0, which loadPlaylist treats as no limit.
      long maxAgeMillis = intent.getLongExtra("com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation wins over the result: even a playlist that finished loading is neither
        // stored nor announced as loaded.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (loaded != null)
        {
          if (loaded != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            playlist = loaded;
            loadedIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell why nothing was loaded.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.Torlarel.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoadedIntent);
        }
      }
    }
    else if ("com.Torlarel.Audio547059.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once, so the rest of the expand works on this one playlist even
      // if the field changes.
      Playlist current = playlist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String playlistId = current.id;
        // The four resource ids name parallel string arrays of files, titles, descriptions and
        // track types; each defaults to 0 when absent.
        int filesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.Torlarel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME");
        int saveAfterExpanding = 0;
        // A null file name passes this test, so a requested save then reaches savePlaylist, which
        // reports ERROR_SAVING; an empty name skips the save.
        if (!"".equals(fileName))
        {
          boolean saveRequested = intent.getBooleanExtra("com.Torlarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          saveAfterExpanding = 0;
          if (saveRequested)
            saveAfterExpanding = 1;
        }
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          String[] trackTypes;
          String[] descriptions;
          if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is stored in the field before the slow addTracks and build calls, so a
              // cancel from the main thread can reach it; the playlist's metadata is copied
              // across.
              this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = current.author;
                builder.imageUrl = current.imageUrl;
                builder.album = current.album;
                builder.genre = current.genre;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // A cancel that reached the expander while it built also ends as CANCELLED_EXPANDING
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          // The status is EXPANDED before AudioService is told and before the broadcast goes out.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist before the static field is replaced.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            playlist = expanded;
            expandedIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcaster.sendBroadcast(expandedIntent);
          }
          // The save runs after the expanded broadcast, moving the status on to SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding != 0)
            savePlaylist(expanded, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
    }
    else if ("com.Torlarel.Audio547059.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves the shared static playlist; a null playlist or a missing file name ends as
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(playlist, intent.getStringExtra("com.Torlarel.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.Torlarel.Audio547059.PlaylistManager.action.CANCEL".equals(action));
  }

  /**
   * Returns a playlist only when the loader neither failed nor was cancelled and the file is new
   * enough; every other case returns null with the reason left in the status. For example, with a
   * limit of 86400000 and a timestamp three hours old, the age is 10800000, so the result is
   * FRESH; a timestamp in the future gives a negative age and STALE unless the limit is 0 or less.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist loaded = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before loading, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled load changes no status here; onHandleIntent sees the cancel through the
        // loader and reports it.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            loaded = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it in the static
            // field and broadcasts it.
            AudioService.onPlaylistLoaded(loaded);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return loaded;
  }

  private void savePlaylist(Playlist toSave, String fileName)
  {
    if ((toSave == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field with the saving loader is what onDestroy relies on, together
      // with status SAVING, to leave a save uncancelled.
      this.loader = new Playlist.PlaylistLoader(toSave);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The preferences are written with a synchronous commit, so a getStatus call sees the new
    // value as soon as this returns.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.Torlarel.Audio547059.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // Gives UNKNOWN when no status was ever stored; otherwise the last stored status, which
    // persists after the service stops.
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Torlarel.Audio547059.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.valueOf(savedStatus.name());
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A max age of 0 loads the file however old its timestamp is.
    Intent loadIntent = new Intent("com.Torlarel.Audio547059.PlaylistManager.action.LOAD", null, context, Audio547059_PlaylistManager.class);
    loadIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  private void broadcastSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(savedIntent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    // The status name is always included, while the file name and playlist id are added only when
    // they are not null.
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.Torlarel.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.Torlarel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(errorIntent);
  }

  public static String getActionPrefix()
  {
    // The shared prefix of this service's action and broadcast strings.
    return "com.Torlarel.Audio547059.PlaylistManager.";
  }
}
