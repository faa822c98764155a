/*
 * Checks that each of the two audio screens opens with its own title, one row per entry of its
 * track title array, the inflated player bar with its idle text and tint, and a share item in the
 * options menu. One helper does all the checks for a screen. It binds the services and saves the
 * playlist before opening, and the tear-down releases them after the test.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
	/**
	 * Binds the services and saves the playlist before the screen opens, because the screen finds
	 * both as it starts. Any failed assertion ends the whole test, so the second screen is checked
	 * only when the first passes.
	 */
	private static void assertOpens(Class<? extends Activity> screen, int titleRes, int tracksRes)
			throws Exception
	{
		Screens.bindServices();
		Screens.saveAudio546873Playlist();
		Activity activity = Screens.open(screen, null).get();

		assertEquals(activity.getString(titleRes), activity.getTitle().toString());
		// a row for each track, with its title
		String[] tracks = activity.getResources().getStringArray(tracksRes);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list is measured and laid out at 480 by 2000 px so that its rows get view holders.
		// Without this, findViewHolderForAdapterPosition would give none and the loop would fail
		// on null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// The count is checked before the loop, so a short adapter fails here rather than as a
		// missing view holder inside it.
		assertEquals(tracks.length, list.getAdapter().getItemCount());
		for (int i = 0; i < tracks.length; i++)
		{
			assertEquals(tracks[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView
					.findViewById(R.id.row_title)).getText().toString());
		}
		// the player bar replaced its stub, tinted from the toolbar theme (the dark overlay's
		// primary and secondary text colours)
		assertTrue(activity.findViewById(R.id.music_controls) instanceof MaxTextureSizeLinearLayout);
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		ImageButton play = (ImageButton) activity.findViewById(R.id.play);
		assertEquals(View.VISIBLE, play.getVisibility());
		// The play button must be tinted with a PorterDuffColorFilter; any other filter type fails
		// the cast.
		assertEquals(0xDEFFFFFF, ((PorterDuffColorFilter) play.getColorFilter()).getColor());
		// shuffle is off, so it has the inactive colour
		assertEquals(0x99FFFFFF, ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(
				R.id.indicator_shuffle)).getColorFilter()).getColor());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
	}

	@After
	public void tearDown()
	{
		// Runs after every test, even a failed one, so the next test does not start with what this
		// one bound.
		Screens.release();
	}

	@Test
	public void bothScreensOpenWithTitleTracksPlayerBarAndMenu() throws Exception
	{
		// Each call binds the services and saves the playlist again before it opens its screen.
		assertOpens(Audio546873.class, R.string.Audio546873_activity_title, R.array.Audio546873_track_titles);
		assertOpens(Audio547059.class, R.string.Audio547059_activity_title, R.array.Audio547059_track_titles);
	}
}
