/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the helper
 * services that save, load, download into and update it. Requests arrive as onStartCommand actions
 * or as bound calls through the controller interface. Work goes to AudioCacheSaver,
 * AudioCacheLoader, FileDownloader and AudioCacheUpdater by intent, and their results come back as
 * local broadcasts to four inner receivers registered in onCreate. Those receivers update shared
 * state (cacheMap, currentFileName, savingFile, loadingFile, pendingFileName, pendingDownloads,
 * activeDownloads and the change and save times) and re-broadcast outcomes to local listeners.
 * Maps are exchanged by file name through a static registry. Each started download raises a
 * foreground count; when the count falls back to zero, the service saves if anything changed and
 * leaves the foreground.
 */
package com.Torlarel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Simplifies interactions with the AudioCacheSaver/Loader/FileDownloader classes. */
public class AudioCacheService extends Service implements AudioCacheController {
  /**
   * Handles the saver's outcome only for the file held in savingFile. Every outcome for that file
   * clears savingFile and then loads pendingFileName if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.Torlarel.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        if (file != null)
        {
          // A result for any other name is ignored. savingFile is the name startSaver last handed
          // to the saver.
          if (file.equals(savingFile))
          {
            // Recording the save time makes hasChanged false until a later state change moves
            // lastChangeTime past it. For example, a change at 1000 ms followed by a save at 1500
            // ms gives 1000 > 1500, which is false.
            lastSavedTime = System.currentTimeMillis();

            // Send a message indicating the file was saved.
            Intent saveBroadcast = new Intent();
            saveBroadcast.setAction(BROADCAST_FILE_SAVED);
            saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            saveBroadcast.putExtra(FILENAME_EXTRA, file);

            broadcastManager.sendBroadcast(saveBroadcast);

            // Clearing the name lets startSaver accept this file again. While savingFile holds a
            // name, any further save of that same file is skipped.
            savingFile = "";

            if ((pendingFileName != null) && (pendingFileName.length() > 0))
            {
              // If loadingFile already names this file, loadCache does nothing, but the next line
              // still drops the pending name.
              loadCache(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      }
      else if ("com.Torlarel.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        if (file != null)
        {
          if (file.equals(savingFile))
          {
            // Does the same cleanup as SAVED but leaves lastSavedTime alone. hasChanged therefore
            // stays true, and the next saveIfChanged tries the save again.
            broadcastCancelled(file);

            savingFile = "";

            if ((pendingFileName != null) && (pendingFileName.length() > 0))
            {
              loadCache(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      }
      else if ("com.Torlarel.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        if (file != null)
        {
          if (file.equals(savingFile))
          {
            // broadcastError sends an empty file extra, so listeners are not told which file
            // failed to save.
            broadcastError();

            savingFile = "";

            if ((pendingFileName != null) && (pendingFileName.length() > 0))
            {
              loadCache(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Handles ordinary loads of currentFileName and merge loads started by mergeCacheFile, which
   * carry the MERGE_AND_DELETE extra. Merge results never change loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.Torlarel.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        if ((file != null) && (file.length() > 0))
        {
          // In a merge, the loaded map of another file takes in the in-memory entries and becomes
          // the current map under currentFileName. Its source file is then deleted, marked not
          // found and removed from the registry, so later mergeCacheFile calls skip it.
          if (intent.getBooleanExtra("com.Torlarel.extra.MERGE_AND_DELETE", false))
          {
            boolean loaded = false;

            if ((file != null) && (file.length() > 0))
            {
              // The currently loaded file is not the one to be merged.
              if (!file.equals(currentFileName))
              {
                // If no map is registered under the merged file's name, loaded stays false and the
                // handler returns without any broadcast.
                AudioCacheMap map = findMap(file);

                if (map != null)
                {
                  loaded = true;

                  if (map != null)
                  {
                    map.mapListener = mapListener;
                    map.statusCallback = statusListener;

                    // mergeFrom runs on the loaded map with the current map as its source. The
                    // identity check keeps a map from being merged into itself.
                    if ((map != cacheMap) && (cacheMap != null))
                    {
                      // Merge any new items already in memory.
                      map.mergeFrom(cacheMap);
                    }

                    // From here the merged file's map is the one saved under currentFileName. The
                    // next line replaces the old current map in the registry.
                    cacheMap = map;

                    // Register the merged map under the current file name.
                    registerMap(currentFileName, cacheMap);
                  }

                  // Delete the merged cache file.
                  File unmapped = getFileStreamPath(file);
                  String unmappedPath = unmapped.getAbsolutePath();

                  // The delete runs in the background and its result is ignored. The not-found
                  // mark below is written whether the delete succeeds or not.
                  if (unmapped.exists())
                    new FileDeleteTask(
                      new FileDeleteTask.DeleteCallback() {
                        public void onDeleted(boolean success) {
                          // The result is not used.
                        }
                      }
                    ).execute(unmappedPath);

                  // Mark the file as not found so it is not merged again.
                  markNotFound(AudioCacheService.this, file);

                  // Remove the merged map from the static registry.
                  if ((file != null) && (file.length() > 0))
                  {
                    // The merged file's name always differs from currentFileName here, so this
                    // removal never drops the entry registered just above.
                    if (cacheMaps != null)
                      cacheMaps.remove(file);
                  }
                }
              }
            }

            if (!loaded)
              return;

            // Moving lastChangeTime makes hasChanged true, so the next saveIfChanged writes the
            // merged entries.
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(file);
          }
          else
          {
            // A LOADED result for a file other than currentFileName is ignored by this branch.
            if (file.equals(currentFileName))
            {
              // Merge entries from the previous map into the loaded one.
              switchCache(file, true);

              if (file.equals(pendingFileName))
                pendingFileName = "";

              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(file);

              // loadingFile is cleared only after switchCache. Clearing it earlier would let the
              // loadCache call inside switchCache start a second load of the same file.
              loadingFile = "";
            }
          }
        }
      }
      else if ("com.Torlarel.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        if (file != null)
        {
          // A cancel is reported only for the load this service is waiting on.
          if (file.equals(loadingFile))
          {
            broadcastCancelled(file);

            loadingFile = "";
          }
        }
      }
      else if ("com.Torlarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String file = intent.getStringExtra(FILENAME_EXTRA);

        // A missing merge file is flagged so that mergeCacheFile skips that name from then on.
        // Merges send no error broadcast. markNotFound ignores a null or empty name.
        if (intent.getBooleanExtra("com.Torlarel.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, file);
        }
        else
        {
          if (file != null)
          {
            if (file.equals(loadingFile))
            {
              broadcastError();

              loadingFile = "";
            }
          }
        }
      }
      else if ("com.Torlarel.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        // Merge errors don't affect regular saving and loading.
        String file = intent.getStringExtra(FILENAME_EXTRA);
        boolean merge = intent.getBooleanExtra("com.Torlarel.extra.MERGE_AND_DELETE", false);

        // Only an ordinary load of the file in loadingFile reports an error and clears
        // loadingFile.
        if (!merge && (file != null))
        {
          if (file.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Mirrors downloads into the current map and forwards them as this service's broadcasts. An
   * event is applied when its cache file is currentFileName or its key is active in the current
   * map. Each terminal event (DOWNLOADED, CANCELLED, ERROR) of a foreground download removes the
   * key from pendingDownloads and lowers activeDownloads. At zero, it saves if changed and leaves
   * the foreground.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Whether the download belongs to the currently loaded cache file.
      String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
      // The cache file name in the broadcast is the currentFileName that enqueueDownload recorded
      // when the download started. After setCacheFile switches files, a download started earlier
      // no longer counts as current.
      boolean current = ((filename != null) &&
                          (filename.equals(currentFileName)));

      if ("com.Torlarel.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String key = intent.getStringExtra(FromUriExtra);

        if ((key != null) && (key.length() > 0))
        {
          if (current ||
              cacheMap.isActive(key))
          {
            String path = intent.getStringExtra(ToPathExtra);

            // The state change reaches statusListener through the map's status callback, which
            // moves lastChangeTime and broadcasts the new state.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

            // The key may already be in the set from enqueueDownload, and adding it again changes
            // nothing. activeDownloads is not raised here; only showForegroundNotification raises
            // it.
            addPending(key);

            Intent downloading = new Intent();
            downloading.setAction(BROADCAST_FILE_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra(FromUriExtra, key);
            downloading.putExtra(ToPathExtra, path);

            broadcastManager.sendBroadcast(downloading);
          }
        }
      }
      else if ("com.Torlarel.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String key = intent.getStringExtra(FromUriExtra);

        if ((key != null) && (key.length() > 0))
        {
          if (current ||
              cacheMap.isActive(key))
          {
            String path = intent.getStringExtra(ToPathExtra);

            // Check for autoplay.
            boolean autoplay = intent.getBooleanExtra(AutoPlayExtra, false);
            cacheMap.setDownloaded(key, true);

            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

            // Sends the PendingIntent supplied with the original request. A cancelled
            // PendingIntent is ignored.
            if (autoplay)
            {
              PendingIntent playIntent =
                intent.getParcelableExtra(AutoPlayIntentExtra);

              if (playIntent != null)
              {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException cancelled) {
                  // Ignore a cancelled autoplay intent.
                }
              }
            }

            // foreground must be computed before the key is removed just below, otherwise
            // isPending would already be false.
            boolean foreground = (current || isPending(key));

            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);

              // An empty set is replaced by null. addPending recreates it, and isPending treats
              // null as empty.
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(key, path);

            if (foreground)
            {
              activeDownloads--;

              if (activeDownloads <= 0)
              {
                // Clamping keeps the counter from going below zero when more downloads end than
                // were counted.
                activeDownloads = 0;

                // The save starts before the foreground state is dropped.
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Let the updater record the download in a cache file that is not loaded.
          if (!current)
          {
            // This runs whatever the branch above did, so a key active in the current map but
            // started for another cache file is recorded in both. The updater receives all of the
            // downloader's extras plus the file name, key and path, and its reply is handled by
            // AudioCacheUpdaterReceiver.
            String path = intent.getStringExtra(ToPathExtra);

            if (filename != null)
            {
              if (!filename.isEmpty() && !key.isEmpty())
              {
                if (path != null)
                {
                  if (!path.isEmpty())
                  {
                    Intent update = new Intent("com.Torlarel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                      update.putExtras(intent.getExtras());
                    update.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                    update.putExtra("com.Torlarel.extra.KEY", key);
                    update.putExtra("com.Torlarel.extra.PATH", path);

                    ContextCompat.startForegroundService(AudioCacheService.this, update);
                  }
                }
              }
            }
          }
        }
      }
      else if ("com.Torlarel.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String key = intent.getStringExtra(FromUriExtra);

        if ((key != null) && (key.length() > 0))
        {
          if (current ||
              cacheMap.isActive(key))
          {
            // Byte counts are narrowed to int for setProgress below, so they stay exact only below
            // 2^31 bytes.
            long progress = intent.getLongExtra(ProgressExtra, 0);
            long total = intent.getLongExtra(TotalBytesExtra, 0);
            String path = intent.getStringExtra(ToPathExtra);
            String name = "";

            if (path != null)
            {
              // Shows only the last path segment, for example "/cache/a.mp3" becomes "a.mp3". If
              // there is no '/' it looks for '\\', and if neither is found the whole path is
              // shown.
              int slash = path.lastIndexOf('/');

              if (slash < 0)
                slash = path.lastIndexOf('\\');

              if (slash >= 0)
                name = path.substring(slash + 1);
              else
                name = path;
            }

            // The shared builder keeps the text and progress set here for later builds.
            // enqueueDownload resets only the content text.
            Notification progressUpdate =
              getNotificationBuilder()
                .setContentText(name)
                .setProgress((int) total, (int) progress, false)
                .build();

            // Uses the same id as startForeground, so this replaces the foreground notification
            // rather than adding another one.
            notificationManager.notify(R.id.audio_download_notification, progressUpdate);
          }
        }
      }
      else if ("com.Torlarel.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra(FromUriExtra);

        if ((key != null) && (key.length() > 0))
        {
          if (current ||
              cacheMap.isActive(key))
          {
            cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

            // Unlike DOWNLOADED, this handler removes the key from pendingDownloads only for a
            // foreground download.
            boolean foreground = (current || isPending(key));

            if (foreground)
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(key);

                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              activeDownloads--;

              if (activeDownloads <= 0)
              {
                activeDownloads = 0;

                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.Torlarel.FileDownloader.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra(FromUriExtra);

        if ((key != null) && (key.length() > 0))
        {
          if (current ||
              cacheMap.isActive(key))
          {
            cacheMap.setState(key, CacheItem.CacheState.ERROR);

            // A message from the downloader is sent in FILENAME_STATE_EXTRA, the extra that other
            // error broadcasts use for a key or an empty string. Without a message, broadcastError
            // sends "" there.
            String errorMessage = intent.getStringExtra(ErrorMessageExtra);

            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              Intent error = new Intent();
              error.setAction(BROADCAST_FILE_ERROR);
              error.addCategory(Intent.CATEGORY_DEFAULT);
              error.putExtra(FILENAME_STATE_EXTRA, errorMessage);

              broadcastManager.sendBroadcast(error);
            }
            else
              broadcastError();

            boolean foreground = (current || isPending(key));

            if (foreground)
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(key);

                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              activeDownloads--;

              if (activeDownloads <= 0)
              {
                activeDownloads = 0;

                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles broadcasts from AudioCacheUpdater.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in a cache file that was not
     * current. SAVED always broadcasts the download, while CANCELLED and ERROR broadcast nothing.
     * Every reply still pending here ends its foreground count.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Torlarel.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.Torlarel.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.Torlarel.extra.PATH");

          // Check for autoplay.
          boolean autoplay = intent.getBooleanExtra(AutoPlayExtra, false);

          if (autoplay)
          {
            PendingIntent playIntent =
              intent.getParcelableExtra(AutoPlayIntentExtra);

            if (playIntent != null)
            {
              try {
                playIntent.send();
              } catch (PendingIntent.CanceledException cancelled)
              {
                // Ignore a cancelled autoplay intent.
              }
            }
          }

          // FileDownloaderReceiver has already removed the key if it was current or active in the
          // current map. Otherwise the key is still pending, and its foreground count ends here.
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(key, path);

            activeDownloads--;

            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.Torlarel.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.Torlarel.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;

            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.Torlarel.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.Torlarel.extra.KEY");

        if ((key != null) && (key.length() > 0))
        {
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);

              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;

            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Preference file that holds the "notfound_" + file name flags written by markNotFound.
   */
  public final static String SharedPreferencesName = "AudioCacheService";

