package com.weldero.nispeyhussle;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Copies a track into the public Ringtones, Notifications or Alarms folder and makes it that
// type's default sound; the work runs on the IntentService worker thread.
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.weldero.nispeyhussle.SetRingtoneService.";

    /** extras in the start intent */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** broadcasts */
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    // NOTE: DON'T DELETE THIS CONSTRUCTOR, OR YOU'LL GET AN EXCEPTION
    public SetRingtoneService() {
        // The name is used for the IntentService worker thread.
        super(SetRingtoneService.class.getSimpleName());
    }

    // Called in the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when the process is restarted; there is nothing to copy
        // then.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means the phone ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        File file = null;
        Uri uri = null;
        try {
            // The copy keeps the last segment of the item path, e.g. "sounds/bell.mp3" gives
            // "bell.mp3".
            final String name = (item != null) ? Uri.parse(item.path).getLastPathSegment() : null;
            final String directory = publicDirectory(type);
            // Only local or downloadable items are copied; any other item, an unhandled type or a
            // path with no segment ends in BROADCAST_ERROR.
            if (name != null && directory != null && (item.isLocal() || item.isDownloadable())) {
                // Opened before anything is written, so a missing source leaves no entry behind.
                try (InputStream in = item.isLocal() ? openAsset(folder, item.path) : download(item.path)) {
                    final ContentValues values = soundValues(name, item.title, type);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Scoped storage refuses a path: the media store places the file in the
                        // folder and hands out the stream to write it.
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        // The bare folder name, such as "Ringtones", is taken as a path relative
                        // to shared storage.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                        // uri is kept before the copy so that a failed write still removes the row
                        // below.
                        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                    else {
                        final File dir = Environment.getExternalStoragePublicDirectory(directory);
                        // mkdirs returns false when the folder already exists; a real failure
                        // surfaces when the stream is opened.
                        dir.mkdirs();
                        file = new File(dir, name);
                        copy(in, new FileOutputStream(file));
                        // Before Q the row points at the written file through its DATA path.
                        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    }
                }
                // A null insert result leaves set false, so the copied file is deleted below.
                if (uri != null) {
                    // Needs the WRITE_SETTINGS grant; without it the SecurityException lands in
                    // the catch.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers a failed copy as well as a refused MediaStore insert or settings write.
            e.printStackTrace();
        }
        if (!set) {
            // Don't leave a half-written or unregistered copy behind.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
        }

        // Every non-null request ends in exactly one of the two broadcasts.
        final Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category set, a receiver's filter must list CATEGORY_DEFAULT too, or it won't
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // The public folder for a RingtoneManager type, or null for a type we don't handle.
    private static String publicDirectory(int type) {
        // Any other value, such as TYPE_ALL, yields null and the request fails.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    // Local items live at assets/<folder>/<path>; an empty folder means the assets root.
    private InputStream openAsset(String folder, String path) throws IOException {
        // Folder "sounds" and path "bell.ogg" give "sounds/bell.ogg".
        final String assetPath = (folder == null || folder.isEmpty()) ? path : folder + "/" + path;
        return getAssets().open(assetPath);
    }

    private static InputStream download(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; any status but 200 is an error, and the connection is
        // dropped before throwing.
        final int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    // Closes the output; the caller closes the input.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // 8 KiB per read; the last chunk may be shorter, so only count bytes are written.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closed here, before the caller registers the row or sets the default, so the data is
            // complete by then.
            out.close();
        }
    }

    // The media store row for a sound, flagged for the given type.
    private static ContentValues soundValues(String name, String title, int type) {
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null) ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of the three flags is true, because publicDirectory has already rejected
        // every other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }
}
