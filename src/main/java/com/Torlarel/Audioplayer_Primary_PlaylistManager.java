/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. A successful load or expand replaces the static currentPlaylist. A later expand uses
 * that playlist as its source, and a later save writes it out. Cancel intents act in
 * onStartCommand, before they reach the queue: they set a flag and cancel the active loader or
 * builder, so the queued work ends with a CANCELLED status.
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
 * As an IntentService, each intent passes through onStartCommand on the main thread and is then
 * queued for onHandleIntent on a single worker thread, so handled requests never overlap.
 */
public class Audioplayer_Primary_PlaylistManager extends IntentService
{
    // Actions and extras understood by the service
    private static final String ACTION_PREFIX = "com.appvendor.Audioplayer_1585209954_e1f9cdaafe.PlaylistManager.";
    /**
     * Actions share ACTION_PREFIX. LOAD, EXPAND and SAVE do their work in onHandleIntent, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Only outgoing broadcasts carry the playlist id; requests never read it.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.appvendor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.appvendor.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.appvendor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appvendor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Resource IDs of the string arrays used for expanding the playlist
    private static final String EXTRA_FILES_RES_ID = "com.appvendor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.appvendor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appvendor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appvendor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Status broadcasts sent back to the caller
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent only through LocalBroadcastManager, so
     * receivers must register with that manager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist and nothing was cancelled; EXTRA_STATUS then holds
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * ERROR carries EXTRA_STATUS, which tells a failed or cancelled load, expand or save apart.
     */
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = "com.appvendor.PlaylistManager.extra.STATUS";

    /**
     * The last status name is stored in this preferences file under PREF_STATUS, so it outlives
     * the service instance.
     */
    private static final String PREFERENCES_FILENAME = "com.appvendor.Audioplayer_1585209954_e1f9cdaafe.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist. It is
     * written on the worker thread by load and expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each load and each save reassigns the loader, so it holds the most recent one.
     * onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only an expand request sets this.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true and never reset within this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_Primary_PlaylistManager() {
        super("Audioplayer_1585209954_e1f9cdaafe_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request reads.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and not in the constructor; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled by writing its state field, while the builder is cancelled through
     * cancel(). The status check exempts only the loader, so an expansion is cancelled even during
     * a save.
     */
    @Override
    public void onDestroy()
    {
        // A running save is left to finish
        if(status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work at once instead of waiting behind it.
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also leads to onDestroy, which cancels any loader or
                // builder still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent, so a CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns off the age check; an intent without the
                // extra gets 86400000 ms.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // Default = one day
                // Both a null and an empty filename end with ERROR_LOADING and an error broadcast,
                // without any load attempt.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist may already have set FRESH and notified AudioService. The
                    // cancel check below then overrides the status and sends an error instead of a
                    // loaded broadcast.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Don't load a playlist after being cancelled
                    if((cancelled) ||
                            ( (loader != null) && (loader.isCancelled()) ) ||
                            ( (expander != null) && (expander.isCancelled()) ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    if(playlist != null) {
                        if(playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if setCurrentPlaylist runs during the
                // expansion.
                final Playlist current = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if(current != null) {
                    // Captured early so that each error broadcast below can name the playlist.
                    playlistId = current.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename with the flag true gives false. A null
                    // filename with the flag true keeps it true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point returns without creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {

                            // The builder starts from the current id and name, so the expanded
                            // playlist keeps the same id in the broadcasts.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                // The four resource ids default to 0 when missing. The arrays are
                                // passed to addTracks in the order files, titles, descriptions,
                                // types.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descrsResId);
                                final String[] types = res.getStringArray(typesResId);

                                // Title, description, vars and sort method come from the current
                                // playlist. Only the tracks come from the resource arrays.
                                expander.title = current.title;
                                expander.description = current.description;
                                expander.vars = current.vars;
                                expander.sortMethod = current.sortMethod;
                                newPlaylist = expander
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                            }
                        }
                    }
                    // Don't expand a playlist after being cancelled
                    if((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the expanded broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly built playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if(newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs on this same worker thread right after expanding. It moves
                        // the status on to SAVING, then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()

            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds, is not cancelled and is fresh enough; in
     * every other case it returns null with the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if(!loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
                    // 172800000, which exceeds the limit, so the playlist is STALE. A timestamp in
                    // the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it returns early. A null playlist, a null or empty filename, or an IOException
     * all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, and onDestroy leaves this
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is written both to the field read by broadcastError and to preferences read by
     * readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences mPrefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor;
        if(mPrefs != null) {
            mEditor = mPrefs.edit();
            if(mEditor != null) {
                mEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a readStatus call right
                // after sees the new value.
                mEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(mPrefs != null) {
            if(mPrefs.contains(PREF_STATUS)) {
                status =
                    PlaylistStatus.valueOf(
                        mPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * EXPANDING also counts as saving, because an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes the load skip the staleness check whatever the stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Primary_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * allow for either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
