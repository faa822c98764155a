package com.Torlarel;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year read from an audio file's tags. A field is null when the file
 * has no such tag.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
