package com.Torlarel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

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

	private TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Base of AssetInfoTask and LocalInfoTask: reads the tags of the file given to execute and
	 * hands them to the callback on the main thread, null when the file can't be read.
	 */
	abstract static class Task<F> extends AsyncInfo<F, TrackInfo>
	{
		private final TrackInfoCallback callback;

		Task(TrackInfoCallback callback)
		{
			this.callback = callback;
		}

		abstract void setDataSource(MediaMetadataRetriever retriever, F file);

		// frees the file once it was read
		void close(F file) throws IOException
		{
		}

		@Override
		protected TrackInfo doInBackground(F... files)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				setDataSource(retriever, files[0]);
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
					close(files[0]);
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
}
