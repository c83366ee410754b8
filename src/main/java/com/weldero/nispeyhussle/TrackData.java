package com.weldero.nispeyhussle;

/**
 * The figures of a SHOUTcast-style status page (/7.html). empty() stands for "nothing could be
 * read"; callers compare it by identity.
 */
final class TrackData {
    /**
     * Callers test for this instance by identity, so a new TrackData holding the same values does
     * not count as empty.
     */
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    // Arguments in the order of the page's fields.
    TrackData(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static TrackData empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        // The constructor accepts null, but readers always get a string.
        return streamTitle != null ? streamTitle : "";
    }
}
