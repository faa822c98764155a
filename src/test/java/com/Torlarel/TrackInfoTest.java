/*
 * Each test opens both screens in turn, chooses track info for a row and reads the resulting
 * dialog. Tags come from Robolectric's metadata shadow, registered per data source before the
 * screens open. Stream statistics come from a local HTTP server whose status and body sit in
 * fields that the handler reads on each request, so tests can change them between requests. text
 * checks that a field is shown, so hidden fields are asserted separately.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The row menu's track info (group 6) in both screens: file tags, stream statistics, the fallback
 * dialog and a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio546873.class,
			Audio547059.class);

	/**
	 * Set only by tests that serve the status page; tearDown stops it when present.
	 */
	private HttpServer server;
	/**
	 * Read on the server's handler thread and written on the test thread, hence volatile.
	 */
	private volatile int pageStatus;
	private volatile String pageBody;
	/**
	 * Counts requests for the status page, so a test can tell whether opening a dialog fetched it.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		// the info tasks run at once on the calling thread; their results are posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// an asset's descriptor differs per openFd: key its tags by the asset's offset in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Screens.bindServices();
		Screens.saveAudio546873Playlist();
	}

	@After
	public void tearDown()
	{
		// Drops the descriptor transform set in setUp.
		DataSource.reset();
		Screens.release();
		if (server != null)
		{
			server.stop(0);
		}
	}

	@Test
	public void assetAndLocalFileShowTheirTags() throws Exception
	{
		tagAsset("audio/track1.wav");
		File file = File.createTempFile("local", ".wav");
		// The temp file is empty; its tags are keyed by its path, the same path row 2 is pointed
		// at below.
		addTags(DataSource.toDataSource(file.getPath()), "Home Band", "Garage", "2021");

		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = Screens.open(screen, null).get();
			AudioItem asset = item(activity, 0);
			Dialog dialog = showInfo(activity, 0);
			assertEquals(asset.title, text(dialog, R.id.title_text));
			assertEquals("Tone Maker", text(dialog, R.id.artist_text));
			assertEquals("Test Tones", text(dialog, R.id.album_text));
			assertEquals("2019", text(dialog, R.id.year_text));
			dialog.dismiss();

			AudioItem local = item(activity, 2);
			// The dialog reads the item the adapter holds, so switching it to a FILE source with
			// the temp path changes what the info task opens.
			local.source = AudioItem.Source.FILE;
			local.uri = file.getPath();
			dialog = showInfo(activity, 2);
			assertEquals(local.title, text(dialog, R.id.title_text));
			assertEquals("Home Band", text(dialog, R.id.artist_text));
			assertEquals("Garage", text(dialog, R.id.album_text));
			assertEquals("2021", text(dialog, R.id.year_text));
			assertEquals(local.description, text(dialog, R.id.description_text));
		}
	}

	@Test
	public void liveStreamShowsTheServersStatistics() throws Exception
	{
		// The test expects 12 listeners, 30 peak, 100 maximum, 25 unique and a bitrate of 128.
		// Everything after the sixth field, comma included, becomes the song line under the title.
		serve(200, "<html><body>12,1,30,100,25,128,Artist - Song, live</body></html>");
		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = Screens.open(screen, null).get();
			AudioItem live = item(activity, 3);
			Dialog dialog = showInfo(activity, 3);
			assertEquals(live.title + "\n\nArtist - Song, live", text(dialog, R.id.title_text));
			assertEquals("Status: online\nListeners: 12 (25 unique)\nPeak listeners: 30\n"
					+ "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
			// For a stream the artist row stays hidden.
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		}
	}

	@Test
	public void failingPageShowsNoStatisticsAndIsNotFetchedAgain() throws Exception
	{
		serve(500, "");
		// The null round keeps the 500 reply with its empty body; the second round serves a 200
		// page without numbers. In both rounds, only the first dialog of a newly opened screen
		// fetches the page, and the second reuses that result, so statistics stay hidden.
		for (String page : new String[]{null, "<html><body>no statistics here</body></html>"})
		{
			if (page != null)
			{
				pageStatus = 200;
				pageBody = page;
			}
			for (Class<? extends Activity> screen : SCREENS)
			{
				Activity activity = Screens.open(screen, null).get();
				AudioItem live = item(activity, 3);
				for (int i = 0; i < 2; i++)
				{
					int before = pageRequests.get();
					Dialog dialog = showInfo(activity, 3);
					assertEquals(live.title, text(dialog, R.id.title_text));
					assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
					assertEquals(i == 0 ? before + 1 : before, pageRequests.get());
					dialog.dismiss();
				}
			}
		}
	}

	@Test
	public void assetThatCannotBeOpenedShowsTheItemOnly() throws Exception
	{
		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = Screens.open(screen, null).get();
			AudioItem asset = item(activity, 0);
			// Pointing the asset at a name that does not exist makes opening it fail; the dialog
			// then shows only the title and description and hides the artist row.
			asset.uri = "missing.wav";
			Dialog dialog = showInfo(activity, 0);
			assertEquals(asset.title, text(dialog, R.id.title_text));
			assertEquals(asset.description, text(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		}
	}

	@Test
	public void dialogSurvivesRotation() throws Exception
	{
		tagAsset("audio/track2.wav");
		for (Class<? extends Activity> screen : SCREENS)
		{
			ActivityController<? extends Activity> controller = Screens.open(screen, null);
			String title = item(controller.get(), 1).title;
			showInfo(controller.get(), 1);

			// recreate rebuilds the activity, and the rebuilt screen's started services run again
			// so it gets its list. The latest dialog must still be showing, with the same title
			// and tags.
			controller.recreate();
			Screens.runStartedServices(null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals("Tone Maker", text(dialog, R.id.artist_text));
			assertEquals("2019", text(dialog, R.id.year_text));
		}
	}

	// Chooses "Track info" in the row's context menu, runs the task and returns the dialog shown.
	private static Dialog showInfo(Activity activity, int row)
	{
		RoboMenuItem menuItem = new RoboMenuItem(row);
		menuItem.setGroupId(6);
		activity.onContextItemSelected(menuItem);
		// Delivers the task's posted result, so the dialog is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	// The screen's playlist item, as its list shows it.
	private static AudioItem item(Activity activity, int index)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Returns the adapter's own item, so changes a test makes to it are seen by the screen.
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
	}

	private static void tagAsset(String path) throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
		// The offset and length select the asset within the apk. With setUp's transform the key
		// becomes "asset@" plus the offset, which matches the descriptor the screen opens later.
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				"Tone Maker", "Test Tones", "2019");
	}

	private static void addTags(DataSource source, String artist, String album, String year)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// Fails on a hidden field, so each read also asserts that the field is shown.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	// Serves the status page of the resources' live stream.
	private void serve(int status, String body) throws Exception
	{
		pageStatus = status;
		pageBody = body;
		// Served at /7.html on port 18080 through Screens.serve; every request is counted and
		// answered with the current pageStatus and pageBody.
		server = Screens.serve("/7.html", exchange ->
		{
			pageRequests.incrementAndGet();
			Screens.reply(exchange, pageStatus, pageBody);
		});
	}
}
