package com.Torlarel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver and AudioCacheUpdater share: an IntentService that AudioCacheService starts
 * with startForegroundService, whose running job stops when the service is destroyed, and which
 * answers each request with one broadcast.
 */
public abstract class AudioCacheWorker extends IntentService
{
  CancelToken cancellation;
  private LocalBroadcastManager broadcaster;

  AudioCacheWorker(String name)
  {
    super(name);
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

  /** Broadcasts the result action with the request's extras. */
  void sendResult(String action, Intent request)
  {
    Intent resultIntent = new Intent();
    resultIntent.setAction(action);
    resultIntent.addCategory("android.intent.category.DEFAULT");
    resultIntent.putExtras(request);
    this.broadcaster.sendBroadcast(resultIntent);
  }
}
