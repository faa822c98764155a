package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
	private static void assertOpens(Class<? extends Activity> screen, int titleRes)
	{
		Screens.bindServices();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(titleRes), activity.getTitle().toString());
		// the player bar replaced its stub, tinted from the toolbar theme (the dark overlay's
		// primary and secondary text colours)
		assertTrue(activity.findViewById(R.id.music_controls) instanceof MaxTextureSizeLinearLayout);
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		ImageButton play = (ImageButton) activity.findViewById(R.id.play);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(0xDEFFFFFF, ((PorterDuffColorFilter) play.getColorFilter()).getColor());
		// shuffle is off, so it has the inactive colour
		assertEquals(0x99FFFFFF, ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(
				R.id.indicator_shuffle)).getColorFilter()).getColor());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
	}

	@Test
	public void bothScreensOpenWithTitlePlayerBarAndMenu()
	{
		assertOpens(Audio546873.class, R.string.Audio546873_activity_title);
		assertOpens(Audio547059.class, R.string.Audio547059_activity_title);
	}
}
