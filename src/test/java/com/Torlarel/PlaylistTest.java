/*
 * Unit tests of Playlist run under Robolectric. They cover stepping in each repeat and shuffle
 * mode, index range checks, identity and content comparison, saving and loading through
 * PlaylistLoader, and building from a remote M3U list. Each test builds its own playlists, so no
 * state carries between tests. The loader tests write to the app's private files, and the remote
 * test starts and stops its own HTTP server.
 */
package com.Torlarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds count asset tracks owned by "owner" with key "key" and named t0.wav, t1.wav and so
	 * on; each name fills all three text columns of addTracks, so a count of 3 gives t0.wav to
	 * t2.wav.
	 */
	private static Playlist list(int count)
	{
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "key");
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void advanceFollowsTheRepeatMode()
	{
		Playlist playlist = list(3);
		// OFF: from no current track to the first, then stop at the end
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK repeats an ended track, a manual step moves on
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.movePrevious();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStepsThroughEveryTrackOnceFromTheCurrentOne()
	{
		Playlist playlist = list(6);
		Playlist copy = list(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(4);
		playlist.shuffle();
		// The copy has no current track yet while the shuffled list is at 4, so matches fails.
		// Once both are at 4, matches holds despite the shuffle, while hasSameItems still tells
		// the two apart.
		assertFalse(playlist.matches(copy));
		copy.setCurrentIndex(4);
		assertTrue(playlist.matches(copy));
		assertFalse(copy.hasSameItems(playlist));

		// Index 4 counts as seen before stepping, because the shuffled order starts at the current
		// track; five manual steps must then reach the other five of the six indexes.
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(4);
		int last = 4;
		for (int i = 0; i < 5; i++)
		{
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			seen.add(playlist.getCurrentIndex());
			last = playlist.getCurrentIndex();
		}
		assertEquals(6, seen.size());
		// After all six tracks, an ended track with repeat OFF stops on the last one. Under
		// ALL_TRACKS it wraps to the head of the shuffled order, which is 4, the track that was
		// current when shuffle ran.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(last, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(4, playlist.getCurrentIndex());
	}

	@Test
	public void indexesOutOfRangeGiveNoItem()
	{
		Playlist playlist = list(2);
		// Both -1 and 2, one past the end of a two-track list, give null rather than throwing, and
		// a fresh list has no current item.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(2));
		assertNull(playlist.uriAt(2));
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isValidIndex(-1));
		assertFalse(playlist.isPlayable(5));
	}

	@Test
	public void isSamePlaylistComparesNameAndOwner()
	{
		Playlist playlist = list(1);
		assertFalse(playlist.isSamePlaylist(null));
		// A list with two tracks still counts as the same playlist, so tracks are not compared; an
		// owner of "other" with the same key makes it differ.
		assertTrue(playlist.isSamePlaylist(list(2)));
		Playlist other = new Playlist.PlaylistBuilder("other", "key").build();
		assertFalse(playlist.isSamePlaylist(other));
	}

	@Test
	public void loaderSavesAndLoadsThePlaylist() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = list(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.getItem(1).artist = "Artist";
		// Taken before saving, so the loaded timestamp can be checked to be no earlier than the
		// save.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		// load must run before toPlaylist. The asserts show that the repeat mode, an item's artist
		// and the asset source survive the round trip, and that audioFolder comes back as "audio"
		// though the test never set it.
		Playlist loaded = loader.toPlaylist(context);
		assertFalse(loader.hasFailed());
		assertTrue(loader.timestamp >= before);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertTrue(loaded.matches(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals("audio", loaded.audioFolder);
		assertTrue(loaded.getItem(0).isAsset());
	}

	@Test
	public void loaderReportsMissingAndBrokenFiles() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		try
		{
			// A missing file makes load throw FileNotFoundException, whereas a file holding broken
			// JSON is read without throwing and is reported through hasFailed.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}

		OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("{not json".getBytes(StandardCharsets.UTF_8));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "broken.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void addTracksExpandsARemotePlaylist() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to form the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:3,Song A\nsongs/a.mp3\n\nhttp://127.0.0.1/radio\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String[] types = { "asset", "playlist" };
			Playlist playlist = new Playlist.PlaylistBuilder("owner", "key")
					.addTracks(new String[] { "t.wav", base + "/list.m3u" },
							new String[] { "Tone", "Remote" }, new String[] { "d", "From afar" }, types)
					.build();
			// The list holds one asset plus two entries from the M3U. The #EXTINF title "Song A"
			// goes to the relative path, which is resolved against the list's URL. The blank line
			// adds nothing, and the absolute radio URL becomes a direct stream that keeps the
			// title given for the list entry.
			assertEquals(3, playlist.size());
			AudioItem song = playlist.getItem(1);
			assertEquals(base + "/songs/a.mp3", song.uri);
			assertEquals("Song A", song.title);
			assertTrue(song.hasSource());
			assertTrue(playlist.getItem(2).isDirectStream());
			assertEquals("Remote", playlist.getItem(2).title);
			// Below, /none.m3u falls outside the only context the server has, so the server
			// answers it with 404.
			assertTrue(Playlist.restoreFromResources(RuntimeEnvironment.getApplication(),
					R.array.Audio546873_track_types, R.array.Audio546873_track_files));

			// a list that cannot be fetched fails the build; a cancelled builder adds nothing
			assertNull(new Playlist.PlaylistBuilder("owner", "key").addTracks(
					new String[] { base + "/none.m3u" }, null, null, new String[] { "playlist" }).build());
			Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("owner", "key");
			cancelled.cancel();
			assertEquals(0, cancelled.addTracks(new String[] { base + "/list.m3u" }, null, null,
					new String[] { "playlist" }).build().size());
		}
		finally
		{
			server.stop(0);
		}
	}
}
