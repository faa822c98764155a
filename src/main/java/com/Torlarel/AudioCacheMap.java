package com.Torlarel;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri. Every method is synchronized, because the
 * service uses a map on the main thread while the screens' sync tasks and the loader, saver and
 * updater use it on worker threads. Each change that must be saved is told to statusCallback.
 * When a new entry would exceed the capacity, the least recently used entry is dropped and its
 * file deleted, which mapListener is told.
 */
public class AudioCacheMap
{
  public interface MapListener
  {
    void onDeleteResult(String key, String path, boolean success);
  }

  /** Shared placeholder; never written to. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * The constructor has no Context, so the downloaded files go to the directory "audio_cache" in
   * the files dir of this application context, which AudioCacheService.onCreate sets. Entries
   * store file names relative to it.
   */
  static volatile Context appContext;

  public volatile MapListener mapListener;
  public volatile AudioCacheController.StatusCallback statusCallback;

  private final int capacity;
  // Access order, so the first entry is the least recently used.
  private final LinkedHashMap<String, CacheItem> items =
    new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

  public AudioCacheMap(int capacity, MapListener listener)
  {
    this.capacity = capacity;
    this.mapListener = listener;
  }

  /** Reads the entries of a file in the app's files dir; FileNotFoundException when it is missing. */
  public synchronized void load(Context context, String fileName, CancelToken token)
    throws IOException
  {
    DataInputStream in =
      new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
    try
    {
      int count = in.readInt();
      for (int i = 0; (i < count) && !token.isCancelled(); i++)
      {
        String key = in.readUTF();
        CacheItem item = new CacheItem();
        item.filePath = readString(in);
        item.tempPath = readString(in);
        item.pinned = in.readBoolean();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
        items.put(key, item);
      }
    }
    finally
    {
      in.close();
    }
  }

  /** Writes the entries to a file in the app's files dir; a cancelled save leaves the file as it was. */
  public void save(Context context, String fileName, CancelToken token) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    synchronized (this)
    {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
        if (token.isCancelled())
          return;
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF((item.filePath == null) ? "" : item.filePath);
        out.writeUTF((item.tempPath == null) ? "" : item.tempPath);
        out.writeBoolean(item.pinned);
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
      }
    }
    FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    try
    {
      bytes.writeTo(file);
    }
    finally
    {
      file.close();
    }
  }

  private static String readString(DataInputStream in) throws IOException
  {
    String value = in.readUTF();
    return value.isEmpty() ? null : value;
  }

  /** Copies the other map's entries into this one; they replace entries with the same key. */
  public void mergeFrom(AudioCacheMap other)
  {
    Map<String, CacheItem> merged = new LinkedHashMap<String, CacheItem>();
    synchronized (other)
    {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        merged.put(entry.getKey(), entry.getValue().copy());
    }
    synchronized (this)
    {
      for (Map.Entry<String, CacheItem> entry : merged.entrySet())
      {
        items.put(entry.getKey(), entry.getValue());
        changed(entry.getKey(), entry.getValue().state);
      }
    }
  }

  /** True when the map has an entry for key. */
  public synchronized boolean isActive(String key)
  {
    return items.containsKey(key);
  }

  /** True when the entry records a downloaded file (the caller checks the disk). */
  public synchronized boolean hasFile(String key)
  {
    CacheItem item = items.get(key);
    return (item != null) && item.pinned && (item.filePath != null);
  }

  /**
   * The downloaded file of key, or the file a download of key writes to while it is not
   * downloaded yet; null for an unknown key.
   */
  public synchronized String getFilePath(String key)
  {
    CacheItem item = items.get(key);
    if (item == null)
      return null;
    if (item.pinned || (item.tempPath == null))
      return resolve(item.filePath);
    return item.tempPath;
  }

  public synchronized String getTempPath(String key)
  {
    CacheItem item = items.get(key);
    return (item == null) ? null : item.tempPath;
  }

  /** The path a download of key writes to: a name made from the uri, in getDirectory(). */
  public String createTempPath(String key)
  {
    String name = key.substring(key.lastIndexOf('/') + 1);
    int query = name.indexOf('?');
    if (query >= 0)
      name = name.substring(0, query);
    name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getDirectory(), name).getPath();
  }

  public synchronized void setTempPath(String key, String path)
  {
    CacheItem item = itemFor(key);
    item.tempPath = path;
    changed(key, item.state);
  }

  public String getDirectory()
  {
    return new File(appContext.getFilesDir(), "audio_cache").getPath();
  }

  /** A copy of the entry of key, or an empty item for an unknown key. */
  public synchronized CacheItem getItem(String key)
  {
    CacheItem item = items.get(key);
    return (item == null) ? CacheItem.empty() : item.copy();
  }

  /** null for an unknown key. */
  public synchronized CacheItem.CacheState getState(String key)
  {
    CacheItem item = items.get(key);
    return (item == null) ? null : item.state;
  }

  public synchronized void setState(String key, CacheItem.CacheState state)
  {
    itemFor(key).state = state;
    changed(key, state);
  }

  /** Marks the file of key kept or not; a finished download's temp path becomes its file. */
  public synchronized void setDownloaded(String key, boolean downloaded)
  {
    CacheItem item = itemFor(key);
    item.pinned = downloaded;
    if (downloaded && (item.tempPath != null))
    {
      item.filePath = new File(item.tempPath).getName();
      item.tempPath = null;
    }
    changed(key, item.state);
  }

  public synchronized void setProgress(String key, int progress)
  {
    CacheItem item = itemFor(key);
    item.progress = progress;
    changed(key, item.state);
  }

  public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state)
  {
    CacheItem item = itemFor(key);
    item.progress = progress;
    item.state = state;
    changed(key, state);
  }

  // Callers hold the lock.
  private CacheItem itemFor(String key)
  {
    CacheItem item = items.get(key);
    if (item == null)
    {
      if (!items.isEmpty() && (items.size() >= capacity))
        evict(items.keySet().iterator().next());
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void evict(String key)
  {
    CacheItem item = items.remove(key);
    changed(key, CacheItem.CacheState.NONE);
    if (item.pinned && (item.filePath != null))
    {
      String path = resolve(item.filePath);
      boolean success = new File(path).delete();
      MapListener listener = mapListener;
      if (listener != null)
        listener.onDeleteResult(key, path, success);
    }
  }

  private String resolve(String fileName)
  {
    return (fileName == null) ? null : new File(getDirectory(), fileName).getPath();
  }

  private void changed(String key, CacheItem.CacheState state)
  {
    AudioCacheController.StatusCallback callback = statusCallback;
    if (callback != null)
      callback.onStateChanged(key, state);
  }
}
