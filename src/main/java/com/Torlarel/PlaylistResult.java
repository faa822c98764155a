package com.Torlarel;

/**
 * Statistics of a live stream, read by {@link AsyncFetcher} from the stream server's 7.html
 * page. The values are the listener counts, the status (non-zero is online), the bitrate in
 * kbit/s and the song title now playing.
 */
public class PlaylistResult
{
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int totalListeners;
	public final int bitrate;
	private final String description;

	public PlaylistResult(int currentListeners, int online, int peakListeners,
			int maxListeners, int totalListeners, int bitrate, String description)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.totalListeners = totalListeners;
		this.bitrate = bitrate;
		this.description = description != null ? description : "";
	}

	/**
	 * The one result that stands for "no stream data"; callers compare it with ==.
	 */
	public static PlaylistResult empty()
	{
		return EMPTY;
	}

	/**
	 * The song title the server reports, never null ("" when there is none).
	 */
	public String getDescription()
	{
		return description;
	}
}
