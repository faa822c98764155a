/*
 * Checks AudioCacheMap's persistence, cancel and capacity rules, and UriDownloader's progress,
 * Accept header and cancel rules. Each test first points the map's static context at the
 * application. newMap gives every map a status callback appending "key=state" to the shared
 * changes list, so a count of entries tells how many changes were reported. The UriDownloader
 * tests start a local server on a free port serving a body of zero bytes, and a Recorder listener
 * that reports every 100000 bytes and can cancel at a set byte count.
 */
package com.Torlarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of AudioCacheMap (its file, cancel token, capacity) and UriDownloader (progress, cancel). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> changes = new ArrayList<>();

  @Before
  public void setUp()
  {
    // Static, so it has to be set before any map is created or used.
    AudioCacheMap.appContext = app;
  }

  private AudioCacheMap newMap(int capacity, AudioCacheMap.MapListener listener)
  {
    AudioCacheMap map = new AudioCacheMap(capacity, listener);
    map.statusCallback = (key, state) -> changes.add(key + "=" + state);
    return map;
  }

  @Test
  public void mapSavesAndLoadsItsEntriesAndTellsEachChange() throws Exception
  {
    AudioCacheMap map = newMap(10, null);
    map.setTempPath("http://h/a.mp3", map.createTempPath("http://h/a.mp3"));
    map.setDownloaded("http://h/a.mp3", true);
    map.setProgressState("http://h/b.mp3", 42, CacheItem.CacheState.PAUSED);
    // One report for each of the three calls above.
    assertEquals(3, changes.size());
    map.save(app, "test.dat", new SimpleCancelToken());

    AudioCacheMap loaded = newMap(10, null);
    loaded.load(app, "test.dat", new SimpleCancelToken());
    assertTrue(loaded.hasFile("http://h/a.mp3"));
    // the file name is kept relative to the cache directory and resolved on reading
    assertEquals(new File(map.getDirectory(), loaded.getItem("http://h/a.mp3").filePath).getPath(),
      loaded.getFilePath("http://h/a.mp3"));
    assertEquals(42, loaded.getItem("http://h/b.mp3").progress);
    assertEquals(CacheItem.CacheState.PAUSED, loaded.getState("http://h/b.mp3"));
    // A key never stored is neither active nor has a state.
    assertFalse(loaded.isActive("http://h/c.mp3"));
    assertNull(loaded.getState("http://h/c.mp3"));
    // The loaded map shares the changes list, so still 3 means loading reported no change.
    assertEquals(3, changes.size());
  }

  @Test
  public void mapLoadOfAMissingFileThrowsFileNotFound() throws Exception
  {
    try
    {
      newMap(10, null).load(app, "missing.dat", new SimpleCancelToken());
      fail();
    }
    catch (FileNotFoundException expected)
    {
    }
  }

  @Test
  public void cancelledSaveKeepsTheOldFileAndCancelledLoadReadsNothing() throws Exception
  {
    AudioCacheMap map = newMap(10, null);
    map.setState("http://h/a.mp3", CacheItem.CacheState.QUEUED);
    map.save(app, "test.dat", new SimpleCancelToken());
    // Bytes of the first save, compared after the cancelled one.
    byte[] saved = Files.readAllBytes(app.getFileStreamPath("test.dat").toPath());
    map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
    CancelToken cancelled = new SimpleCancelToken();
    // The token is cancelled before either operation starts.
    cancelled.cancel();
    map.save(app, "test.dat", cancelled);
    assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath("test.dat").toPath()));

    AudioCacheMap loaded = newMap(10, null);
    // The same cancelled token makes the load read nothing, so the entry saved earlier is absent.
    loaded.load(app, "test.dat", cancelled);
    assertFalse(loaded.isActive("http://h/a.mp3"));
  }

  @Test
  public void fullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception
  {
    List<String> deleted = new ArrayList<>();
    // Capacity 2; the listener records each removed key with its success flag.
    AudioCacheMap map = newMap(2, (key, path, success) -> deleted.add(key + " " + success));
    String path = map.createTempPath("http://h/a.mp3");
    // The cache directory is created so the file can exist before the entry is evicted.
    new File(map.getDirectory()).mkdirs();
    new File(path).createNewFile();
    map.setTempPath("http://h/a.mp3", path);
    map.setDownloaded("http://h/a.mp3", true);
    map.setState("http://h/b.mp3", CacheItem.CacheState.NONE);
    // A third key exceeds capacity 2, so a, the least recently used, is dropped and its file
    // deleted, while b stays.
    map.setState("http://h/c.mp3", CacheItem.CacheState.NONE);
    assertFalse(map.isActive("http://h/a.mp3"));
    assertTrue(map.isActive("http://h/b.mp3"));
    assertFalse(new File(path).exists());
    assertEquals("[http://h/a.mp3 true]", deleted.toString());
  }

  // UriDownloader

  private HttpServer server;
  /**
   * Captured on the server's thread and read by the test only after download has returned.
   */
  private String acceptHeader;

  @After
  public void tearDown()
  {
    if (server != null)
      server.stop(0);
  }

  private String serve(int length) throws Exception
  {
    // Port 0 takes any free port; serve returns the URI with the port chosen.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", exchange -> {
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(new byte[length]);
      }
      catch (java.io.IOException closedByClient)
      {
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
  }

  private static final class Recorder implements UriDownloader.Listener
  {
    final List<Long> reports = new ArrayList<>();
    long contentLength;
    long cancelAt = Long.MAX_VALUE;

    public int getReadIncrement()
    {
      // A report every 100000 bytes.
      return 100000;
    }

    public void setContentLength(long contentLength)
    {
      this.contentLength = contentLength;
    }

    public boolean onProgress(long readBytes)
    {
      // Recorded in units of 100000, so report values do not depend on read sizes.
      reports.add(readBytes / 100000);
      // true cancels the download once cancelAt bytes have been read.
      return readBytes >= cancelAt;
    }
  }

  @Test
  public void downloaderReportsProgressEveryIncrementAndSendsTheAcceptHeader() throws Exception
  {
    // Reads of at most 8192 bytes cross each 100000 mark with small overshoot: reports fall near
    // 100000, 200000 and 300000, and a fourth would need about 400000 bytes, more than the 350000
    // served.
    String uri = serve(350000);
    File file = new File(app.getFilesDir(), "a.mp3");
    Recorder recorder = new Recorder();
    UriDownloader.download(uri, file, "audio/*", null, recorder);
    assertEquals(350000, recorder.contentLength);
    assertEquals("[1, 2, 3]", recorder.reports.toString());
    assertEquals(350000, file.length());
    assertEquals("audio/*", acceptHeader);
  }

  @Test
  public void cancelledDownloadReturnsAndLeavesNoFile() throws Exception
  {
    String uri = serve(350000);
    File file = new File(app.getFilesDir(), "a.mp3");
    Recorder recorder = new Recorder();
    // The second report, at 200000 bytes or a little more, returns true, so download returns
    // before the file is complete and deletes it.
    recorder.cancelAt = 200000;
    UriDownloader.download(uri, file, null, null, recorder);
    assertEquals("[1, 2]", recorder.reports.toString());
    assertFalse(file.exists());
  }
}
