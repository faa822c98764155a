/*
 * Handles playlist work queued as intents, one at a time on the IntentService worker thread:
 * loading a playlist file, expanding the current playlist with tracks from string-array resources,
 * and saving a playlist to a file. Each step sets a PlaylistStatus in a field and in private
 * SharedPreferences, where the static helpers read it, and reports its outcome through a local
 * broadcast. A successful load or expand replaces the static current playlist. Later expand and
 * save intents work on that playlist, so expanding needs a prior load or setCurrentPlaylist.
 * Cancel intents are handled on the main thread by flagging the running loader and builder.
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

public class Audioplayer_1585167604_3757bb977a_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * One day (24 × 60 × 60 × 1000 ms); the age limit a load intent uses when it carries no
     * max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD_PLAYLIST = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
     * does not match them.
     */
    private static final String EXTRA_FILENAME = "com.Torlarel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Torlarel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Torlarel.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.Torlarel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Torlarel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Torlarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Torlarel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Torlarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; its broadcasts reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist replaces it with a loader for the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent and checked by the load and expand branches; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; setStatus also copies it into SharedPreferences, and error and not-loaded
     * broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by all instances and by callers of the static accessors; set after a successful load
     * or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audioplayer_1585167604_3757bb977a_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585167604_3757bb977a_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy()
    {
        // A save in progress is left alone so the file is still written; only a load is marked
        // cancelled, through the loader's state.
        if (PlaylistStatus.SAVING != status) {
            if (null != store && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.Status.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status.
        if (null != builder && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, 
                              int flags, 
                              int startId)
    {
        if (null != intent) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel reaches a load or
            // expand already running on the worker.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (null != store) {
                    store.state = Playlist.PlaylistLoader.Status.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, the cancel one included, is still queued; in onHandleIntent the cancel
        // action matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) {
            return; // don't do anything on null intents
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            // Load the playlist
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent sends 0 to turn the age
            // check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
            
            // A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
            // has no filename extra when it is null.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Checked after loading, so a cancel that arrives mid-load wins even when a playlist
            // came back, and that playlist is dropped.
            if (cancelled
                    || (null != store && store.isCancelled())
                    || (null != builder && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (null != playlist) {
                
                // broadcast playlist finished
                
                if (null != playlist) {
                    final Intent finishedIntent = new Intent();
                    finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes the playlist a later expand or save works on.
                    currentPlaylist = playlist;
                    finishedIntent.putExtra(EXTRA_FILENAME, filename);
                    finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(finishedIntent);
                }
            } else {
                final Intent finishedIntent = new Intent();
                finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                finishedIntent.putExtra(EXTRA_STATUS, status.name());
                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(finishedIntent);
            }
            
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // expanding a playlist
            
            final Playlist playlist;
            // Read once into a local so a concurrent setCurrentPlaylist cannot change the playlist
            // partway through.
            final Playlist crntPlaylist = currentPlaylist;
            if (null == crntPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Expanding needs a playlist set by an earlier load or setCurrentPlaylist.
                broadcastError(null, null);
                return;
            }
            final String plistId = crntPlaylist.id;

            // Each id must name a string-array resource; 0 is the value used when the extra is
            // absent. The four arrays are passed side by side to addTracks.
            final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename        = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so the later savePlaylist call ends in
            // ERROR_SAVING and an error broadcast.
            final boolean saveAfterExpanding = 
                ! "".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
                return;
            } else if (null != crntPlaylist) {
                final Resources resources = getResources();
                if (null != resources) {
                     this.builder = new Playlist.PlaylistBuilder(
                        crntPlaylist.id,
                        crntPlaylist.name);
                     if (null != this.builder) {
                        final String[]
                            files =
                                resources.getStringArray(filesResId),
                            titles =
                                resources.getStringArray(titlesResId),
                            descs =
                                resources.getStringArray(descriptionsResId),
                            types =
                                resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the current playlist's id, name and metadata;
                        // only the tracks come from the resources.
                        this.builder.description = crntPlaylist.description;
                        this.builder.copyright = crntPlaylist.copyright;
                        this.builder.author = crntPlaylist.author;
                        this.builder.imageUrl = crntPlaylist.imageUrl;
                        playlist = 
                            this.builder
                                .addTracks(files, titles, descs, types)
                                .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            
            // builder.cancel() from onStartCommand or onDestroy makes this true, and the built
            // result is then discarded.
            if (null != builder && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
                return;
            }
            
            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; currentPlaylist is replaced only below.
                AudioService.onPlaylistExpanded(playlist);
    
                // broadcast playlist finished
                
                if (null != playlist) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plistId);
            } 
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING
            // and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }
    
    /**
     * Returns null for a stale, missing, unreadable or cancelled file, with status saying which.
     */
    private Playlist loadPlaylist(String filename, 
                                  long    maxAge) // values <= 0 ignore the freshness requirement
    {
        Playlist result;
        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                boolean skipLoad = false;
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    skipLoad = true;
                    // A cancelled load leaves the status at LOADING; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (! skipLoad) {
                    final long age = now - store.timestamp;
                    // Example: maxAge 86400000 and a file stamped 90000000 ms ago gives age >
                    // maxAge, so STALE; a timestamp ahead of now (age < 0) is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a load that passed the age check, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    result = null;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }
    
    private void savePlaylist(final Playlist playlist, 
                              final String   saveFilename)
    {
        boolean saved = false; // be pessimistic
        if (null != playlist && null != saveFilename && ! "".equals(saveFilename)) {
            // Set again here because the expand path reaches this method without the SAVE branch's
            // setStatus.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader used for loading; because status is SAVING, onDestroy skips
            // marking this one cancelled.
            store = new Playlist.PlaylistLoader(playlist);
            if (null == store) {
                return;
            }
            try {
                store.save(this, saveFilename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                
                // broadcast saved
                broadcastSaved(saveFilename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
        }
        // Covers both rejected input and a failed write.
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    
    private void persistStatus(final String key,
                               final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes before returning, so a readStatus afterwards sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored copy, not the field, so callers need no reference to the running service;
     * returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper svc)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = svc.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_KEY)) {
            // The stored string is a PlaylistStatus name as written by persistStatus, and valueOf
            // turns it back into the constant.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper svc) 
    {
        return PlaylistStatus.EXPANDING == readStatus(svc);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper svc) 
    {
        final PlaylistStatus status = readStatus(svc);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper svc) 
    {
        final PlaylistStatus status = readStatus(svc);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    /**
     * Builds an explicit intent for this service that loads the given file with the age check
     * turned off.
     */
    static Intent createLoadIntent(final Context ctx,
                                   final String playlistFilename)
    {
        final Intent result = new Intent(
            ACTION_LOAD_PLAYLIST, 
            null, 
            ctx, 
            Audioplayer_1585167604_3757bb977a_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // do not discard older files
        return result;
    }
    
    private void broadcastSaved(final String saveFilename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Sends whatever status was set last, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String exceptionFilename,
                                final String exceptionPlaylistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != exceptionFilename) {
            broadcast.putExtra(EXTRA_FILENAME, exceptionFilename);
        }
        if (null != exceptionPlaylistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, exceptionPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Prefix shared by every ACTION_ and BROADCAST_ string here, usable for matching them; the
     * EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.";
    }
}
