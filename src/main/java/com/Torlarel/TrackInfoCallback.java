package com.Torlarel;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link LocalInfoTask}, on the main thread.
 */
public interface TrackInfoCallback
{
	/**
	 * @param trackInfo the tags, or null when the file could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
