/*
 * Looks up live listener and song stats for a stream on a background thread and reports them to a
 * MediaCallback. load resolves the stats page against the stream's host, fetches it, pulls out the
 * body text and splits it into StreamStats. Every failure goes through fail, which records a
 * message and a code and returns the shared empty stats. onPostExecute then reports the error, if
 * one was recorded, before handing over the stats.
 */
package com.soldeno.sabyan.gambus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style stats page /7.html from the host of a stream url. Its body is one
 * line: current listeners, status, peak listeners, max listeners, unique listeners, bitrate (kbps)
 * and song title, comma-separated; the title may itself hold commas.
 */
final class RemoteInfoTask extends TrackInfoTask<String, StreamStats> {

    /** The page has no body. */
    static final int ERROR_NO_STATS = -1;
    /** The page could not be fetched (bad url, network error, HTTP error status). */
    static final int ERROR_FETCH = -2;
    /** The body is not a stats line (fewer than seven fields, or a count that is not a number). */
    static final int ERROR_BAD_LINE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final MediaInfoLoader.MediaCallback callback;
    private String errorMessage;
    private int errorCode;

    RemoteInfoTask(MediaInfoLoader.MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats load(String url) {
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            return fail(String.valueOf(e), ERROR_FETCH);
        }
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return fail(url, ERROR_NO_STATS);
        // The limit of 7 leaves any further commas in the title: "5,1,10,100,4,128,Artist, Song"
        // gives fields[6] = "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7)
            return fail(url, ERROR_BAD_LINE);
        try {
            return new StreamStats(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(url, ERROR_BAD_LINE);
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // All error codes are negative, so 0 means load succeeded. On failure the callback gets
        // onError and then onLoaded with StreamStats.empty().
        if (errorCode != 0)
            callback.onError(errorMessage, errorCode);
        callback.onLoaded(stats);
    }

    private StreamStats fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return StreamStats.empty();
    }

    private static int number(String field) {
        // Trims first, so " 128" parses. A non-number throws NumberFormatException, which load
        // turns into ERROR_BAD_LINE.
        return Integer.parseInt(field.trim());
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // SHOUTcast servers answer other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // AsyncTasks run one at a time, so a silent host must not hold up the others.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // HttpURLConnection throws an IOException here for an error status, which load reports
            // as ERROR_FETCH.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
