package com.weldero.nispeyhussle;

// One record of the audio cache, kept per URL by AudioCacheMap.
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every record starts at NONE, so a URL the cache has never seen reads as not cached.
     */
    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file inside the cache directory; empty until a download is queued. */
    public String fileName = "";
    /** True while the downloaded file is present and kept. */
    public boolean merged;
    public int progress;

    /** A fresh record for a URL the cache does not know. */
    public static CacheItem empty() {
        // A new object on every call, so changing one record never touches another.
        return new CacheItem();
    }
}
