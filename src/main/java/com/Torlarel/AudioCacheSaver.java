package com.Torlarel;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService registered under a file name to that file, on
 * the worker thread. Each request gets one SAVED, CANCELLED or ERROR broadcast carrying the
 * request's extras and FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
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
    sendResult(result, intent);
  }
}
