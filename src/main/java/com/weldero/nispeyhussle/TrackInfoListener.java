package com.weldero.nispeyhussle;

/**
 * Gets the result of AssetInfoTask or MetadataInfoTask on the main thread; null when nothing
 * could be read.
 */
interface TrackInfoListener {
    /**
     * Runs on the main thread, so it may touch views, but it must check info for null first.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
