package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// Writes the cache map registered under a file name (AudioCacheService.getCache) to that internal file.
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.weldero.nispeyhussle.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.weldero.nispeyhussle.AudioCacheSaver.broadcast.";
    /** An id of its own, so stopping does not remove the service's download notification. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
        // The base class hands the intent to onHandleIntent on its worker thread and stops itself
        // once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        // The map is taken from the registry, so it must be registered with putCache before this
        // service starts.
        final AudioCacheMap map = AudioCacheService.getCache(file);
        String result;
        if (map == null) {
            // Nothing registered under that name, so there is nothing to save.
            result = "CANCELLED";
        } else {
            try {
                map.write(this, file);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // true removes this service's own notification; the download notification has a different
        // id and stays.
        stopForeground(true);
        // The action ends in SAVED, CANCELLED or ERROR.
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
