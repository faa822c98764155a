package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through each screen: the screen binds a real AudioService (and AudioCacheService), the
 * test plays the host by handing the services the intents the screen starts. Every track lasts 5 s
 * under ShadowMediaPlayer; the live stream can't be played.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
	private static final int TRACK_MS = 5000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
				{ "Audio546873", Audio546873.class, R.array.Audio546873_track_titles },
				{ "Audio547059", Audio547059.class, R.array.Audio547059_track_titles } });
	}

	private final Class<? extends Activity> screen;
	private final String[] titles;
	private Application app;
	private ServiceController<AudioService> audio;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PlaybackTest(String name, Class<? extends Activity> screen, int titlesRes)
	{
		this.screen = screen;
		this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		final DataSource stream = DataSource.toDataSource("http://127.0.0.1:18080/stream");
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(stream) ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		bindable(new Intent("com.Torlarel.audio.action.START", null, app, AudioService.class),
				audio.get());
		bindable(new Intent(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get());

		// The expandable screen reads its list from the file its manager saved on an earlier run.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = "Audio546873/playlist_0";
		builder.ownerClass = Audio546873.class.getName();
		new Playlist.PlaylistLoader(builder.withResources(app, R.array.Audio546873_track_files,
				R.array.Audio546873_track_titles, R.array.Audio546873_track_descriptions,
				R.array.Audio546873_track_types).build()).save(app, "Audio546873_playlist.json");

		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		runHost();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		audio.destroy();
	}

	// the screens bind with these intents; bindService then hands them the built service
	private void bindable(Intent intent, Service service)
	{
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
	}

	/** Hands the started intents to AudioService and the playlist manager until all is quiet. */
	private void runHost()
	{
		boolean ran = true;
		while (ran)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ran = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				String name = intent.getComponent().getClassName();
				if (name.equals(AudioService.class.getName()))
				{
					audio.get().onStartCommand(intent, 0, 0);
				}
				else if (name.equals(Audio546873_PlaylistManager.class.getName()))
				{
					Robolectric.buildIntentService(Audio546873_PlaylistManager.class).create().get()
							.onHandleIntent(intent);
				}
				ran = true;
			}
		}
	}

	private void tapRow(int index)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
		runHost();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		runHost();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		runHost();
	}

	private void elapse(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		runHost();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int current()
	{
		return audio.get().getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappingRowPlaysItAndSeekBarMovesPosition()
	{
		tapRow(0);
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		elapse(2100);
		assertEquals("0:02", text(R.id.time_current));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.valueOf(audio.get().getPosition()), audio.get().getPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void pauseStopNextAndPrevActOnTheService()
	{
		tapRow(0);
		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		assertEquals(0, current());

		click(R.id.next);
		assertEquals(1, current());
		assertEquals(titles[1], audio.get().getTitle());
		assertTrue(audio.get().isPlaying());

		click(R.id.prev);
		assertEquals(0, current());
		assertEquals(titles[0], text(R.id.track_title));

		menu(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle()
	{
		tapRow(0);
		elapse(TRACK_MS + 100);
		assertEquals("repeat off: next track", 1, current());
		assertTrue(audio.get().isPlaying());

		menu(R.id.repeat_mode_single);
		elapse(TRACK_MS + 100);
		assertEquals("repeat one: same track again", 1, current());
		assertTrue(audio.get().getPosition() < 1000);

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		Playlist playlist = audio.get().getPlaylist();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		int next = playlist.getCurrentIndex();
		playlist.movePrevious();
		elapse(TRACK_MS + 100);
		assertEquals("shuffle: next in the shuffled order", next, current());
	}

	@Test
	public void unplayableSourceSendsErrorShownByScreen()
	{
		tapRow(3);
		assertEquals(app.getString(R.string.error_playing_track, titles[3]), text(R.id.track_title));
		assertTrue(audio.get().isStopped());
	}
}
