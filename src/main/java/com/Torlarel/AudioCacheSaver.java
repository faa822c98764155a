package com.Torlarel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService registered under a file name to that file, on
 * the worker thread. Each request gets one SAVED, CANCELLED or ERROR broadcast carrying the
 * request's extras and FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
  private LocalBroadcastManager broadcaster;
  private CancelToken cancellation;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
    // Started with startForegroundService, so it must go to the foreground at once.
    startForeground(R.id.audio_download_notification,
      new NotificationCompat.Builder(this, "audio_cache")
        .setContentTitle(getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build());
  }

  @Override
  public void onDestroy()
  {
    if (this.cancellation != null)
    {
      this.cancellation.cancel();
      this.cancellation = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.Torlarel.extra.FILENAME");
    String result = "com.Torlarel.AudioCacheSaver.broadcast.ERROR";
    AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
    if (cacheMap != null)
    {
      this.cancellation = new SimpleCancelToken();
      try
      {
        cacheMap.save(this, fileName, this.cancellation);
        if (this.cancellation.isCancelled())
          result = "com.Torlarel.AudioCacheSaver.broadcast.CANCELLED";
        else
          result = "com.Torlarel.AudioCacheSaver.broadcast.SAVED";
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    Intent resultIntent = new Intent();
    resultIntent.setAction(result);
    resultIntent.addCategory("android.intent.category.DEFAULT");
    resultIntent.putExtras(intent);
    resultIntent.putExtra("com.Torlarel.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(resultIntent);
  }
}
