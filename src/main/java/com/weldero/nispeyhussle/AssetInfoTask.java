/*
 * Builds a TrackInfo from one asset descriptor. doInBackground reads it with
 * MediaMetadataRetriever, and onPostExecute passes the result to the listener given at
 * construction; that result is null when the retriever threw.
 */
package com.weldero.nispeyhussle;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset opened by the caller; the descriptor is closed here.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException ex) {
            // A source the retriever cannot read throws a RuntimeException, and the listener then
            // gets null rather than a partial result.
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed either way.
            TrackInfo.release(retriever);
            try {
                file.close();
            } catch (IOException ex) {
                // already unusable
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
