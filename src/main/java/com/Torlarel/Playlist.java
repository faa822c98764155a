package com.Torlarel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor (the current index) and the repeat and shuffle modes that steer
 * it. The tracks are kept as AudioItems and, made from them, as the four track arrays (files,
 * titles, descriptions, trackTypes).
 */
public class Playlist extends PlaylistFields
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistType
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	public String id;
	public String name;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	// the shuffled playing order made by shuffle(), null until then
	private int[] order;

	Playlist()
	{
	}

	// keeps the items and fills the track arrays from them
	private void setItems(List<AudioItem> list)
	{
		int n = list.size();
		files = new String[n];
		titles = new String[n];
		descriptions = new String[n];
		trackTypes = new String[n];
		items.clear();
		for (int i = 0; i < n; i++)
		{
			AudioItem item = list.get(i);
			files[i] = item.uri;
			titles[i] = item.title;
			descriptions[i] = item.description;
			trackTypes[i] = item.source == AudioItem.Source.NONE ? ""
					: item.source.name().toLowerCase(Locale.US);
			items.add(item);
		}
		order = null;
	}

	private static String entry(String[] array, int i)
	{
		return array != null && i < array.length ? array[i] : null;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * @return the item at index, or null when the index is out of range
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return the current index, -1 when there is no current track
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameItem(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		if (uri != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (uri.equals(items.get(i).uri))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The same list: same name (storage key) and owner class. A null list is never the same.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && equal(name, other.name) && equal(ownerClass, other.ownerClass);
	}

	/**
	 * True when the other object is a playlist holding the same items in the same places, with
	 * the same current index.
	 */
	public boolean matches(Object other)
	{
		return sameTracks(other) && currentIndex == ((Playlist) other).currentIndex;
	}

	// the same items in the same places
	private boolean sameTracks(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist))
		{
			return false;
		}
		Playlist list = (Playlist) other;
		if (list.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameItem(list.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the other list holds the same items and plays them in the same (shuffled) order.
	 */
	public boolean hasSameItems(Playlist other)
	{
		return sameTracks(other) && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new random playing order. The current track comes first, so stepping on from it
	 * reaches every other track once.
	 */
	public void shuffle()
	{
		int n = items.size();
		ArrayList<Integer> list = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++)
		{
			list.add(i);
		}
		Collections.shuffle(list);
		if (isValidIndex(currentIndex))
		{
			list.remove(Integer.valueOf(currentIndex));
			list.add(0, currentIndex);
		}
		order = new int[n];
		for (int i = 0; i < n; i++)
		{
			order[i] = list.get(i);
		}
	}

	private int[] playOrder()
	{
		int n = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (order == null || order.length != n)
			{
				shuffle();
			}
			return order;
		}
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++)
		{
			sequence[i] = i;
		}
		return sequence;
	}

	private int positionOf(int[] sequence, int index)
	{
		for (int i = 0; i < sequence.length; i++)
		{
			if (sequence[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the next track. ONE_TRACK repeats the current track when it ended, but a
	 * MANUAL step moves on. At the end of the list ALL_TRACKS starts again, the other modes stop.
	 * With no current track the first track of the playing order is next.
	 *
	 * @return false at the end of the list (the cursor stays), or for an empty list
	 */
	public boolean advance(AdvanceReason reason)
	{
		int n = items.size();
		if (n == 0)
		{
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex))
		{
			return true;
		}
		int[] sequence = playOrder();
		int next = positionOf(sequence, currentIndex) + 1;
		if (next >= n)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			next = 0;
		}
		currentIndex = sequence[next];
		return true;
	}

	/**
	 * Moves the cursor to the previous track of the playing order. At the start ALL_TRACKS wraps
	 * to the last track, the other modes stay on the first.
	 */
	public void movePrevious()
	{
		int n = items.size();
		if (n == 0)
		{
			return;
		}
		int[] sequence = playOrder();
		int previous = positionOf(sequence, currentIndex) - 1;
		if (previous < 0)
		{
			previous = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? n - 1 : 0;
		}
		currentIndex = sequence[previous];
	}

	/**
	 * True when the index holds a track the player can play (not a playlist entry left unexpanded).
	 */
	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		return item != null && item.source != AudioItem.Source.NONE
				&& item.source != AudioItem.Source.PLAYLIST;
	}

	public boolean isCurrent(int index)
	{
		return index == currentIndex && isValidIndex(index);
	}

	public String uriAt(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * @return true when the track types hold a "playlist" entry with a file: the list then comes
	 *         from the playlist manager (expanded or loaded), not straight from the resources
	 */
	public static boolean restoreFromResources(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++)
		{
			if (AudioItem.Source.forType(types[i]) == AudioItem.Source.PLAYLIST
					&& i < files.length && files[i] != null && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public static void reset()
	{
		// The callers imply no shared state to clear: nothing is kept statically.
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist from track arrays: from the resource arrays (withResources) or, on a
	 * worker thread, from arrays whose "playlist" entries are fetched and expanded (addTracks).
	 */
	public static class PlaylistBuilder extends PlaylistFields
	{
		private enum State
		{
			PENDING, RUNNING, DONE
		}

		public String storageKey;
		public PlaylistType type = PlaylistType.AUTOMATIC;

		private final String id;
		private volatile boolean cancelled;
		private volatile State state = State.PENDING;
		// set when a remote playlist could not be fetched; build() then gives null
		private boolean failed;

		public PlaylistBuilder(Context context)
		{
			id = null;
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			storageKey = name;
		}

		/**
		 * Adds the tracks of the four string-array resources as they are (nothing is fetched).
		 */
		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes)
		{
			Resources r = context.getResources();
			String[] newFiles = r.getStringArray(filesRes);
			String[] newTitles = r.getStringArray(titlesRes);
			String[] newDescriptions = r.getStringArray(descriptionsRes);
			String[] newTypes = r.getStringArray(typesRes);
			Tracks tracks = new Tracks(this);
			for (int i = 0; i < newFiles.length; i++)
			{
				tracks.add(newFiles[i], entry(newTitles, i), entry(newDescriptions, i),
						entry(newTypes, i));
			}
			tracks.store(this);
			return this;
		}

		/**
		 * Adds the tracks to those already in the builder. A "playlist" entry is fetched over HTTP
		 * as an M3U list and replaced by its entries. Runs on the calling (worker) thread and stops
		 * between entries once cancel() was called.
		 */
		public PlaylistBuilder addTracks(String[] newFiles, String[] newTitles,
				String[] newDescriptions, String[] newTypes)
		{
			state = State.RUNNING;
			Tracks tracks = new Tracks(this);
			int n = newFiles != null ? newFiles.length : 0;
			for (int i = 0; i < n && !cancelled; i++)
			{
				String type = entry(newTypes, i);
				if (AudioItem.Source.forType(type) == AudioItem.Source.PLAYLIST)
				{
					try
					{
						expandRemote(newFiles[i], entry(newTitles, i), entry(newDescriptions, i),
								tracks);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						failed = true;
					}
				}
				else
				{
					tracks.add(newFiles[i], entry(newTitles, i), entry(newDescriptions, i), type);
				}
			}
			tracks.store(this);
			state = State.DONE;
			return this;
		}

		// Reads an M3U list: "#EXTINF:<seconds>,<title>" names the next entry, other "#" lines
		// are skipped, every other line is an entry URL (relative ones against the list's URL).
		// An entry whose path ends in an audio file extension is a "remote" file (downloadable),
		// anything else is taken for a "live" stream.
		private void expandRemote(String url, String listTitle, String listDescription,
				Tracks tracks) throws IOException
		{
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + code + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), StandardCharsets.UTF_8));
				try
				{
					String entryTitle = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() == 0)
						{
							continue;
						}
						if (line.startsWith("#"))
						{
							if (line.startsWith("#EXTINF:"))
							{
								int comma = line.indexOf(',');
								entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
							}
							continue;
						}
						String entryUrl = new URL(base, line).toString();
						tracks.add(entryUrl,
								entryTitle != null && entryTitle.length() > 0 ? entryTitle : listTitle,
								listDescription, isAudioFile(entryUrl) ? "remote" : "live");
						entryTitle = null;
					}
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private static boolean isAudioFile(String url)
		{
			String path = url;
			int end = path.indexOf('?');
			if (end >= 0)
			{
				path = path.substring(0, end);
			}
			path = path.toLowerCase(Locale.US);
			String[] extensions = { ".mp3", ".ogg", ".oga", ".opus", ".m4a", ".aac", ".wav", ".flac" };
			for (String extension : extensions)
			{
				if (path.endsWith(extension))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * @return the playlist, or null when a remote playlist among the tracks could not be read
		 */
		public Playlist build()
		{
			if (failed)
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : ownerClass;
			playlist.ownerClass = ownerClass != null ? ownerClass : id;
			playlist.name = storageKey;
			playlist.audioFolder = audioFolder;
			playlist.description = description;
			playlist.location = location;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.album = album;
			playlist.genre = genre;
			playlist.copyright = copyright;
			playlist.title = title;
			playlist.vars = vars;
			playlist.sortMethod = sortMethod;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			ArrayList<AudioItem> list = new ArrayList<AudioItem>();
			for (int i = 0; files != null && i < files.length; i++)
			{
				list.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
						AudioItem.Source.forType(entry(trackTypes, i))));
			}
			playlist.setItems(list);
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
	}

	// the builder's four track arrays, grown entry by entry
	private static final class Tracks
	{
		final ArrayList<String> files = new ArrayList<String>();
		final ArrayList<String> titles = new ArrayList<String>();
		final ArrayList<String> descriptions = new ArrayList<String>();
		final ArrayList<String> types = new ArrayList<String>();

		Tracks(PlaylistBuilder builder)
		{
			int n = builder.files != null ? builder.files.length : 0;
			for (int i = 0; i < n; i++)
			{
				add(builder.files[i], entry(builder.titles, i), entry(builder.descriptions, i),
						entry(builder.trackTypes, i));
			}
		}

		void add(String file, String title, String description, String type)
		{
			files.add(file);
			titles.add(title);
			descriptions.add(description);
			types.add(type);
		}

		void store(PlaylistBuilder builder)
		{
			builder.files = files.toArray(new String[0]);
			builder.titles = titles.toArray(new String[0]);
			builder.descriptions = descriptions.toArray(new String[0]);
			builder.trackTypes = types.toArray(new String[0]);
		}
	}

	/**
	 * Loads a playlist from, or saves it to, a JSON file in the app's files folder. The file holds
	 * the playlist's fields, its items and the time it was written.
	 */
	public static class PlaylistLoader
	{
		public enum Status
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		// written from the main thread to cancel a running load
		public volatile Status state = Status.PENDING;
		// when the file was written, epoch milliseconds
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A file that is not valid JSON makes the loader fail without throwing.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!enter(Status.RUNNING))
			{
				return;
			}
			String text;
			try
			{
				text = read(context.openFileInput(filename));
			}
			catch (IOException e)
			{
				enter(Status.FAILED);
				throw e;
			}
			try
			{
				JSONObject json = new JSONObject(text);
				Playlist loaded = new Playlist();
				loaded.id = string(json, "id");
				loaded.name = string(json, "name");
				loaded.ownerClass = string(json, "ownerClass");
				loaded.audioFolder = string(json, "audioFolder");
				loaded.description = string(json, "description");
				loaded.location = string(json, "location");
				loaded.author = string(json, "author");
				loaded.imageUrl = string(json, "imageUrl");
				loaded.album = string(json, "album");
				loaded.genre = string(json, "genre");
				loaded.copyright = string(json, "copyright");
				loaded.title = string(json, "title");
				loaded.vars = string(json, "vars");
				loaded.sortMethod = string(json, "sortMethod");
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray array = json.getJSONArray("items");
				ArrayList<AudioItem> list = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++)
				{
					if (state == Status.CANCELLED)
					{
						return;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "title"), string(o, "description"),
							string(o, "uri"), AudioItem.Source.valueOf(o.getString("source")));
					item.album = string(o, "album");
					item.artist = string(o, "artist");
					item.year = string(o, "year");
					list.add(item);
				}
				loaded.setItems(list);
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				enter(Status.FINISHED);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				enter(Status.FAILED);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!enter(Status.RUNNING))
			{
				return;
			}
			try
			{
				if (playlist == null)
				{
					throw new IOException("no playlist to save");
				}
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("ownerClass", playlist.ownerClass);
				json.put("audioFolder", playlist.audioFolder);
				json.put("description", playlist.description);
				json.put("location", playlist.location);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("album", playlist.album);
				json.put("genre", playlist.genre);
				json.put("copyright", playlist.copyright);
				json.put("title", playlist.title);
				json.put("vars", playlist.vars);
				json.put("sortMethod", playlist.sortMethod);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("uri", item.uri);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("source", item.source.name());
					array.put(o);
				}
				json.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				timestamp = now;
				enter(Status.FINISHED);
			}
			catch (JSONException e)
			{
				enter(Status.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				enter(Status.FAILED);
				throw e;
			}
		}

		// moves to the next state unless a cancel came first
		private boolean enter(Status next)
		{
			if (state == Status.CANCELLED)
			{
				return false;
			}
			state = next;
			return true;
		}

		private static String read(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}

		private static String string(JSONObject json, String key)
		{
			return json.isNull(key) ? null : json.optString(key);
		}

		public boolean isCancelled()
		{
			return state == Status.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == Status.FAILED;
		}

		public boolean isPending()
		{
			return state == Status.PENDING;
		}

		public boolean isRunning()
		{
			return state == Status.RUNNING;
		}

		/**
		 * @return the playlist read by load (or the one given to the constructor)
		 */
		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}
	}
}
