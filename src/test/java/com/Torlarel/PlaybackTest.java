/*
 * Plays tracks through each of the two screens; the parameterized runner runs every test once per
 * screen. It checks what the player bar shows and what the bound AudioService does. After each
 * action (tapping a row, clicking a view, choosing a menu item or letting time pass) the test runs
 * the service intents the screen started, so the service has reacted before any assertion. Setup
 * gives every source except the stream a length of TRACK_MS, and the tear-down closes the screen
 * before it releases the services.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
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
	/**
	 * Length of every playable track in ms. The end-of-track test waits 100 ms past it.
	 */
	private static final int TRACK_MS = 5000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each entry holds a display name, a screen class and its title array resource, in the
		// constructor's parameter order.
		return Screens.bothScreens();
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
		// The screen's own titles, read once per test instance for comparing with what is shown
		// and played.
		this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		final DataSource stream = DataSource.toDataSource("http://127.0.0.1:18080/stream");
		// Returning null leaves ShadowMediaPlayer without media info for the stream, so that
		// source cannot be played.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(stream) ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// Keeps the controller so the tests can read the AudioService instance it holds.
		audio = Screens.bindServices();
		Screens.saveAudio546873Playlist();
		controller = Screens.open(screen, audio.get());
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		Screens.release();
	}

	private void runHost()
	{
		// Runs the service intents the screen has started against the bound AudioService, so each
		// action takes effect before the test checks state.
		Screens.runStartedServices(audio.get());
	}

	private void tapRow(int index)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measured and laid out so the tapped row has a view holder to click.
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
		// Moves the main looper's clock forward, running whatever the player and the screen posted
		// within that time, such as position updates and the end of a track.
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

		// At 2100 ms into the track, the current time reads 0:02.
		elapse(2100);
		assertEquals("0:02", text(R.id.time_current));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, seekBar.getMax());
		// Calls the listener directly with fromUser set to true, as a drag would, moving to 4000
		// ms of the 5000 ms track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The check is "at least 4000" because playback may move on past the seek; the message
		// shows the actual position.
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

		// opened again after Home while paused, then after closing while playing, the screen keeps
		// the service on its track
		controller.pause().stop().restart().resume();
		runHost();
		assertEquals(0, current());
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		assertEquals(0, current());
		// This time the screen is closed while playing and then opened anew on the same service.
		controller.pause().stop().destroy();
		controller = Screens.open(screen, audio.get());
		activity = controller.get();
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
		// Waiting 100 ms past the end makes the track complete; with repeat off, the player moves
		// on to row 1.
		elapse(TRACK_MS + 100);
		assertEquals("repeat off: next track", 1, current());
		assertTrue(audio.get().isPlaying());

		menu(R.id.repeat_mode_single);
		elapse(TRACK_MS + 100);
		assertEquals("repeat one: same track again", 1, current());
		// Under repeat one, the same track starts over, so the position is back under one second.
		assertTrue(audio.get().getPosition() < 1000);

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		Playlist playlist = audio.get().getPlaylist();
		// Steps forward and back by hand to learn which index the shuffled order gives next,
		// returning to the current track so that the end of the track follows that same order.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		int next = playlist.getCurrentIndex();
		playlist.movePrevious();
		elapse(TRACK_MS + 100);
		assertEquals("shuffle: next in the shuffled order", next, current());
	}

	@Test
	public void unplayableSourceSendsErrorShownByScreen()
	{
		// Row 3 is the stream, which has no media info. The screen shows the error title, and the
		// service ends stopped.
		tapRow(3);
		assertEquals(app.getString(R.string.error_playing_track, titles[3]), text(R.id.track_title));
		assertTrue(audio.get().isStopped());
	}
}