  /**
   * Intent extras shared with the helper services and listeners. FromUriExtra carries the cache
   * key, which enqueueDownload also uses as the download source.
   */
  public final static String FromUriExtra = "com.Torlarel.extra.FROM_URI";
  public final static String ToPathExtra = "com.Torlarel.extra.TO_PATH";
  public final static String ProgressExtra = "com.Torlarel.extra.PROGRESS_BYTES";
  public final static String TotalBytesExtra = "com.Torlarel.extra.TOTAL_BYTES";
  public final static String OverwriteExtra = "com.Torlarel.extra.OVERWRITE";
  public final static String AutoPlayExtra = "com.Torlarel.extra.AUTOPLAY";
  public final static String AutoPlayIntentExtra = "com.Torlarel.extra.AUTOPLAY_INTENT";
  public final static String AUDIO_CACHE_FILENAME_EXTRA = "com.Torlarel.extra.AUDIO_CACHE_FILENAME";
  public final static String TimestampExtra = "com.Torlarel.extra.TIMESTAMP";
  public final static String UnacceptableMimeExtra = "com.Torlarel.extra.UNACCEPTABLE_MIME_TYPES";
  public final static String ErrorMessageExtra = "com.Torlarel.extra.ERROR_MESSAGE";

  /**
   * Extra receiver of state changes, called by statusListener after the local broadcast when it is
   * set.
   */
  private AudioCacheController.StatusCallback listener;

