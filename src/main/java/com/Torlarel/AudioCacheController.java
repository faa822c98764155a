package com.Torlarel;

import android.app.PendingIntent;

/** What the screens ask of the audio cache; AudioCacheService implements it. */
public interface AudioCacheController
{
  /** Told of every state change of a cache entry that must be saved. */
  interface StatusCallback
  {
    void onStateChanged(String key, CacheItem.CacheState state);
  }

  boolean download(String key);

  boolean enqueueDownload(String key, boolean overwrite, boolean play, PendingIntent playIntent);

  void cancelDownload(String key);

  boolean deleteCache(String key);

  CacheItem getItem(String key);

  boolean isActive(String key);

  void setDownloaded(String key, boolean downloaded);

  void setProgress(String key, int progress);

  void setState(String key, CacheItem.CacheState state);

  String getCachePath(String fileName);

  void setCacheFile(String newFileName);

  void mergeCacheFile(String filename);
}
