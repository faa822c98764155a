package com.Torlarel;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file given by its path and hands them to the callback on the main thread:
 * null when the file can't be read.
 */
public class LocalInfoTask extends TrackInfo.Task<String>
{
	public LocalInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String path)
	{
		retriever.setDataSource(path);
	}
}
