package com.weldero.nispeyhussle;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a file path or an http(s) URL.
 */
final class MetadataInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first path is read.
        final String path = paths[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes only local paths; URLs need the form with headers.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException ex) {
            // Unreadable sources throw here, e.g. IllegalArgumentException, and the listener then
            // gets null.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
