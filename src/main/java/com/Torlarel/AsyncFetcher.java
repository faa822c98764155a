package com.Torlarel;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's 7.html page (the stream URL's
 * scheme://host:port + "/7.html"). The page body holds seven comma-separated values: current
 * listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the song
 * title. The result goes to {@link Callback#onResult} on the main thread; on a failure the
 * callback first gets {@link Callback#onStatus} with the stream URL and a negative code, then
 * {@link PlaylistResult#empty()}.
 */
public class AsyncFetcher extends AsyncInfo<String, PlaylistResult>
{
	/** The page could not be fetched (connection failure or an HTTP status other than 200). */
	public static final int STATUS_IO_ERROR = -1;
	/** The page was fetched but does not hold the seven values. */
	public static final int STATUS_BAD_PAGE = -3;

	public interface Callback
	{
		void onResult(PlaylistResult result);

		/**
		 * Reports a failed fetch of the stream's statistics; called on the fetching thread.
		 */
		void onStatus(String url, int code);
	}

	private final Callback callback;

	public AsyncFetcher(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected PlaylistResult doInBackground(String... urls)
	{
		String url = urls[0];
		String body;
		try
		{
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try
			{
				// The server sends the stream itself instead of the page to a client that isn't
				// a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					callback.onStatus(url, STATUS_IO_ERROR);
					return PlaylistResult.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
				in.close();
				body = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			callback.onStatus(url, STATUS_IO_ERROR);
			return PlaylistResult.empty();
		}

		// <html><body>12,1,30,100,25,128,Artist - Song</body></html>; the song title may hold commas
		String[] values = Html.fromHtml(body).toString().trim().split(",", 7);
		try
		{
			if (values.length == 7)
			{
				return new PlaylistResult(Integer.parseInt(values[0].trim()),
						Integer.parseInt(values[1].trim()),
						Integer.parseInt(values[2].trim()),
						Integer.parseInt(values[3].trim()),
						Integer.parseInt(values[4].trim()),
						Integer.parseInt(values[5].trim()),
						values[6].trim());
			}
		}
		catch (NumberFormatException e)
		{
			// falls through to the unreadable page
		}
		callback.onStatus(url, STATUS_BAD_PAGE);
		return PlaylistResult.empty();
	}

	@Override
	protected void onPostExecute(PlaylistResult result)
	{
		callback.onResult(result);
	}
}
