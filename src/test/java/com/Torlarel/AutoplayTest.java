/*
 * Drives AudioService with a PLAY intent for a playlist it does not hold. It checks that the
 * service waits in the preparing state while the attached load intent reloads that playlist, and
 * then plays the requested track. The test stands in for the system: it takes the load the service
 * started, hands it to a new playlist manager by hand, and drains the main looper so the reload
 * reaches the service.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AutoplayTest
{
	/**
	 * The PLAY the cache service fires after a download, for a playlist the service does not hold:
	 * the service shows the title, has the manager reload the list and then plays the track.
	 */
	@Test
	public void downloadThenPlayWaitsForTheReloadedPlaylist() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Every source reports a length of 5000 ms, so any track can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Screens.saveAudio546873Playlist();
		// The service is only created, not started, so the test delivers the PLAY by calling
		// onStartCommand itself.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();

		Intent load = Audio546873_PlaylistManager.createLoadIntent(app, "Audio546873_playlist.json");
		// A fresh request code from IdGenerator.next() keeps this pending intent from matching
		// another one built from an equal intent.
		Intent play = new Intent("com.Torlarel.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.Torlarel.extra.TRACK_INDEX", 1)
				.putExtra("com.Torlarel.extra.PLAYLIST_ID", Audio546873.class.getName())
				.putExtra("com.Torlarel.extra.TITLE", "Waiting Tone")
				.putExtra("com.Torlarel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
						app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 0);
		assertEquals("Waiting Tone", service.getTitle());
		// Preparing, not playing, because the playlist this PLAY names is not loaded yet.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());

		// The service fires the pending intent, which shows up in the shadow application as a
		// started service.
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		// The load is handled on the test thread; idling the main looper next delivers what the
		// manager posted.
		Robolectric.buildIntentService(Audio546873_PlaylistManager.class).create().get().onHandleIntent(sent);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(Audio546873.class.getName(), service.getPlaylist().ownerClass);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The title of index 1 in the reloaded list replaces the waiting title the intent gave.
		assertEquals("High Tone", service.getTitle());
		controller.destroy();
	}
}
