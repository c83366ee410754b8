package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a download that finished for a cache file other than the service's current one, in that file.
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.weldero.nispeyhussle.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.weldero.nispeyhussle.extra.";
    /** An id of its own, so stopping does not remove the service's download notification. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // Any other action skips the work and replies ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            try {
                // The map in memory is newer than its file, if that cache is still registered.
                AudioCacheMap map = AudioCacheService.getCache(file);
                // read throws FileNotFoundException when the file is gone, and that becomes
                // CANCELLED.
                if (map == null) map = AudioCacheMap.read(this, file);
                // Only the file's name is kept; getPath rebuilds the full path from the cache
                // directory.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // The state is set last, so an attached status listener already sees the file name
                // and the cached flag.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Written back even when the map came from the registry, so the file matches the
                // map in memory.
                map.write(this, file);
                result = "SAVED";
            } catch (FileNotFoundException e) {
                // That cache file no longer exists, so there is nothing to record the download in.
                result = "CANCELLED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        // Only SAVED carries the path and the autoplay extras; the other replies carry just the
        // key.
        if ("SAVED".equals(result)) {
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // May be null; it is passed on unchanged.
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
