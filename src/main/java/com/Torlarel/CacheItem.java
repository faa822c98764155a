package com.Torlarel;

/**
 * One entry of an AudioCacheMap: the cache and play state of a uri. The screens read copies of it
 * from AudioCacheService.getItem.
 */
public class CacheItem
{
  /** Cache and play states; the names travel as the STATUS extra of STATUS_CHANGE broadcasts. */
  public enum CacheState
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /** True while the downloaded file is kept in the cache (set through setDownloaded). */
  public boolean pinned;
  /** Name of the downloaded file inside the map's directory (AudioCacheService.getCachePath). */
  public String filePath;
  /** Absolute path a download in progress writes to. */
  public String tempPath;
  public CacheState state = CacheState.NONE;
  /** Stored playback position of the uri. */
  public int progress;

  public static CacheItem empty()
  {
    return new CacheItem();
  }

  CacheItem copy()
  {
    CacheItem item = new CacheItem();
    item.pinned = pinned;
    item.filePath = filePath;
    item.tempPath = tempPath;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
