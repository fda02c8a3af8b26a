/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the item, folder and type, calls setSound, and turns success or any
 * exception into a local broadcast. setSound first picks the public directory and media-store flag
 * for the type, then gets an input stream, and only then writes the file, registers it and sets it
 * as the default. Its finally block closes the input and removes any temporary download, whatever
 * the outcome.
 */
package com.soldeno.sabyan.gambus;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its bytes (from the assets
 * under AUDIO_FOLDER for a bundled track, else downloaded) into the public sounds directory of
 * that type, adds the file to the media store and makes it the default sound of the type. Then
 * broadcasts RINGTONE_SET, or ERROR with EXTRA_ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.soldeno.sabyan.gambus.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.soldeno.sabyan.gambus.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        Intent reply;
        try {
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            reply = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            reply = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    "Could not set " + (item != null ? item.title : "the track") + ": " + e);
        }
        // This is a local broadcast, so receivers must register through LocalBroadcastManager to
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                dirName = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirName = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("unknown sound type " + type);
        }
        // The uri's last segment names the copied file and supplies the MIME extension: for
        // .../shows/Song.mp3 it is Song.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();

        // The bytes (the asset, the cached copy or a download) are had before anything is written,
        // so a track that cannot be read or downloaded leaves the media store and the sound settings as they were.
        File download = null;
        InputStream in;
        // For an asset, the uri is a path inside folder. An item that is neither an asset nor
        // remote ends as a FileNotFoundException.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.isRemote() && AudioCacheService.getCachedFile(item.uri) != null) {
            in = new FileInputStream(AudioCacheService.getCachedFile(item.uri));
        } else if (item.isRemote()) {
            // The download goes to the app's cache directory under the track's name and is deleted
            // in the finally block once it has been copied.
            download = new File(getCacheDir(), name);
            DownloadUtils.download(item.uri, download, "audio/*", null, null);
            in = new FileInputStream(download);
        } else {
            throw new FileNotFoundException(item.uri);
        }

        try {
            // With no dot, lastIndexOf is -1 and the whole name is looked up. An unknown extension
            // leaves mimeType null, and audio/mpeg is used instead.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file under <external>/<dirName>
                // and the bytes go in through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("the media store did not take " + name);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot create " + dir);
                // FileOutputStream truncates an existing file of the same name, so setting the
                // same track again overwrites it.
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A track set before has an entry for this file already; it is replaced.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("the media store did not take " + file);
            }
            // uri is the new media-store entry from either branch; the default sound of the chosen
            // type then points at it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // Runs even when the copy or the media store fails, so the source stream is never left
            // open.
            in.close();
            if (download != null)
                download.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes neither stream; the callers own both.
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);
    }
}
