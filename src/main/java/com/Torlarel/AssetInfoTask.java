package com.Torlarel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as an open AssetFileDescriptor (which the task closes), and
 * hands them to the callback on the main thread: null when the asset can't be read.
 */
public class AssetInfoTask extends TrackInfo.Task<AssetFileDescriptor>
{
	public AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
	{
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	@Override
	void close(AssetFileDescriptor afd) throws IOException
	{
		afd.close();
	}
}
