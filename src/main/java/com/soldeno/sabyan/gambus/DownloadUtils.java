/*
 * Performs a blocking download on the calling thread. It checks the status and mime type before
 * any bytes are written, then streams the body to the file in 16 KB reads. The listener gets the
 * size once and progress every threshold bytes, and its onProgress return value can end the loop.
 * The connection is always disconnected, including on exceptions.
 */
package com.soldeno.sabyan.gambus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP downloads with HttpURLConnection.
 */
public final class DownloadUtils {

    /** Receives the size and the progress of a download. */
    public interface Listener {
        /** The number of bytes between two progress updates. */
        int getUpdateThreshold();
        /** @return true to stop the download. */
        boolean onProgress(long bytes);
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads fromUri into the file to.
     *
     * @throws IOException when the request fails, the response is not 2xx, or its mime type is
     *                     one of badMimeTypes.
     */
    public static void download(String fromUri, File to, String acceptHeader,
            Collection<String> badMimeTypes, Listener listener) throws IOException {
        // Opening the connection sends nothing; the request goes out at getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Only 2xx passes. Redirects that HttpURLConnection does not follow by itself, such as
            // a switch between http and https, arrive here as 3xx and fail.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + fromUri);
            String mimeType = connection.getContentType();
            if (mimeType != null && badMimeTypes != null) {
                // The parameters are dropped before comparing. For example, "audio/x-mpegurl;
                // charset=utf-8" becomes "audio/x-mpegurl", and the comparison ignores case.
                String type = mimeType.split(";")[0].trim();
                for (String bad : badMimeTypes) {
                    if (type.equalsIgnoreCase(bad))
                        throw new IOException("Unacceptable mime type " + type + ": " + fromUri);
                }
            }
            if (listener != null)
                listener.setTotalBytes(connection.getContentLengthLong());
            File dir = to.getParentFile();
            // The parent directories are created so FileOutputStream can open a file in a cache
            // subfolder that does not exist yet.
            if (dir != null && !dir.exists())
                dir.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0, reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // Progress is reported when at least a threshold's worth of bytes has arrived
                    // since the last report. With a threshold of 4096 and 3000-byte reads, reports
                    // come at 6000 and 12000, but not at 3000 or 9000.
                    if (listener != null && total - reported >= listener.getUpdateThreshold()) {
                        reported = total;
                        // Stopping returns normally, with no exception and a partly written file,
                        // so the caller has to check its own cancel flag.
                        if (listener.onProgress(total))
                            return;
                    }
                }
                // A final report covers the tail bytes since the last threshold crossing, so the
                // listener's last value equals the full byte count.
                if (listener != null && reported != total)
                    listener.onProgress(total);
            }
        } finally {
            connection.disconnect();
        }
    }
}