  /**
   * Name of the cache file whose map is cacheMap. It is "" until setCacheFile or a LOADED result
   * sets it.
   */
  private String currentFileName = "";
  /**
   * Name of a load to run once the current save finishes. It is cleared when that load starts or
   * its file loads.
   */
  private String pendingFileName = "";

  /**
   * Number of started downloads still holding the foreground notification. Raised by
   * showForegroundNotification, lowered by terminal events and never below zero.
   */
  private int activeDownloads;

  /**
   * hasChanged compares these two times. statusListener and successful loads move lastChangeTime,
   * and a SAVED result moves lastSavedTime.
   */
  private long lastChangeTime;
  private long lastSavedTime;

  /**
   * Names of the file being saved or loaded, "" when idle. They are null until onCreate registers
   * the receivers.
   */
  private String savingFile;
  private String loadingFile;

  /**
   * Keys with a download in flight, used by isPending. It is null rather than empty when there are
   * none.
   */
  private Set<String> pendingDownloads;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Built lazily by getNotificationBuilder and shared by the start notification and progress
   * updates.
   */
  private NotificationCompat.Builder notificationBuilder = null;
  private NotificationManager notificationManager = null;

  /**
   * Set in onCreate. Every broadcast sent or received by this service goes through it.
   */
  LocalBroadcastManager broadcastManager;

