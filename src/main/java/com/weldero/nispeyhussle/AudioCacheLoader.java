package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache map from the named internal file and registers it with AudioCacheService.putCache.
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.weldero.nispeyhussle.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.weldero.nispeyhussle.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.weldero.nispeyhussle.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, file);
            // Registered before LOADED goes out: the service's receiver takes the map from the registry.
            AudioCacheService.putCache(file, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR, so a receiver filters on
        // the full action.
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        // Every category of an intent must be in the receiver's filter, so the filters have to
        // list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, file);
        // Echoed, because the receiver handles a quiet merge differently from a load.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
