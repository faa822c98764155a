package com.Torlarel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as an open AssetFileDescriptor (which the task closes), and
 * hands them to the callback on the main thread: null when the asset can't be read.
 */
public class AssetInfoTask extends AsyncInfo<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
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
				afd.close();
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
