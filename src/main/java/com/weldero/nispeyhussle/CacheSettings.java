package com.weldero.nispeyhussle;

import android.os.Environment;

// The cache's two settings. There is no settings screen, so they are plain fields with their defaults.
public class CacheSettings {

    /** Keep downloaded files once they are cached. */
    static boolean keepFiles = true;
    /** Start queued downloads again when the list is synced with the cache. */
    static boolean autoDownload = false;

    /** The cache directory lives on external storage, so it must be mounted. */
    public static boolean isStorageReady() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or absent storage reports not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean keepFiles() {
        return keepFiles;
    }

    public static boolean autoDownload() {
        return autoDownload;
    }
}
