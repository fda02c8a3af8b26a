package com.soldeno.sabyan.gambus;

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
 * An IntentService subclass for handling asynchronous file download requests in a service on a
 * separate handler thread.
 * <p/>
 * To start a download use startService() with the extras EXTRA_FROM_URI and EXTRA_TO_PATH.<br>
 * To listen for download status register a receiver with the local broadcast manager.<br>
 * <p/>
 * To cancel a download, use startService() with the action ACTION_CANCEL. The broadcast sent when
 * a file is cancelled includes the same extras bundle supplied in the request.<br>
 * <p/>
 * Successful downloads send an intent with the download URL in the extra EXTRA_FROM_URI and
 * the file downloaded to in EXTRA_TO_PATH.
 * NOTE: The request intent's extras will be copied to all broadcasts sent by this service.
 */
public class FileDownloader extends IntentService {
    /* Intents that this service accepts */
    public static final String ACTION_CANCEL = "com.soldeno.sabyan.gambus.FileDownloader.action.CANCEL";

    /** This service broadcasts these intents (with the FROM_URI extra) to listeners */
    public static final String BROADCAST_DOWNLOADING = "com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.soldeno.sabyan.gambus.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.soldeno.sabyan.gambus.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.soldeno.sabyan.gambus.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.soldeno.sabyan.gambus.FileDownloader.broadcast.ERROR";

    /**
     * The URL to download. For the ACTION_CANCEL intent: the currently downloading URL, or null
     * to cancel whatever is downloading.
     */
    public static final String EXTRA_FROM_URI = "com.soldeno.sabyan.gambus.extra.FROM_URI";
    /** The local path to download to. */
    public static final String EXTRA_TO_PATH = "com.soldeno.sabyan.gambus.extra.TO_PATH";
    /** An optional Accept header value for the request. */
    public static final String EXTRA_ACCEPT_HEADER = "com.soldeno.sabyan.gambus.extra.ACCEPT_HEADER";
    /** An optional list of mime types that should not be downloaded. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soldeno.sabyan.gambus.extra.UNACCEPTABLE_MIME_TYPES";
    /** Whether an existing file should be overwritten, defaults to true. */
    public static final String EXTRA_OVERWRITE = "com.soldeno.sabyan.gambus.extra.OVERWRITE";
    /**
     * Extra for the ACTION_CANCEL intent: The timestamp that the cancelled download should be
     * compared against in order to be cancelled. If the current timestamp is greater than the
     * cancel request's timestamp, the cancel request will have no effect. Supplying a valid
     * timestamp (non-zero) value will cause this timestamp to be compared against the current
     * service status before cancelling.
     */
    public static final String EXTRA_TIMESTAMP = "com.soldeno.sabyan.gambus.extra.TIMESTAMP";
    /**
     * This extra is only sent with {@link #BROADCAST_ERROR} intents. It contains the exception
     * message that caused the error.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE";
    /** For the BROADCAST_PROGRESS intent: The downloaded bytes so far. */
    public static final String EXTRA_PROGRESS_BYTES = "com.soldeno.sabyan.gambus.extra.PROGRESS_BYTES";
    /** For the BROADCAST_PROGRESS intent: The total bytes to download. */
    public static final String EXTRA_TOTAL_BYTES = "com.soldeno.sabyan.gambus.extra.TOTAL_BYTES";

    private volatile long timestamp;
    /** The URI that the service is currently downloading */
    private volatile String downloadUri;
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download to stop at its next progress callback when the service is
        // destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long intentStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero stamp on either side skips the comparison. Otherwise the cancel applies
                // only when its stamp is at least the running request's: running 100 with cancel
                // 90 is ignored, cancel 100 or 120 applies.
                final boolean timestampOk = intentStamp == 0 || timestamp == 0 || intentStamp >= timestamp;
                // A null URI cancels whatever is running. An empty URI never matches. Any other
                // URI must equal the one being downloaded now.
                if (uri == null ||
                        (uri.length() > 0 && uri.equals(downloadUri) && timestampOk)) {
                    // Both flags are needed: the listener flag stops the transfer at its next
                    // progress callback, and the service flag makes onHandleIntent report a cancel
                    // instead of success.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // downloadUri is null here when a null-URI cancel arrives before any download
                    // has started.
                    broadcastCancelled(downloadUri, intent);
                    // Leads to onDestroy, which sets both flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Concrete implementation of {@link DownloadUtils.Listener}. Also supplies a minimum progress
     * bytes interval between updates.
     */
    private final class ProgressListener implements DownloadUtils.Listener {
        volatile boolean cancelled;
        private String sourceUri;
        private long totalBytes;
        private Intent requestIntent;

        ProgressListener(String sourceUri, Intent intent) {
            this.sourceUri = sourceUri;
            requestIntent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // At least 5% of the total or 2 MiB, whichever is larger. For 100 MiB total that is 5
            // MiB, for 10 MiB it is 2 MiB, and for an unknown total of 0 it is 2 MiB.
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(sourceUri, downloadedBytes, totalBytes, requestIntent);
            }
            // The flag goes back to DownloadUtils on every update. Once set, no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; queued here, it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Stored before downloading so cancel requests arriving meanwhile can be compared against
        // it. 0 means the request had no stamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or a target nothing is downloaded; only an error is broadcast.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(downloadUri,
                toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before success because downloadFile still returns the file after a cancelled
        // transfer. A cancelled download never reports DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // null means an IOException, which was already broadcast as an error.
        if (downloadedFile != null)
            broadcastDownloaded(downloadUri, downloadedFile.getAbsolutePath(), intent);
    }

    /**
     * Blocking call to download a file. This will notify progress using a local broadcast.
     *
     * @param fromUri The URI to download.
     * @param toPath Final download path, an existing file or directory or, if it doesn't exist,
     *               a filename. For an existing directory the filename is guessed from the URI.
     * @param acceptHeader An optional Accept header value, can be null.
     * @param unacceptableMimeTypes An optional list of string mime types that should be aborted.
     * @param overwrite true to overwrite existing files
     * @param intent The request intent whose extras are copied to the broadcasts.
     * @return The downloaded or already existing file, or null if the download failed.
     * @throws IllegalArgumentException if unable to guess the local filename.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For an existing directory the file name comes from the URI; otherwise toPath itself is
        // the target file.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                toFile = new File(toFile, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // An existing file is returned untouched and is then reported as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;

        final WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock lock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // acquires ran.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire does not stop the download; it just runs without the lock.
                    e.printStackTrace();
                }
            }
            toPath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPath, intent);
            // Assigned before the blocking call so a cancel from the main thread can reach it. The
            // copied intent gives progress broadcasts their own extras.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadUtils.download(fromUri, toFile, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        }
        finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (lock != null && lock.isHeld())
                lock.release();
        }
    }

    private void broadcastDownloading(String uri, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the explicit extras below overwrite keys of the same name.
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String uri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String uri, long downloadedBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
}
