package com.Torlarel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file given by its path and hands them to the callback on the main thread:
 * null when the file can't be read.
 */
public class LocalInfoTask extends AsyncInfo<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public LocalInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(paths[0]);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
