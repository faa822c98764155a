/*
 * Checks the list side of both screens, one run per screen: the cursor and its highlight, the
 * shuffle and repeat indicators and their kept modes, sharing, the row context menu, going to the
 * current track, and the kept scroll position. Before the screen opens, setup gives the bound
 * AudioService a one-track list of its own, so moving through this screen's rows stays away from
 * the player. Only play() runs the service intents that were started. The helpers idle the main
 * looper after each action so that posted updates are applied before a row or menu is read.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The list jobs of both screens. The bound AudioService starts out holding another list, so the
 * screen moves only its own cursor; the player's intents run only where a test plays a row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Screens.bothScreens();
	}

	private final Class<? extends Activity> screen;
	private final String[] titles;
	private Application app;
	private ServiceController<AudioService> audio;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public PlaylistScreenTest(String name, Class<? extends Activity> screen, int titlesRes)
	{
		this.screen = screen;
		titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every source lasts 5000 ms, so any row can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = Screens.bindServices();
		// A one-track list owned by "other", so the service holds a playlist that is not this
		// screen's.
		audio.get().setPlaylist(new Playlist.PlaylistBuilder("other", "other").addTracks(
				new String[] { "x.wav" }, null, null, new String[] { "asset" }).build());
		Screens.saveAudio546873Playlist();
		controller = Screens.open(screen, null);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		Screens.release();
	}

	private RecyclerView list()
	{
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private boolean highlighted(int row)
	{
		// Idles first so that a highlight change posted by the screen is applied before the row is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(row).itemView.isActivated();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row, scrolled into view, and has the player play it. */
	private void play(int row)
	{
		// Scrolled into view first, because a row far down the list has no view holder until it is
		// laid out.
		list().scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		list().findViewHolderForAdapterPosition(row).itemView.performClick();
		Screens.runStartedServices(audio.get());
	}

	/** The row's context menu: the screen's items, then the cache and play items the adapter adds. */
	private AlertDialog rowMenu(int row)
	{
		// performLongClick returns true only when a listener handled the press, so this checks
		// that the row has a menu.
		assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The titles the menu offers, in menu order. */
	private static List<String> entries(AlertDialog menu)
	{
		List<String> offered = new ArrayList<String>();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			// Each item's toString gives the text the dialog shows.
			offered.add(items.getItem(i).toString());
		}
		return offered;
	}

	/** The play entries the row's menu offers, in menu order. */
	private List<String> playEntries(int row)
	{
		AlertDialog menu = rowMenu(row);
		List<String> offered = entries(menu);
		menu.dismiss();
		// Keeps only the player entries, dropping share and the cache items, and leaves them in
		// menu order.
		offered.retainAll(Arrays.asList(app.getString(R.string.audio_context_menu_play),
				app.getString(R.string.audio_context_menu_resume), app.getString(R.string.audio_context_menu_pause),
				app.getString(R.string.audio_context_menu_stop), app.getString(R.string.audio_context_menu_replay)));
		return offered;
	}

	private Menu optionsMenu()
	{
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	private SharedPreferences playerPrefs()
	{
		// The preferences file where the player keeps its shuffle and repeat modes.
		return app.getSharedPreferences("com.Torlarel.AudioActivity", 0);
	}

	private String sharedText()
	{
		// Share starts an activity, which the shadow records for this check.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void rowClickMovesTheCursorAndAsksForThatTrack()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper was idled first so the rows exist. Clicking row 2 highlights it and
		// starts a PLAY for index 2, even though the service holds another list.
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		assertTrue(highlighted(2));
		assertFalse(highlighted(0));
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(2, play.getIntExtra("com.Torlarel.extra.TRACK_INDEX", -1));
	}

	@Test
	public void prevAndNextMoveTheCursorWhenAnotherListPlays()
	{
		// Two nexts leave the cursor on row 1. The null check at the end shows that no service
		// intent was started while another list plays.
		click(R.id.next);
		click(R.id.next);
		assertTrue(highlighted(1));
		click(R.id.prev);
		assertTrue(highlighted(0));
		assertFalse(highlighted(1));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycleAndAreKept()
	{
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The mode is saved under PLAYLIST_MODE as soon as the indicator is clicked.
		assertEquals("SHUFFLE", playerPrefs().getString("PLAYLIST_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

		// Repeat cycles through one track, all songs and back to off, with a toast at each step.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", playerPrefs().getString("REPEAT_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", playerPrefs().getString("REPEAT_MODE", null));

		// opened again, the indicators show the kept modes in the selected tint of the play button
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		controller.pause().stop().destroy();
		controller = Screens.open(screen, null);
		activity = controller.get();
		ColorFilter selected = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
		assertEquals(selected, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(selected, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void shareTellsTheTrackAndTheRowMenuFollowsPlayback()
	{
		// One next puts the cursor on row 0, so share tells row 0's title.
		click(R.id.next);
		optionsMenu();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());

		AlertDialog menu = rowMenu(1);
		List<String> offered = entries(menu);
		// For a row that is not playing, the adapter's play entry comes last, after the screen's
		// own items.
		assertEquals(app.getString(R.string.audio_context_menu_play), offered.get(offered.size() - 1));
		// Choosing share in row 1's menu shares that row's track, not the track at the cursor.
		shadowOf(menu).clickOnItem(offered.indexOf(app.getString(R.string.audio_context_menu_share)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.listening_to, titles[1]), sharedText());

		// the play entries follow the player right after each change
		String playEntry = app.getString(R.string.audio_context_menu_play);
		String stop = app.getString(R.string.audio_context_menu_stop);
		String replay = app.getString(R.string.audio_context_menu_replay);
		play(0);
		// Once row 0 plays, its menu offers pause, stop and replay, while row 1 still offers only
		// play.
		assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_pause), stop, replay), playEntries(0));
		assertEquals(Arrays.asList(playEntry), playEntries(1));
		click(R.id.pause);
		// The click only starts the pause intent; running the started services lets the service
		// pause before the menu is read.
		Screens.runStartedServices(audio.get());
		assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_resume), stop, replay), playEntries(0));
		optionsMenu();
		shadowOf(activity).clickMenuItem(R.id.stop);
		Screens.runStartedServices(audio.get());
		// After stop, row 0 offers play alone once more.
		assertEquals(Arrays.asList(playEntry), playEntries(0));
	}

	@Test
	public void goToCurrentTrackShowsItsRowOrItsToast()
	{
		optionsMenu();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With nothing playing yet, the command only shows a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// this list plays its live stream (row 3), scrolled out of view
		play(3);
		list().scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
		// Scrolling to the top leaves row 3 out of view, so the command has to scroll the list.
		assertTrue(rows.findLastVisibleItemPosition() < 3);
		optionsMenu();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idle();
		// The list scrolls until row 3 is the last visible row, and the toast count stays at the
		// single toast from before.
		assertEquals(3, rows.findLastVisibleItemPosition());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void listPositionIsKeptAcrossPauseAndResume()
	{
		list().scrollToPosition(titles.length - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The first fully visible row after scrolling to the end; a value above 0 shows the list
		// really scrolled.
		int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// The screen is destroyed and opened anew, and the new one must restore this position.
		controller.pause().stop().destroy();

		controller = Screens.open(screen, null);
		activity = controller.get();
		assertNotNull(list().getAdapter());
		assertEquals(first,
				((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
