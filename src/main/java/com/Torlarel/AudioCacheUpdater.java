package com.Torlarel;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the one AudioCacheService has loaded: the registered map of that name, or
 * else the file (a missing file is created). Each request gets one SAVED, CANCELLED or ERROR
 * broadcast carrying the request's extras (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
    String key = intent.getStringExtra("com.Torlarel.extra.KEY");
    String path = intent.getStringExtra("com.Torlarel.extra.PATH");
    String result = "com.Torlarel.AudioCacheUpdater.broadcast.ERROR";
    if ((fileName != null) && (fileName.length() > 0) && (key != null) && (key.length() > 0))
    {
      this.cancellation = new SimpleCancelToken();
      try
      {
        AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
        if (cacheMap == null)
        {
          cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
          try
          {
            cacheMap.load(this, fileName, this.cancellation);
          }
          catch (FileNotFoundException notFound)
          {
            // The save below creates the file.
          }
        }
        cacheMap.setTempPath(key, path);
        cacheMap.setDownloaded(key, true);
        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
        cacheMap.save(this, fileName, this.cancellation);
        if (this.cancellation.isCancelled())
          result = "com.Torlarel.AudioCacheUpdater.broadcast.CANCELLED";
        else
          result = "com.Torlarel.AudioCacheUpdater.broadcast.SAVED";
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    sendResult(result, intent);
  }
}
