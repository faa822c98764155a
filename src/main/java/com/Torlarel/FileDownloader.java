package com.Torlarel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An Intent service that downloads a URI to the file path specified.
 * Start, progress, completion and error status is broadcast locally, and the
 * download can be cancelled by its source.
 * <p/>
 * Each download holds a Wi-Fi lock for its duration and releases it when finished.
 * <p/>
 * The destination file path can be a direct path to a file, or a path to a
 * directory. If the destination is a directory, a filename is generated from
 * the source URI.
 * <p/>
 * Feedback about the download is sent by local broadcast, carrying the extras
 * of the intent given to the service.
 */
public class FileDownloader extends IntentService {

    /**
     * The name labels the worker thread. onHandleIntent takes one intent at a time there, while
     * onStartCommand runs on the main thread.
     */
    public FileDownloader() {
        super( "FileDownloader" );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // Tells a download still running on the worker thread to stop, so its next progress report
        // returns true.
        cancelled = true;
        if( listener != null ) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Checked here and not in onHandleIntent because the worker thread is busy with the
        // download being cancelled. Super still queues the intent.
        if( intent != null ) {
            final String action = intent.getAction();
            if( action != null && action.equals( CANCEL) ) {
                final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                final long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0L );
                // A timestamp of 0 on either side means unset and always matches. With a download
                // stamped 1000, a cancel stamped 999 is ignored, and one stamped 1000 or later
                // applies.
                final boolean isCurrent = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp; 
                // A null source cancels whatever is running, and an empty one never matches.
                // Otherwise the source must equal the current download's source and be current.
                if( fromUri == null || (fromUri.length() > 0 && fromUri.equals( sourceUri ) && isCurrent ) ) {
                    // The worker reports the cancel when the download returns, then goes on with the
                    // queued requests.
                    cancelled = true;
                    if( listener != null ) listener.cancelled = true;
                }
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // A CANCEL was handled in onStartCommand; queued here it is no download request.
        if( CANCEL.equals( intent.getAction() ) ) return;
        // Stored before the download starts so cancels arriving on the main thread can be matched
        // against it.
        cancelled = false;
        sourceUri = intent.getStringExtra( EXTRA_FROM_URI );
        timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0L );
        final String destinationPath = intent.getStringExtra( EXTRA_TO_PATH );
        final String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
        final ArrayList<String> rejectMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );
        if( sourceUri != null && destinationPath != null ) {
            final File downloadFile = startDownload(sourceUri, destinationPath, acceptHeader, rejectMimeTypes, overwrite, intent);

            // Cancellation takes precedence over the returned file, so a cancelled download never
            // reports success.
            if( cancelled ) {
                sendCancelled( sourceUri, intent );
            } else if( downloadFile != null ) {
                sendSuccess( sourceUri, downloadFile.getAbsolutePath(), intent );
            }
        } else {
            // The source may be null in this error broadcast.
            sendError( sourceUri, getString( R.string.error_invalid_parameters ), intent );
        }
    }

    private File startDownload( final String fromUri, final String toFilePath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent ) {
        if( fromUri == null || toFilePath == null )
            return null;

        // A directory destination gets a name guessed from the URI, and a null guess throws
        // instead of broadcasting an error. An existing file with overwrite false returns at once
        // and is reported as success without any download.
        File file = new File(toFilePath);
        if( file.isDirectory() ) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if( filename == null )
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File( file, filename );
        }

        // don't re-write a file that exists and is indicated not to overwrite
        if( !overwrite && file.exists() )
            return file;

        final WifiManager wm = (WifiManager)this.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        final WifiManager.WifiLock wl = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, TAG );

        try {
            if( wl != null ) {
                // The lock is not reference counted, so the single release in finally frees it
                // however acquire went.
                wl.setReferenceCounted( false );
                try {
                    wl.acquire();
                } catch( UnsupportedOperationException uoe ) {
                    // A failed acquire is logged and the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            // Reports the resolved file path, which differs from the request when the destination
            // was a directory.
            sendDownloading( fromUri, file.getAbsolutePath(), intent );

            // Uses a copy of the request so progress broadcasts carry its extras. It is kept in a
            // field so a cancel can reach it.
            listener = new ProgressListener( fromUri, new Intent( intent )  );
            listener.cancelled = cancelled;
            // Progress and cancellation pass through the listener.
            UriDownloader.download( fromUri, file, acceptHeader, unacceptableMimeTypes, listener );
            return file;

        } catch( IOException e ) {
            e.printStackTrace();
            // The exception message may be null.
            sendError( fromUri, e.getMessage(), intent );
        } finally {
            if( wl != null ) {
                // Releases only if acquire actually took the lock.
                if( wl.isHeld() ) wl.release();
            }
        }

        return null;
    }

    private void sendCancelled( String fromUri, Intent requestIntent ) {
        Intent statusIntent = new Intent();
        statusIntent.setAction( BROADCAST_CANCELLED );
        statusIntent.addCategory( CATEGORY_DEFAULT );
        if( requestIntent != null )
            statusIntent.putExtras( requestIntent );
        // Put after the copied request extras, as in every send method, so this value replaces any
        // extra with the same key.
        statusIntent.putExtra( EXTRA_FROM_URI, fromUri );
        broadcastManager.sendBroadcast( statusIntent );
    }

    /**
     * Send error results using a broadcast for this class's results.
     * @param fromUri the downloaded uri
     * @param errorMessage the error message, if any.
     */
    private void sendError( final String fromUri, final String errorMessage, Intent requestIntent ) {
        Intent statusIntent = new Intent();
        statusIntent.setAction( BROADCAST_ERROR );
        statusIntent.addCategory( CATEGORY_DEFAULT );
        if( requestIntent != null )
            statusIntent.putExtras( requestIntent );
        statusIntent.putExtra( EXTRA_FROM_URI, fromUri );
        statusIntent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
        broadcastManager.sendBroadcast( statusIntent );
    }

    /**
     * Forwards progress as local broadcasts and reports cancellation back to UriDownloader through
     * onProgress.
     */
    final class ProgressListener implements UriDownloader.Listener {
        final private String fromUri;
        final private Intent requestIntent;
        private long contentLength;
        volatile boolean cancelled;

        ProgressListener( final String fromUri, final Intent requestIntent ) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /** 5% of the content length, but at least 2 MiB. */
        @Override
        public int getReadIncrement() {
            // For 100,000,000 bytes this gives 5,000,000. For 10 MiB it gives 524,288, so 2 MiB
            // (2,097,152) is used. A zero or negative length also gives 2 MiB.
            return Math.max( (int)(((double)contentLength) * 0.05d), 2 * 1024 * 1024 );
        }

        @Override
        public void setContentLength( long contentLength ) {
            this.contentLength = contentLength;
        }

        @Override
        public boolean onProgress( long readBytes ) {
            // No progress is broadcast after cancellation, and the true return reports it to the
            // downloader.
            if( !cancelled )
                sendProgress( fromUri, readBytes, contentLength, requestIntent );

            return cancelled;
        }
    }

    private void sendDownloading( String fromUri, String toFilePath, Intent requestIntent ) {
        Intent statusIntent = new Intent();
        statusIntent.setAction( BROADCAST_DOWNLOADING );
        statusIntent.addCategory( CATEGORY_DEFAULT );
        if( requestIntent != null )
            statusIntent.putExtras( requestIntent );
        statusIntent.putExtra( EXTRA_FROM_URI, fromUri );
        statusIntent.putExtra( EXTRA_TO_PATH, toFilePath );
        broadcastManager.sendBroadcast( statusIntent );
    }

    private void sendProgress( String fromUri, long readBytes, long contentLength, Intent requestIntent ) {
        Intent statusIntent = new Intent();
        statusIntent.setAction( BROADCAST_PROGRESS );
        statusIntent.addCategory( CATEGORY_DEFAULT );
        if( requestIntent != null )
            statusIntent.putExtras( requestIntent );
        statusIntent.putExtra( EXTRA_FROM_URI, fromUri );
        statusIntent.putExtra( EXTRA_PROGRESS_BYTES, readBytes );
        statusIntent.putExtra( EXTRA_TOTAL_BYTES, contentLength );
        broadcastManager.sendBroadcast( statusIntent );
    }

    private void sendSuccess( String fromUri, String toFilePath, Intent requestIntent ) {
        Intent statusIntent = new Intent();
        statusIntent.setAction( BROADCAST_SUCCESS );
        statusIntent.addCategory( CATEGORY_DEFAULT );
        if( requestIntent != null )
            statusIntent.putExtras( requestIntent );
        statusIntent.putExtra( EXTRA_FROM_URI, fromUri );
        statusIntent.putExtra( EXTRA_TO_PATH, toFilePath );
        broadcastManager.sendBroadcast( statusIntent );
    }

    /** Required parameter containing the URI to download from. */
    public static final String EXTRA_FROM_URI = "com.Torlarel.extra.FROM_URI";

    /** Required parameter containing the file path to download to. */
    public static final String EXTRA_TO_PATH = "com.Torlarel.extra.TO_PATH";

    /** Optional timestamp; a cancellation older than the current download's timestamp is ignored. */
    public static final String EXTRA_TIMESTAMP = "com.Torlarel.extra.TIMESTAMP";

    /** Optional Accept header used when downloading. */
    public static final String EXTRA_ACCEPT_HEADER = "com.Torlarel.extra.ACCEPT_HEADER";

    /**
     * Whether to overwrite an existing file; defaults to true.
     */
    public static final String EXTRA_OVERWRITE = "com.Torlarel.extra.OVERWRITE";

    /**
     * A list of MIME types that should be considered an error if encountered
     * during a download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Torlarel.extra.UNACCEPTABLE_MIME_TYPES";

    /** Category added to every broadcast of this service. */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /** Request action indicating the originator wishes to cancel the ongoing download. */
    public static final String CANCEL = "com.Torlarel.FileDownloader.action.CANCEL";

    /** Local broadcast action indicating a download has started. */
    public static final String BROADCAST_DOWNLOADING = "com.Torlarel.FileDownloader.broadcast.DOWNLOADING";

    /** Local broadcast action indicating download progress. */
    public static final String BROADCAST_PROGRESS = "com.Torlarel.FileDownloader.broadcast.PROGRESS";
    /**
     * Local broadcast extra containing the number of bytes read so far as a long number.
     * Can be used to post a progress bar.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.Torlarel.extra.PROGRESS_BYTES";
    /**
     * Local broadcast extra containing the number of bytes that will be downloaded as a long number.
     * Can be used to post a progress bar.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.Torlarel.extra.TOTAL_BYTES";

    /** Local broadcast action indicating this service has downloaded the file successfully. */
    public static final String BROADCAST_SUCCESS = "com.Torlarel.FileDownloader.broadcast.DOWNLOADED";

    /** Local broadcast action indicating this service has failed to download an URI. */
    public static final String BROADCAST_ERROR = "com.Torlarel.FileDownloader.broadcast.ERROR";
    /** Local broadcast extra containing the error message of a failed request. */
    public static final String EXTRA_ERROR_MESSAGE = "com.Torlarel.extra.ERROR_MESSAGE";

    /** Local broadcast action indicating this service has not downloaded an uri due to an act of cancellation. */
    public static final String BROADCAST_CANCELLED = "com.Torlarel.FileDownloader.broadcast.CANCELLED";

    /** Local broadcast manager service to dispatch our broadcast events. */
    private LocalBroadcastManager broadcastManager;

    /** The current cancellation is valid only for the download with this source URI, if set. */
    private volatile String sourceUri;
    /** Timestamp of the current download; cancellations older than it are ignored, if set. */
    private volatile long timestamp;
    /** Flag set during active downloads to cancel */
    private volatile boolean cancelled;
    /**
     * Replaced for each download. Cancels set its flag as well as the service's.
     */
    ProgressListener listener;

    /** Tag of the Wi-Fi lock held during a download. */
    private static final String TAG = "Example-FileDownloader";

}
