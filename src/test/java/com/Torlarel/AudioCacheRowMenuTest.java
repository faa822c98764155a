/*
 * Drives the download jobs through the row menu of Audio547059 against a local HTTP server for
 * track4.wav. The server's reply is tuned per test: contentType selects the Content-Type or a 404,
 * and gate holds back the second half of the body. setUp starts the server, names the cache file,
 * then creates and binds the cache and audio services and sets up the screen; start and stop are
 * reused to restart everything within a test. runStarted runs queued loader, saver and downloader
 * intents synchronously on the test thread and returns every other started intent. Tests act
 * through openMenu and choose, then check the cache item's state, the file on disk, the row's icon
 * and progress bar, the download notification and the error broadcasts.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The download jobs as a user does them: the row menu of the downloadable track of Audio547059,
 * with the track served on 127.0.0.1:18080 (the URL of the app's resources).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRowMenuTest
{
  /**
   * The same address the app's resources point at, so the row's track is fetched from the server
   * set up here.
   */
  private static final String URI = "http://127.0.0.1:18080/track4.wav";
  /**
   * Adapter position of the downloadable track in the screen's list.
   */
  private static final int ROW = 2;
  /**
   * 5 MiB, i.e. 5242880 bytes; the first 2621440 are flushed before the gate, so a held download
   * has already made progress.
   */
  private static final int LENGTH = 5 * 1024 * 1024;

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /** Content type served for the track; null serves 404. */
  private volatile String contentType = "audio/wav";
  /** Holds the second half of the track back until opened. */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * Error messages from the cache service's file-error broadcasts, in arrival order.
   */
  private final List<String> errors = new ArrayList<>();
  private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      errors.add(intent.getStringExtra(AudioCacheService.FILENAME_STATE_EXTRA));
    }
  };
  private ServiceController<AudioCacheService> cache;
  private ServiceController<AudioService> player;
  private ActivityController<Audio547059> screen;
  private FileDownloader downloader;

  @Before
  public void setUp() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
    server.createContext("/track4.wav", exchange -> {
      if (contentType == null)
      {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", contentType);
      // The full length is announced before any byte is written, so the client knows the total
      // while the body is still held back.
      exchange.sendResponseHeaders(200, LENGTH);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(new byte[LENGTH / 2]);
        out.flush();
        // With the default count of 0 this returns at once; a closed gate holds the reply for up
        // to 10 s. A client that disconnects makes the next write throw, which the catch below
        // absorbs.
        gate.await(10, TimeUnit.SECONDS);
        out.write(new byte[LENGTH - LENGTH / 2]);
      }
      catch (IOException | InterruptedException closedByClient)
      {
      }
    });
    // The default executor runs every exchange on a single thread, so a reply held at the gate
    // would block all later requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // Runs before start, and again before the restart in the first test, with the file name the
    // tests later look for on disk.
    AudioCacheService.registerMap("audio_cache.dat", null);
    start();
    IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_FILE_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
  }

  @After
  public void tearDown()
  {
    stop();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
    server.stop(0);
  }

  private void start()
  {
    cache = Robolectric.buildService(AudioCacheService.class).create();
    // The binders are registered before the activity is set up, so the screen's binds reach these
    // two instances.
    bind(new Intent(app, AudioCacheService.class), cache.get());
    player = Robolectric.buildService(AudioService.class).create();
    bind(new Intent("com.Torlarel.audio.action.START", null, app, AudioService.class), player.get());
    screen = Robolectric.buildActivity(Audio547059.class).setup();
    // Drains the cache work the screen and services queued on start, so the rows reflect the
    // loaded map.
    runStarted();
  }

  /**
   * Destroys the screen first, then both services.
   */
  private void stop()
  {
    screen.pause().stop().destroy();
    cache.destroy();
    player.destroy();
    // the destroyed service's last save
    runStarted();
  }

  private void bind(Intent intent, Service service)
  {
    // The component name is derived from the service's class, so a bindService of an equal intent
    // gets that service's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
      new ComponentName(app, service.getClass()), service.onBind(intent));
  }

  private static void idle()
  {
    // Runs everything due on the paused main looper without moving its clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the started cache workers until none is left; returns the other started intents. */
  private List<Intent> runStarted()
  {
    List<Intent> others = new ArrayList<>();
    idle();
    // Idles after each handled intent so posted results land and any intent that handling started
    // is picked up; the loop ends only when the queue is empty.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
    {
      String name = intent.getComponent().getClassName();
      // Each intent gets a freshly created IntentService whose onHandleIntent runs synchronously
      // on the test thread.
      if (name.equals(AudioCacheLoader.class.getName()))
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
      else if (name.equals(AudioCacheSaver.class.getName()))
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
      else if (name.equals(FileDownloader.class.getName()))
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(intent);
      else
        others.add(intent);
    }
    // Includes intents for the player, such as the PLAY request the download-and-play test looks
    // for.
    return others;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 10 ms for up to 10 s, idling the main looper each time so callbacks posted from
    // the download thread get delivered.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      idle();
      Thread.sleep(10);
    }
  }

  private View row()
  {
    RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
    // A new layout binds again the rows the adapter was told changed.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    // The 480x2000 layout places ROW on screen; a row not laid out has no view holder and the call
    // below would fail on null.
    list.layout(0, 0, 480, 2000);
    return list.findViewHolderForAdapterPosition(ROW).itemView;
  }

  /** Checks the state icon (0: none) and the progress bar visibility the row shows. */
  private void assertRow(int icon, int progressVisibility)
  {
    View row = row();
    Drawable shown = ((ImageView) row.findViewById(R.id.row_state)).getDrawable();
    // getCreatedFromResId gives the resource the drawable was loaded from; an empty image counts
    // as 0.
    assertEquals(icon, (shown == null) ? 0 : shadowOf(shown).getCreatedFromResId());
    assertEquals(progressVisibility, row.findViewById(R.id.row_progress).getVisibility());
  }

  /** Runs the download the row menu started on a thread of its own. */
  private Thread startDownload()
  {
    // Assumes the download request is the next queued start, as it is right after choosing a
    // download item.
    Intent request = shadowOf(app).getNextStartedService();
    // Kept in a field so a cancel can be handed to the same instance whose onHandleIntent is
    // running.
    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    // On its own thread because a closed gate blocks the download, while the test thread must keep
    // idling the main looper.
    Thread download = new Thread(() -> downloader.onHandleIntent(request));
    download.start();
    return download;
  }

  /** The progress the download notification shows. */
  private int notifiedProgress()
  {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
    // A missing notification reads as 0, so awaiting a value above 0 also waits for it to appear.
    return (notification == null) ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
  }

  private ListView openMenu()
  {
    // performLongClick returns true only when a listener handled the click, so this also checks
    // that the row has a menu.
    assertTrue(row().performLongClick());
    idle();
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  private List<String> offered()
  {
    ListView items = openMenu();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      titles.add(items.getAdapter().getItem(i).toString());
    // Dismissed so it does not stay open under the next menu.
    ShadowDialog.getLatestDialog().dismiss();
    return titles;
  }

  private void choose(String title)
  {
    ListView items = openMenu();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      if (title.equals(items.getAdapter().getItem(i).toString()))
      {
        shadowOf(items).performItemClick(i);
        idle();
        return;
      }
    // Reached only when no item's text equals title.
    fail(title + " is not offered");
  }

  private CacheItem.CacheState state()
  {
    // getItem returns null for a URI with no entry, which would fail here.
    return cache.get().getItem(URI).state;
  }

  @Test
  public void downloadShowsProgressThenTheCachedRowAndIsLoadedAgainOnTheNextStart() throws Exception
  {
    // A closed gate holds the download after its first half.
    gate = new CountDownLatch(1);
    choose("Download");
    Thread download = startDownload();
    // Progress above 0 shows the first half arrived while the rest is still held.
    await(() -> notifiedProgress() > 0);
    assertRow(android.R.drawable.stat_sys_download, View.VISIBLE);
    // Opens the gate so the second half is sent and the download can finish.
    gate.countDown();
    download.join(10000);
    // Runs the cache work queued once the download ended, such as saving the map.
    runStarted();
    assertEquals(CacheItem.CacheState.DOWNLOADED, state());
    assertEquals(LENGTH, new File(cache.get().getFilePath(URI)).length());
    assertRow(android.R.drawable.stat_sys_download_done, View.GONE);
    assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

    // The restart builds new service instances, so the DOWNLOADED state seen next comes from the
    // saved cache file.
    stop();
    AudioCacheService.registerMap("audio_cache.dat", null);
    start();
    assertTrue(cache.get().hasFile(URI));
    assertRow(android.R.drawable.stat_sys_download_done, View.GONE);
    assertTrue(offered().contains("Delete downloaded copy"));

    // asked again, the cached file starts no download and puts up no download notification
    assertTrue(cache.get().download(URI));
    // True came back above, yet the cache service put up no foreground notification.
    assertNull(shadowOf(cache.get()).getLastForegroundNotification());
  }

  @Test
  public void downloadAndPlayStartsPlaybackWhenTheDownloadEnds()
  {
    // the player holds the other screen's list: it has the manager load this one, expanded first
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    // A one-asset playlist owned by Audio546873 makes the player hold another screen's list when
    // PLAY arrives.
    Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other", "other");
    other.ownerClass = Audio546873.class.getName();
    player.get().setPlaylist(other.addTracks(new String[] { "track1.wav" }, null, null, new String[] { "asset" }).build());
    choose("Download and play");
    Intent play = null;
    // The gate is open, so runStarted runs the whole download synchronously and returns the
    // player's intents.
    for (Intent intent : runStarted())
      if ("com.Torlarel.audio.action.PLAY".equals(intent.getAction()))
        play = intent;
    assertEquals(CacheItem.CacheState.DOWNLOADED, state());
    assertEquals(ROW, play.getIntExtra("com.Torlarel.extra.TRACK_INDEX", -1));

    // The PLAY intent is delivered to the player directly, as no start command reaches it
    // otherwise.
    player.get().onStartCommand(play, 0, 0);
    // Every remaining started intent is given to the playlist manager until none are left.
    for (List<Intent> started = runStarted(); !started.isEmpty(); started = runStarted())
      for (Intent intent : started)
        Robolectric.buildIntentService(Audio547059_PlaylistManager.class).create().get().onHandleIntent(intent);
    assertTrue(player.get().isPlaying());
    assertEquals("Downloadable Favourite", player.get().getTitle());
    // isStreaming false shows the track plays from the cached file rather than from the URI.
    assertFalse("played from the cached file", player.get().isStreaming());
  }

  @Test
  public void cancellingStopsTheDownloadAndLeavesNoFile() throws Exception
  {
    gate = new CountDownLatch(1);
    choose("Download");
    Thread download = startDownload();
    // DOWNLOADING only after the transfer has begun, so the cancel below hits a running download.
    await(() -> state() == CacheItem.CacheState.DOWNLOADING);
    choose("Cancel download");
    // The menu's cancel request goes to the running instance's onStartCommand on the test thread
    // while its onHandleIntent is still held at the gate.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // Released only after the cancel, so the download has the rest of the body to read and end on.
    gate.countDown();
    download.join(10000);
    runStarted();
    assertEquals(CacheItem.CacheState.CANCELLED, state());
    assertFalse(new File(cache.get().getFilePath(URI)).exists());
    assertTrue(offered().contains("Download"));

    // a cancel of whatever runs, with nothing running; the same downloader then takes the next download
    downloader.onStartCommand(new Intent(FileDownloader.CANCEL, null, app, FileDownloader.class), 0, 3);
    choose("Download");
    // The gate was counted down and stays open, so this download runs to its end on the test
    // thread.
    downloader.onHandleIntent(shadowOf(app).getNextStartedService());
    runStarted();
    assertEquals(CacheItem.CacheState.DOWNLOADED, state());
  }

  @Test
  public void loaderTakesACancelAsNoLoad()
  {
    // Collects every error broadcast from the loader.
    List<Intent> sent = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        sent.add(intent);
      }
    };
    IntentFilter filter = new IntentFilter("com.Torlarel.AudioCacheLoader.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
    Intent cancel = new Intent("com.Torlarel.AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class);
    // The cancel goes through onStartCommand before onHandleIntent sees the same intent.
    loader.onStartCommand(cancel, 0, 1);
    loader.onHandleIntent(cancel);
    idle();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // No error broadcast may follow: the loader takes the cancel as no load.
    assertTrue(sent.isEmpty());
  }

  @Test
  public void entriesMadeBeforeTheFirstCacheFileAreKept()
  {
    // A service that is neither bound nor backed by a cache file yet.
    ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
    // This entry is set before setCacheFile names a file to load from.
    fresh.get().setState(URI, CacheItem.CacheState.ERROR);
    fresh.get().setCacheFile("other_cache.dat");
    // Runs the load the new file name queued; the state set earlier must survive it.
    runStarted();
    assertEquals(CacheItem.CacheState.ERROR, fresh.get().getItem(URI).state);
    fresh.destroy();
  }

  @Test
  public void deletingRemovesTheCachedCopy() throws Exception
  {
    // The gate is open, so the runStarted below completes the download.
    choose("Download");
    runStarted();
    File file = new File(cache.get().getFilePath(URI));
    assertTrue(file.exists());
    choose("Delete downloaded copy");
    // Polled, since both the file's removal and the READY state have to be in place before the
    // menu offers Download again.
    await(() -> !file.exists() && (state() == CacheItem.CacheState.READY));
    assertFalse(cache.get().hasFile(URI));
    assertTrue(offered().contains("Download"));
  }

  @Test
  public void refusedTypeAndMissingFileEndInTheErrorPath()
  {
    // A text/html reply is refused as a type, while the null set later makes the server reply 404.
    contentType = "text/html";
    choose("Download");
    runStarted();
    assertEquals(CacheItem.CacheState.ERROR, state());
    contentType = null;
    choose("Download");
    runStarted();
    assertEquals(CacheItem.CacheState.ERROR, state());
    // One error broadcast per failure, carrying the refused type and the status code in that
    // order.
    assertEquals(2, errors.size());
    assertTrue(errors.get(0), errors.get(0).contains("text/html"));
    assertTrue(errors.get(1), errors.get(1).contains("404"));
  }
}
