package com.weldero.nispeyhussle;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year of a file, as read by AssetInfoTask, MetadataInfoTask and AudioService.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the three keys from a retriever whose data source is set; null when all are empty.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // The lengths are summed, so a single non-empty key is enough to return the info.
        return info.artist.length() + info.album.length() + info.year.length() > 0 ? info : null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch is there because release() declares IOException.
            retriever.release();
        } catch (IOException ex) {
            // nothing is left to free
        }
    }

    private static String text(String value) {
        // A missing key becomes "" so the length check in read cannot meet null.
        return value != null ? value : "";
    }
}