  /** Default capacity of a new cache map. */
  static int defaultCapacity()
  {
    // The same capacity appears as a literal where this class creates its maps.
    return 1024;
  }

  /**
   * Returns true if the file was marked as not found.
   */
  private static boolean isNotFound(Context context, String file)
  {
    // Reads the flag written by markNotFound. A null or empty name is never reported as not found.
    boolean notFound = false;

    if ((file != null) && (file.length() > 0))
    {
      SharedPreferences preferences =
        context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);

      if (preferences != null)
        notFound = preferences.getBoolean("notfound_" + file, false);
    }

    return notFound;
  }

  /**
   * Writes the flag asynchronously with apply. Nothing in this class clears it, so a marked file
   * is skipped by mergeCacheFile from then on.
   */
  private static void markNotFound(Context context, String file)
  {
    if ((file != null) && (file.length() > 0))
    {
      SharedPreferences preferences =
        context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);

      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null)
        {
          editor.putBoolean(("notfound_" + file), true);
          editor.apply();
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Local broadcasts only.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // The cache maps and the network checks have no Context of their own.
    AudioCacheMap.appContext = NetworkState.appContext = getApplicationContext();
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. getNotificationBuilder posts to this
    // "audio_cache" channel id.
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationChannel channel =
        new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      // Do not display on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);// Should be silent.
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already creates a map, so a new one is made only if that map is null
    // or the shared EMPTY map.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
      cacheMap = new AudioCacheMap(1024, mapListener);

    cacheMap.statusCallback = statusListener;

    // Each receiver is registered at most once per instance, and onDestroy sets the field back to
    // null after unregistering it.
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter = new IntentFilter("com.Torlarel.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.Torlarel.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.Torlarel.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.Torlarel.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.Torlarel.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
    }

    if (saverReceiver == null)
    {
      // This gets broadcast from AudioCacheSaver.
      IntentFilter saverFilter = new IntentFilter("com.Torlarel.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.Torlarel.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.Torlarel.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);

        // Starts savingFile and loadingFile as "" so their equals checks in startSaver and
        // loadCache work.
        savingFile = "";
      }
    }

    if (loaderReceiver == null)
    {
      // This gets broadcast from AudioCacheLoader.
      IntentFilter loaderFilter = new IntentFilter("com.Torlarel.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.Torlarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.Torlarel.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.Torlarel.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

        loadingFile = "";
      }
    }

    if (updaterReceiver == null)
    {
      // This gets broadcast from AudioCacheUpdater.
      IntentFilter updaterFilter = new IntentFilter("com.Torlarel.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.Torlarel.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.Torlarel.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null)
      {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  public static final String ACTION_START = "com.Torlarel.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE = "com.Torlarel.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.Torlarel.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM = "com.Torlarel.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD = "com.Torlarel.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.Torlarel.AudioCache.action.DELETE";
  public static final String FILENAME_EXTRA = "com.Torlarel.extra.FILENAME";
  public static final String ONLY_IF_CHANGED_EXTRA = "com.Torlarel.extra.ONLY_IF_CHANGED";

  public static final String BROADCAST_STATUS_CHANGED = "com.Torlarel.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_FILE_DOWNLOADED = "com.Torlarel.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_FILE_DOWNLOADING = "com.Torlarel.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.Torlarel.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_FILE_SAVED = "com.Torlarel.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_FILE_CANCELLED = "com.Torlarel.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_FILE_LOADED = "com.Torlarel.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_FILE_ERROR = "com.Torlarel.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_FILE_DELETED = "com.Torlarel.AudioCache.broadcast.DELETED";

  public static final String STATE_EXTRA = "com.Torlarel.extra.STATUS";
  public static final String FILENAME_STATE_EXTRA = "com.Torlarel.extra.FILE";

  /**
   * Reports the outcome of deletes carried out by a map, as a DELETED broadcast or an error
   * message naming the path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public final void onDeleteResult(String key, String path, boolean success) {
      if (success)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Starts with an empty map. onCreate attaches statusListener, and switchCache or a merge
   * replaces the map.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(1024, mapListener);

  /**
   * Each state change marks the cache as changed, broadcasts the state's name with the key, and
   * then calls the optional listener.
   */
  private AudioCacheController.StatusCallback statusListener =
      new AudioCacheController.StatusCallback() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state)
        {
          lastChangeTime = System.currentTimeMillis();

          Intent statusChanged = new Intent();
          statusChanged.setAction(BROADCAST_STATUS_CHANGED);
          statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
          statusChanged.putExtra(STATE_EXTRA, state.name());
          statusChanged.putExtra(FILENAME_STATE_EXTRA, key);

          broadcastManager.sendBroadcast(statusChanged);

          if (listener != null)
            listener.onStateChanged(key, state);
        }
      };

  /**
   * Each call must be matched by one terminal event that lowers activeDownloads, or the service
   * stays in the foreground.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;

    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Built once and reused. Callers change its content text and progress before calling build.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
      notificationBuilder =
          new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);

    return notificationBuilder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY keeps the system from restarting the service with a null intent.
    String action = intent.getAction();

    if (action.equals(ACTION_START))
    {
      // Starting the service is all that is needed.
    }
    else if (action.equals(ACTION_SAVE_CACHE))
    {
      String filename = intent.getStringExtra(FILENAME_EXTRA);

      // An empty name falls back to currentFileName. If both are empty, startSaver ignores the
      // request.
      if (((filename == null) || (filename.length() == 0)) &&
          (currentFileName != null) && (currentFileName.length() > 0))
        filename = currentFileName;

      boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);

      // With ONLY_IF_CHANGED, the save is skipped unless a change came after the last completed
      // save.
      if (!onlyIfChanged || hasChanged())
      {
        saveCache(filename);
      }
    }
    else if (action.equals(ACTION_LOAD_CACHE))
    {
      String filename = intent.getStringExtra(FILENAME_EXTRA);

      if (((filename == null) || (filename.length() == 0)) &&
          (currentFileName != null) && (currentFileName.length() > 0))
        filename = currentFileName;

      // With no name and no current file, loadCache ignores the empty name.
      loadCache(filename);
    }
    else if (action.equals(ACTION_SET_ITEM))
    {
      // Nothing to do.
    }
    else if (action.equals(ACTION_DOWNLOAD))
    {
      String key = intent.getStringExtra(FromUriExtra);
      boolean overwrite = intent.getBooleanExtra(OverwriteExtra, false);
      boolean autoplay = intent.getBooleanExtra(AutoPlayExtra, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(AutoPlayIntentExtra);

      enqueueDownload(key, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals(ACTION_DELETE))
    {
      String key = intent.getStringExtra(FromUriExtra);

      deleteCache(key);
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Saves the current file only when hasChanged is true. Called when the last foreground download
   * ends and from onDestroy.
   */
  private void saveIfChanged()
  {
    if (hasChanged())
    {
      System.currentTimeMillis();

      saveCache(currentFileName);
    }
  }

  private void saveCache(String filename)
  {
    startSaver(filename, cacheMap);
  }

  /**
   * Skipped for an empty name, a null map, or a name whose save is still running. The map is
   * registered before the saver starts so it can be found by that name.
   */
  private void startSaver(String filename, AudioCacheMap map)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if ((map != null) && !filename.equals(savingFile))
      {
        Intent saving = new Intent(this, AudioCacheSaver.class);

        // Register the map under the file name so the saver can find it.
        registerMap(filename, map);

        saving.putExtra(FILENAME_EXTRA, filename);

        savingFile = filename;

        ContextCompat.startForegroundService(this, saving);
      }
    }
  }

  /**
   * Skipped for an empty name or a file whose load is still running. The result arrives as a
   * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
   */
  final void loadCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (!filename.equals(loadingFile))
      {
        Intent loading = new Intent(this, AudioCacheLoader.class);

        loading.putExtra(FILENAME_EXTRA, filename);

        loadingFile = filename;

        startService(loading);

        if (filename.equals(pendingFileName))
          pendingFileName = "";
      }
    }
  }

  /**
   * Static registry shared by every instance, created lazily by registerMap. ConcurrentHashMap
   * rejects null values, so a null map removes the entry instead.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  public static void registerMap(String key, AudioCacheMap map)
  {
    if ((key != null) && (key.length() > 0))
    {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();

      if (cacheMaps != null)
      {
        if (map == null)
          cacheMaps.remove(key);
        else
          cacheMaps.put(key, map);
      }
    }
  }

  /**
   * Returns null for an empty key or before anything has been registered.
   */
  public static AudioCacheMap findMap(String key)
  {
    if ((key == null) || (key.length() == 0) || (cacheMaps == null))
      return null;

    return cacheMaps.get(key);
  }

  /**
   * Asks the loader to load another cache file with MERGE_AND_DELETE. AudioCacheLoaderReceiver
   * folds that file into the current map and deletes it. Names flagged not found and the current
   * file are skipped.
   */
  public final void mergeCacheFile(String filename)
  {
    if (filename.length() > 0)
    {
      // Skip files known to be missing and the currently loaded file.
      if (!isNotFound(this, filename) && !filename.equals(currentFileName))
      {
        Intent loading = new Intent(this, AudioCacheLoader.class);
        loading.putExtra(FILENAME_EXTRA, filename);
        loading.putExtra("com.Torlarel.extra.MERGE_AND_DELETE", true);

        startService(loading);
      }
    }
  }

  /**
   * Called by setCacheFile before it switches, so the outgoing file's entries are registered and
   * written under their own name.
   */
  private void persistCurrent()
  {
    // Register or replace in map, even if there is a current map.
    registerMap(currentFileName, cacheMap);

    // Save the current map under its file name.
    saveCache(currentFileName);
  }

  /** Set cache, loading if needed */
  private void switchCache(String filename, boolean save)
  {
    // Check if already in the in-memory map by filename.
    AudioCacheMap map = findMap(filename);

    if (map == null)
    {
      // Start with an empty map and load the file. With save, it takes the current entries.
      AudioCacheMap previous = cacheMap;
      cacheMap = new AudioCacheMap(1024, mapListener);
      if (save && (previous != null))
        cacheMap.mergeFrom(previous);

      cacheMap.statusCallback = statusListener;

      registerMap(filename, cacheMap);

      loadCache(filename);
    }
    else
    {
      map.mapListener = mapListener;
      map.statusCallback = statusListener;

      if (save)
      {
        // Merge the previous current map into the new one.
        if ((map != cacheMap) && (cacheMap != null))
          map.mergeFrom(cacheMap);
      }

      cacheMap = map;
    }

    currentFileName = filename;
  }

  /**
   * Switches to the cache stored under the given file name, saving the current one first.
   */
  public final void setCacheFile(String newFileName) {
    if (newFileName.length() > 0)
    {
      if (cacheMap != null)
      {
        if (newFileName.equals(currentFileName))
          return;

        if (currentFileName == null || currentFileName.length() <= 0)
        {
          // No file set yet: keep the current entries in the new cache.
          switchCache(newFileName, true);
          return;
        }
        else
        {
          persistCurrent();
        }
      }

      switchCache(newFileName, false);
    }
  }

  private boolean hasChanged()
  {
    // Example: lastChangeTime 2000 and lastSavedTime 1500 gives true. When both are zero it is
    // false.
    return (lastChangeTime > lastSavedTime);
  }

  private void addPending(String key)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();

    pendingDownloads.add(key);
  }

  final boolean isPending(String key)
  {
    return ((pendingDownloads != null) && (key != null)) &&
           (pendingDownloads.contains(key));
  }

  public final boolean download(String key)
  {
    return enqueueDownload(key, false, false, null);
  }

  /**
   * Returns true when the key is already pending, when its file is already on disk, or when a
   * download is started. Returns false for an empty key, a null map, or no network.
   */
  public final boolean enqueueDownload(String key, boolean overwrite,
                                       boolean play, PendingIntent playIntent)
  {
    if (isPending(key))
      return true;

    Notification notification = getNotificationBuilder().setContentText("").build();

    String source = key;
    boolean queued = false;

    if (cacheMap != null)
    {
      if ((source != null) && (source.length() > 0))
      {
        // Only with overwrite off and an existing file is the download skipped. The item becomes
        // READY and no foreground notification is shown.
        if (!overwrite && cacheMap.hasFile(source))
        {
          // No download needed if the file is already there.
          String toPath = cacheMap.getFilePath(source);

          File cacheFile = new File(toPath);

          if (cacheFile.exists())
          {
            queued = true;

            cacheMap.setState(key, CacheItem.CacheState.READY);

            broadcastAlreadyInCache(key, toPath);
          }
        }

        // A recorded file that is missing on disk falls through to a new download.
        if (!queued && NetworkState.isAvailable())
        {
          queued = true;

          cacheMap.setState(key, CacheItem.CacheState.QUEUED);

          String directory = cacheMap.getDirectory();
          File downloadDir = new File(directory);

          downloadDir.mkdirs();

          String path = cacheMap.createTempPath(key);
          cacheMap.setTempPath(key, path);

          // Recorded with the download so receivers can tell whether it still belongs to the
          // current cache file.
          String filename = currentFileName;

          Intent downloading = new Intent(this, FileDownloader.class);

          downloading.putExtra(FromUriExtra, key);
          downloading.putExtra(ToPathExtra, cacheMap.getFilePath(key));

          // Valid MIME types.
          downloading.putExtra("com.Torlarel.extra.ACCEPT_HEADER", ("audio/*"));

          downloading.putExtra(AutoPlayExtra, play);

          downloading.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
          downloading.putExtra(TimestampExtra, System.currentTimeMillis());

          if (playIntent != null)
            downloading.putExtra(AutoPlayIntentExtra, playIntent);

          downloading.putExtra(OverwriteExtra, false);

          ArrayList<String> unacceptableTypes = new ArrayList<String>();

          unacceptableTypes.add("text/html");

          downloading.putStringArrayListExtra(UnacceptableMimeExtra, unacceptableTypes);

          // Counts only a download that is started, so its DOWNLOADED, CANCELLED or ERROR ends it.
          showForegroundNotification(notification);// Sets activeDownloads++.

          startService(downloading);

          addPending(key);
        }
      }
    }

    return queued;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then ends
   * the foreground count.
   */
  public final void cancelDownload(String key)
  {
    if ((cacheMap != null) && ((key != null) && (key.length() > 0)))
    {
      CacheItem.CacheState state = cacheMap.getState(key);

      if ((state == CacheItem.CacheState.QUEUED) ||
          (state == CacheItem.CacheState.DOWNLOADING))
      {
        Intent cancel =
          new Intent("com.Torlarel.FileDownloader.action.CANCEL", null, getApplicationContext(),
                     FileDownloader.class);

        cancel.putExtra(FromUriExtra, key);
        cancel.putExtra(TimestampExtra, System.currentTimeMillis());
        cancel.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFileName);

        startService(cancel);
      }
    }
  }

  /**
   * Returns true as soon as the map has a file for the key and the network is available, before
   * any background delete finishes. The callback later resets the item to READY or reports an
   * error.
   */
  public final boolean deleteCache(String key)
  {
    if ((cacheMap != null) && (key != null) && (key.length() > 0))
    {
      if (NetworkState.isAvailable())
      {
        if (cacheMap.hasFile(key))
        {
          String path = cacheMap.getFilePath(key);

          if ((path != null) && (path.length() > 0))
          {
            if (new File(path).exists())
              new FileDeleteTask(
                  new FileDeleteTask.DeleteCallback() {
                    public void onDeleted(boolean success) {
                      if (success)
                      {
                        cacheMap.setDownloaded(key, false);

                        cacheMap.setState(key, CacheItem.CacheState.READY);

                        broadcastDeleted(key, path);
                      }
                      else
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                  }
              ).execute(path);
            else
            {
              cacheMap.setDownloaded(key, false);

              cacheMap.setState(key, CacheItem.CacheState.READY);
            }
          }

          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the cache directory, or an empty string if there is no cache map.
   */
  public final String getCacheDirectory()
  {
    if (cacheMap != null)
      return cacheMap.getDirectory();
    else
      return "";
  }

  /**
   * Resolves the file name of a cache entry (CacheItem.filePath) to its path in the cache directory.
   */
  public final String getCachePath(String fileName)
  {
    // With no map the directory is "", and File then resolves the name against its system default
    // directory.
    return new File(getCacheDirectory(), fileName).getPath();
  }

  /**
   * With no map it returns CacheItem.empty() instead of null.
   */
  public final CacheItem getItem(String key)
  {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    else
      return CacheItem.empty();
  }

  public final boolean isActive(String key)
  {
    if (cacheMap != null)
      return cacheMap.isActive(key);
    else
      return false;
  }

  public final boolean hasFile(String key)
  {
    if (cacheMap != null)
      return cacheMap.hasFile(key);
    else
      return false;
  }

  public final void setDownloaded(String key, boolean downloaded)
  {
    if (cacheMap != null)
      cacheMap.setDownloaded(key, downloaded);
  }

  public final void setProgress(String key, int progress)
  {
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  public final void setState(String key, CacheItem.CacheState state)
  {
    if (cacheMap != null)
      cacheMap.setState(key, state);
  }

  public final void setProgressState(String key, int progress, CacheItem.CacheState state)
  {
    if (cacheMap != null)
      cacheMap.setProgressState(key, progress, state);
  }

  public final String getFilePath(String key)
  {
    if (cacheMap != null)
      return cacheMap.getFilePath(key);
    else
      return "";
  }

  public final String getTempPath(String key)
  {
    if (cacheMap != null)
      return cacheMap.getTempPath(key);
    else
      return "";
  }

  /**
   * Receivers are unregistered before the final save, so this instance does not receive the
   * saver's reply. The map's callbacks are then detached because the map may remain in the static
   * registry.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);

      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);

      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);

      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);

      updaterReceiver = null;
    }

    // Save any unsaved changes.
    saveIfChanged();

    if (cacheMap != null)
    {
      cacheMap.statusCallback = null;
      cacheMap.mapListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind when a client binds again.
    return true;
  }

  final void broadcastDownloaded(String key, String path)
  {
    Intent downloaded = new Intent();
    downloaded.setAction(BROADCAST_FILE_DOWNLOADED);
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    downloaded.putExtra(FromUriExtra, key);
    downloaded.putExtra(ToPathExtra, path);

    broadcastManager.sendBroadcast(downloaded);
  }

  /**
   * Sent instead of a download when the file already exists on disk.
   */
  private void broadcastAlreadyInCache(String key, String path)
  {
    Intent alreadyInCache = new Intent();
    alreadyInCache.setAction(BROADCAST_ALREADY_IN_CACHE);
    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
    alreadyInCache.putExtra(FromUriExtra, key);
    alreadyInCache.putExtra(ToPathExtra, path);

    broadcastManager.sendBroadcast(alreadyInCache);
  }

  final void broadcastLoaded(String filename)
  {
    Intent loaded = new Intent();
    loaded.setAction(BROADCAST_FILE_LOADED);
    loaded.addCategory(Intent.CATEGORY_DEFAULT);
    loaded.putExtra(FILENAME_EXTRA, filename);

    broadcastManager.sendBroadcast(loaded);
  }

  final void broadcastCancelled(String filename)
  {
    Intent cancelled = new Intent();
    cancelled.setAction(BROADCAST_FILE_CANCELLED);
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra(FILENAME_EXTRA, filename);

    broadcastManager.sendBroadcast(cancelled);
  }

  final void broadcastDeleted(String key, String path) {
    Intent deleted = new Intent();
    deleted.setAction(BROADCAST_FILE_DELETED);
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra(FromUriExtra, key);
    deleted.putExtra(ToPathExtra, path);

    broadcastManager.sendBroadcast(deleted);
  }

  /**
   * The empty FILENAME_STATE_EXTRA tells listeners that no key or message is attached.
   */
  final void broadcastError()
  {
    Intent error = new Intent();
    error.setAction(BROADCAST_FILE_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(FILENAME_STATE_EXTRA, "");

    broadcastManager.sendBroadcast(error);
  }

  /**
   * Sends the message in ErrorMessageExtra and the key in FILENAME_STATE_EXTRA, unlike the
   * downloader's ERROR handler, which puts its message in FILENAME_STATE_EXTRA.
   */
  final void broadcastErrorMessage(String key, String errorMessage)
  {
    Intent error = new Intent();
    error.setAction(BROADCAST_FILE_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(ErrorMessageExtra, errorMessage);
    error.putExtra(FILENAME_STATE_EXTRA, key);

    broadcastManager.sendBroadcast(error);
  }
}
