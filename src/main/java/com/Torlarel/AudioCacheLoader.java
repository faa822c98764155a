/*
 * Loads a named cache file into a new AudioCacheMap on the IntentService worker thread, registers
 * the map with AudioCacheService on success, and reports the result by local broadcast as LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. A CANCEL is handled on the main thread in onStartCommand by
 * cancelling the token of the load in progress. Each broadcast copies the request's extras, so
 * receivers can match a reply to the request that caused it.
 */
package com.Torlarel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * A new token is made for each load; it is volatile because the main thread cancels it while the
   * worker thread replaces it.
   */
  private volatile CancelToken cancellation;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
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
    // A load still running when the service is destroyed is cancelled through its token.
    if (this.cancellation != null)
    {
      this.cancellation.cancel();
      this.cancellation = null;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((action != null) && (action.equals("com.Torlarel.AudioCacheLoader.action.CANCEL")))
      {
        // Only the current load is cancelled; requests still queued get fresh tokens and run as
        // normal.
        if (this.cancellation != null)
          this.cancellation.cancel();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A CANCEL was handled in onStartCommand; queued here it is no load request.
    if ("com.Torlarel.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
      return;
    String fileName = intent.getStringExtra("com.Torlarel.extra.FILENAME");
    // A null or empty file name skips loading and falls through to the ERROR broadcast.
    if ((fileName != null) && (fileName.length() > 0))
    {
      this.cancellation = new SimpleCancelToken();
      try
      {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        cacheMap.load(this, fileName, this.cancellation);
        // Cancellation is checked after load returns, and a cancelled map is discarded without
        // being registered.
        if (this.cancellation.isCancelled())
        {
          Intent cancelledIntent = new Intent();
          cancelledIntent.setAction("com.Torlarel.AudioCacheLoader.broadcast.CANCELLED");
          cancelledIntent.addCategory("android.intent.category.DEFAULT");
          if (intent != null)
            cancelledIntent.putExtras(intent);
          cancelledIntent.putExtra("com.Torlarel.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(cancelledIntent);
        }
        else
        {
          // The map is registered before LOADED is sent, so receivers can already find it.
          AudioCacheService.registerMap(fileName, cacheMap);
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.Torlarel.AudioCacheLoader.broadcast.LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          if (intent != null)
            loadedIntent.putExtras(intent);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        // Returning here keeps a finished load from also sending ERROR.
        return;
      }
      catch (FileNotFoundException notFound)
      {
        Intent notFoundIntent = new Intent();
        notFoundIntent.setAction("com.Torlarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        notFoundIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
          notFoundIntent.putExtras(intent);
        this.broadcaster.sendBroadcast(notFoundIntent);
        return;
      }
      catch (IOException ioException)
      {
        // Any other IOException is printed and falls through to the ERROR broadcast.
        ioException.printStackTrace();
      }
    }
    // Reached only for a missing file name or an IOException other than file-not-found.
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Torlarel.AudioCacheLoader.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null)
      errorIntent.putExtras(intent);
    this.broadcaster.sendBroadcast(errorIntent);
  }
}
