package com.Torlarel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a uri to a file over HTTP, reporting progress to a listener that can cancel it. */
public final class UriDownloader
{
  public interface Listener
  {
    /** Bytes between two progress reports. */
    int getReadIncrement();

    /** The length the server announced; 0 or less when unknown. */
    void setContentLength(long contentLength);

    /** Bytes read so far; returning true cancels the download. */
    boolean onProgress(long readBytes);
  }

  private UriDownloader()
  {
  }

  /**
   * Downloads fromUri to file, sending acceptHeader (may be null) as the Accept header. A reply
   * other than 200 or of a MIME type in unacceptableMimeTypes (may be null) throws an
   * IOException. A cancelled download returns normally. A download that does not finish leaves no
   * file behind.
   */
  public static void download(String fromUri, File file, String acceptHeader,
    Collection<String> unacceptableMimeTypes, Listener listener) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    boolean finished = false;
    try
    {
      if (acceptHeader != null)
        connection.setRequestProperty("Accept", acceptHeader);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
      String type = connection.getContentType();
      if ((type != null) && (unacceptableMimeTypes != null))
      {
        String mimeType = type.split(";")[0].trim().toLowerCase();
        if (unacceptableMimeTypes.contains(mimeType))
          throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
      }
      listener.setContentLength(connection.getContentLength());
      long increment = listener.getReadIncrement();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[8192];
        long readBytes = 0;
        long nextReport = increment;
        int count;
        while ((count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
          readBytes += count;
          if (readBytes >= nextReport)
          {
            nextReport = readBytes + increment;
            if (listener.onProgress(readBytes))
              return;
          }
        }
        finished = true;
      }
      finally
      {
        out.close();
        in.close();
        if (!finished)
          file.delete();
      }
    }
    finally
    {
      connection.disconnect();
    }
  }
}
