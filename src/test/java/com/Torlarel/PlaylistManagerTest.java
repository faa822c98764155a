/*
 * Exercises the playlist manager intent services both through the Audio546873 screen and through
 * hand-built intents. A local HTTP server serves a two-entry M3U and counts each fetch, and that
 * count tells a fresh expand apart from a load of the saved JSON file. Local receivers collect the
 * managers' broadcasts into one list. Each manager is run as the system would run it: a new
 * instance per intent, onHandleIntent called directly, and then the main looper idled so the
 * broadcasts arrive. One test holds the server's answer behind a latch so that it can cancel an
 * expand while it runs.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist managers: the expandable screen's load / expand / save cycle against a remote M3U
 * served on 127.0.0.1:18080 (the address in the screen's arrays), and the three managers no screen
 * uses, started with their own intents. The test plays the host: it runs the manager intents the
 * screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras prefix used by every manager in MANAGERS except the one listed with its own prefix.
	 */
	private static final String EXTRA = "com.Torlarel.PlaylistManager.extra.";
	private static final String FILE = "Audio546873_playlist.json";
	// each manager with its action prefix and extras prefix
	private static final String[][] MANAGERS = {
			{ "Audio546873_PlaylistManager", "com.Torlarel.Audio546873.PlaylistManager.", EXTRA },
			{ "Audio547059_PlaylistManager", "com.Torlarel.Audio547059.PlaylistManager.", EXTRA },
			{ "Audioplayer_Primary_PlaylistManager", "com.appvendor.Audioplayer_1585209954_e1f9cdaafe.PlaylistManager.",
					"com.appvendor.PlaylistManager.extra." },
			{ "Audioplayer_1585167604_3757bb977a_PlaylistManager",
					"com.Torlarel.Audioplayer_1585167604_3757bb977a.PlaylistManager.", EXTRA },
			{ "Audioplayer_1585210199_2c3600ee5e_PlaylistManager",
					"com.Torlarel.Audioplayer_1585210199_2c3600ee5e.PlaylistManager.", EXTRA } };
	/**
	 * Two entries, the first with a relative path and the second absolute. After expanding, they
	 * sit at rows 4 and 5, following the tracks from the resource arrays.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:-1,List Tone A\nlistA.wav\n"
			+ "#EXTINF:-1,List Tone B\nhttp://127.0.0.1:18080/listB.wav\n";

	private Application app;
	private HttpServer server;
	/**
	 * Counts every request for the playlist path, across all managers in a test.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Opens on the first request, so a test can wait until the manager is inside its fetch.
	 */
	private final CountDownLatch fetching = new CountDownLatch(1);
	// when set, the playlist is answered only once it is counted down
	private volatile CountDownLatch answer;
	/**
	 * Broadcasts from every registered receiver, in arrival order. listenTo clears the list before
	 * each manager.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Screens opened by a test. closeScreens closes them, either during the test or at tear-down.
	 */
	private final List<ActivityController<Audio546873>> screens = new ArrayList<ActivityController<Audio546873>>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The handler runs on the server's thread, so it can block on answer while the test thread
		// sends the cancel.
		server = Screens.serve("/playlist.m3u", exchange -> {
			fetches.incrementAndGet();
			fetching.countDown();
			try
			{
				if (answer != null)
					answer.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag set and replies anyway, so the manager is not left
				// waiting for an answer.
				Thread.currentThread().interrupt();
			}
			Screens.reply(exchange, 200, M3U);
		});
		Screens.bindServices();
	}

	@After
	public void tearDown()
	{
		// The screens close first, because closing runs the manager intents they started. The
		// receivers are then unregistered so they do not collect broadcasts in later tests.
		closeScreens();
		Screens.release();
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private Audio546873 startScreen()
	{
		ActivityController<Audio546873> screen = Screens.open(Audio546873.class, null);
		screens.add(screen);
		return screen.get();
	}

	/** Leaves the screens (stopping one saves its list) and lets the manager finish. */
	private void closeScreens()
	{
		for (ActivityController<Audio546873> screen : screens)
			screen.pause().stop().destroy();
		screens.clear();
		Screens.runStartedServices(null);
	}

	private static List<String> titles(Audio546873 screen)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Reads titles from the adapter rather than from the views, so rows out of view are
		// counted too.
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.add(((AudioItem) adapter.getItem(i)).title);
		return titles;
	}

	private File file()
	{
		return new File(app.getFilesDir(), FILE);
	}

	@Test
	public void firstStartExpandsAndSavesNextStartLoads() throws Exception
	{
		// With no saved file yet, the screen expands the list: one fetch, and then a save.
		List<String> expanded = titles(startScreen());
		assertEquals(1, fetches.get());
		assertTrue(file().exists());
		assertEquals("List Tone A", expanded.get(4));
		assertEquals("List Tone B", expanded.get(5));
		closeScreens();

		Audio546873 next = startScreen();
		// The second start finds the saved file and loads it, so the count stays at one and the
		// titles match.
		assertEquals(1, fetches.get());
		assertEquals(expanded, titles(next));
	}

	@Test
	public void fileMoreThanADayOldIsExpandedAgain() throws Exception
	{
		startScreen();
		closeScreens();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
		// Sets the saved time 25 hours back, past the one-day age at which the screen expands the
		// list again.
		long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
		json.put("timestamp", dayAndHourAgo);
		Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		startScreen();
		assertEquals(2, fetches.get());
		// The new save writes a fresh timestamp, later than the one the test put in.
		assertTrue(new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8))
				.getLong("timestamp") > dayAndHourAgo);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner()
	{
		Audio546873 screen = startScreen();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// No action view means no spinner. Refresh gets one while the expand waits to run, and
		// loses it once the manager is done.
		assertNull(refresh.getActionView());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		// Running the started manager intents performs the expand, which is the second fetch.
		Screens.runStartedServices(null);
		assertEquals(2, fetches.get());
		assertNull(refresh.getActionView());
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception
	{
		// Seeds an empty playlist, so the test can check that a cancelled expand leaves this very
		// object as current.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.storageKey = "Audio546873/playlist_0";
		seed.ownerClass = Audio546873.class.getName();
		Playlist before = seed.build();
		Audio546873_PlaylistManager.setCurrentPlaylist(before);
		listen("com.Torlarel.Audio546873.PlaylistManager.", "com.Torlarel.PlaylistManager.");
		final Intent expand = expandIntent(Audio546873_PlaylistManager.class, "com.Torlarel.Audio546873.PlaylistManager.",
				EXTRA);
		// Built with the expand intent but handled on its own thread, like an IntentService
		// worker, so the cancel can arrive from this thread in the middle of the fetch.
		final Audio546873_PlaylistManager manager =
				Robolectric.buildIntentService(Audio546873_PlaylistManager.class, expand).create().get();
		// Set before the worker starts, so the server holds its reply until after the cancel.
		answer = new CountDownLatch(1);
		Thread worker = new Thread(() -> manager.onHandleIntent(expand));
		worker.start();
		// Waits until the request has reached the server, so the cancel lands during the expand.
		assertTrue(fetching.await(10, TimeUnit.SECONDS));

		// The cancel comes in through onStartCommand, as the system would deliver it, while
		// onHandleIntent is still busy.
		manager.onStartCommand(new Intent("com.Torlarel.Audio546873.PlaylistManager.action.CANCEL"), 0, 2);
		// Releases the reply so the fetch can end and the worker can see the cancel.
		answer.countDown();
		// Waits up to 10 s for the worker; idling the main looper then delivers its broadcast.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		// The only broadcast is the error: no PLAYLIST_EXPANDED and no save. So the file was never
		// written, and the current playlist is still the seeded object.
		assertEquals(1, broadcasts.size());
		assertEquals("com.Torlarel.Audio546873.PlaylistManager.broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertSame(before, Audio546873_PlaylistManager.getCurrentPlaylist());
		assertFalse(file().exists());
	}

	@Test
	public void otherManagersAnswerTheirOwnIntents() throws Exception
	{
		// the last three of MANAGERS, which no screen uses
		for (String[] manager : Arrays.copyOfRange(MANAGERS, 2, MANAGERS.length))
			check(manager);
		// One fetch per manager from its expand; LOAD and SAVE read and write the file without
		// fetching.
		assertEquals(3, fetches.get());
	}

	@Test
	public void unreadableFileEndsTheLoadAsAnError() throws Exception
	{
		for (String[] manager : MANAGERS)
		{
			Class<? extends android.app.IntentService> type = listenTo(manager);
			// A lone brace is not valid JSON, so every manager fails to parse the file.
			Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
			handle(type, new Intent(manager[1] + "action.LOAD", null, app, type).putExtra(manager[2] + "FILENAME",
					"broken.json"), null);

			// The manager's name is the assertion message, so a failure shows which manager it
			// was.
			assertEquals(manager[0], manager[1] + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
			assertEquals(manager[0], "ERROR_LOADING", broadcasts.get(0).getStringExtra(manager[2] + "STATUS"));
		}
	}

	@Test
	public void expandAfterACancelReportsTheCancelOnce() throws Exception
	{
		for (String[] manager : MANAGERS)
		{
			Class<? extends android.app.IntentService> type = listenTo(manager);
			seed(type);
			// The cancel reaches the new instance before onHandleIntent runs. The expand therefore
			// stops before any fetch, as the zero count after the loop confirms.
			handle(type, expandIntent(type, manager[1], manager[2]),
					new Intent(manager[1] + "action.CANCEL", null, app, type));

			// Exactly one broadcast per manager: the cancel is reported once, and nothing is saved
			// after it.
			assertEquals(manager[0], 1, broadcasts.size());
			assertEquals(manager[0], "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(manager[2] + "STATUS"));
		}
		assertEquals(0, fetches.get());
	}

	// a new instance of the manager, as the system makes, handles the intent after the cancel if any
	private void handle(Class<? extends android.app.IntentService> type, Intent intent, Intent cancel) throws Exception
	{
		// A fresh instance per intent, as when the system starts the service anew.
		android.app.IntentService manager = Robolectric.buildIntentService(type, intent).create().get();
		if (cancel != null)
			manager.onStartCommand(cancel, 0, 1);
		// Called by reflection because onHandleIntent is protected and the type is only known at
		// run time. getDeclaredMethod finds it only if the manager class declares it itself.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
		// Idling delivers the manager's broadcasts to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// records the manager's broadcasts from now on and gives its class
	@SuppressWarnings("unchecked")
	private Class<? extends android.app.IntentService> listenTo(String[] manager) throws Exception
	{
		// Clears earlier managers' broadcasts, so index 0 is this manager's first broadcast.
		broadcasts.clear();
		listen(manager[1], manager[2]);
		// The class name is the package plus the first column of MANAGERS.
		return (Class<? extends android.app.IntentService>) Class.forName("com.Torlarel." + manager[0]);
	}

	// gives the manager a current playlist of no tracks, as a screen does before it expands
	private void seed(Class<?> type) throws Exception
	{
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.storageKey = type.getSimpleName();
		seed.ownerClass = type.getName();
		// Audio547059_PlaylistManager names its static setter setPlaylist; the other managers use
		// setCurrentPlaylist. The null target works because the setter is static.
		String setter = (type == Audio547059_PlaylistManager.class) ? "setPlaylist" : "setCurrentPlaylist";
		type.getDeclaredMethod(setter, Playlist.class).invoke(null, seed.build());
	}

	// EXPAND (then saving), LOAD and SAVE, each by a new instance of the manager as the system would
	private void check(String[] manager) throws Exception
	{
		Class<? extends android.app.IntentService> type = listenTo(manager);
		String prefix = manager[1];
		String extra = manager[2];
		String name = type.getSimpleName() + ".json";
		seed(type);

		// All three intents use one file named after the manager class, so the managers never read
		// each other's saves.
		Intent expand = expandIntent(type, prefix, extra).putExtra(extra + "FILENAME", name);
		Intent load = new Intent(prefix + "action.LOAD", null, app, type).putExtra(extra + "FILENAME", name);
		Intent save = new Intent(prefix + "action.SAVE", null, app, type).putExtra(extra + "FILENAME", name);
		for (Intent intent : new Intent[] { expand, load, save })
			handle(type, intent, null);

		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring(prefix.length()));
		// The expand, with SAVE_AFTER_EXPANDING set, gives expanded then saved; the load gives
		// loaded; the save gives saved once more.
		assertEquals(type.getSimpleName(), "[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED, "
				+ "broadcast.PLAYLIST_LOADED, broadcast.PLAYLIST_SAVED]", actions.toString());
		// Index 2 is the load's broadcast, which names the class the seed set as owner.
		assertEquals(type.getName(), broadcasts.get(2).getStringExtra(extra + "PLAYLIST_ID"));
		// After the load, the static getter returns the list read from the file, where row 5 is
		// the second M3U entry.
		Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		assertEquals("List Tone B", loaded.getItem(5).title);
	}

	private Intent expandIntent(Class<?> type, String prefix, String extra)
	{
		// Every manager expands the Audio546873 arrays, which include the served M3U.
		return new Intent(prefix + "action.EXPAND", null, app, type)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio546873_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio546873_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio546873_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio546873_track_types)
				.putExtra(extra + "FILENAME", FILE)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	private void listen(String prefix, String extra)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + action);
		// Lets broadcasts that carry the default category still match, since all of an intent's
		// categories must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		};
		// Kept so the tear-down can unregister every receiver; each call to listen adds one.
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}
}
