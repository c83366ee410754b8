/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build Intents (newLoadIntent for loads)
 * whose action picks the branch in onHandleIntent. loadPlaylist and savePlaylist do the file work
 * through Playlist.PlaylistLoader, and expansion rebuilds the shared current playlist from
 * string-array resources through Playlist.PlaylistExpander. Each stage writes a PlaylistStatus to
 * shared preferences, so the static is-helpers can read progress from any ContextWrapper. A CANCEL
 * intent is acted on in onStartCommand on the main thread, ahead of the queued work, by flagging
 * the service and halting the active loader or expander.
 */
package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists; the work itself runs on the IntentService worker thread.
public class Audio512875_PlaylistManager extends IntentService {

    /** Prefix for all broadcast action identifiers. Allows us to filter the Intents that the BroadcastReceiver receives. */
    private static final String PKG = "com.weldero.nispeyhussle";
    /**
     * Every broadcast action below starts with this prefix; broadcasts carry
     * Intent.CATEGORY_DEFAULT and go through LocalBroadcastManager, so they reach only receivers
     * registered in this app's process.
     */
    public static final String BROADCAST_PREFIX = PKG + ".Audio512875.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Prefix for PlaylistManager action identifiers. */
    private static final String PLAYLIST_MANAGER_PREFIX = PKG + ".Audio512875.PlaylistManager.";

    /** Prefix for PlaylistManager Intent extras. */
    private static final String EXTRA_PREFIX = PKG + ".PlaylistManager.extra.";

    /** extras in broadcast intents */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * EXTRA_STATUS holds a PlaylistStatus name(), which PlaylistStatus.valueOf turns back into the
     * constant; EXTRA_PLAYLIST_ID holds the playlist's id field.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** extras in load intent */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** extras in expand intent */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Request actions are private; only the load request has a factory here, and a CANCEL request
     * is handled in onStartCommand before it is queued for the worker.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    /** Our status is kept in these shared preferences. */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = PKG + ".Audio512875.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Loader for the most recent load or save; volatile because onStartCommand and onDestroy run
     * on the main thread and may mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared, so every later load or expand handled by
     * this service instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set, used to fill EXTRA_STATUS; the static helpers read
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // NOTE: DON'T DELETE THIS CONSTRUCTOR, OR YOU'LL GET AN EXCEPTION
    public Audio512875_PlaylistManager() {
        super(Audio512875_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra, onHandleIntent would apply a one-day limit.
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio512875_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    // Returns the loaded playlist, or null if it couldn't be loaded or is too old.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null; // will set below, if everything succeeds
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // now is captured before open(), so time spent opening the file is not counted in
                // elapsed.
                long now = System.currentTimeMillis();
                storage.open(Audio512875_PlaylistManager.this, filename);
                // The loader can be cancelled from onStartCommand or onDestroy while open() runs;
                // the caller then sets CANCELLED_LOADING. A failed loader is ERROR_LOADING.
                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long elapsed = now - storage.timestamp; // How old is the playlist?
                // With maxAgeMilliSecs of 86400000 and a timestamp 90000000 ms before now, elapsed
                // is 90000000 and the playlist is STALE; a timestamp in the future gives a
                // negative elapsed and is also STALE, while a max age of 0 or less skips the
                // check.
                if ((maxAgeMilliSecs > 0) && ((elapsed < 0) || (elapsed > maxAgeMilliSecs))) { // It's too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a successful read sets FRESH and hands the playlist to AudioService; a
                // FileNotFoundException maps to NOT_FOUND and any other IOException to
                // ERROR_LOADING, both returning null. The FileNotFoundException catch must stay
                // ahead of IOException, its superclass.
                playlist = storage.read(Audio512875_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // Returns UNKNOWN when no status has been stored yet; a stored string that isn't a
            // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Lets other code supply the playlist that the next SAVE or EXPAND request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast, and no file is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This loader wraps the playlist to write rather than opening a file; keeping it in the
        // field lets onDestroy see it, though onDestroy leaves it alone while the status is
        // SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                // On success SAVED is set and the filename is broadcast; an IOException falls
                // through to the ERROR_SAVING path below.
                storage.write(Audio512875_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intSuccess = new Intent();
                intSuccess.setAction(BROADCAST_PLAYLIST_SAVED);
                intSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                intSuccess.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intSuccess);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, and commit() writes synchronously, so the new status is stored
     * before setStatus returns and getStatus from any ContextWrapper reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so setStatus must run before this for the
     * broadcast to carry the right reason; null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error happened
        Intent intError = new Intent();
        intError.setAction(BROADCAST_PLAYLIST_ERROR);
        intError.addCategory(Intent.CATEGORY_DEFAULT);
        intError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * isLoading and isSaving both return true during EXPANDING as well as in their own state; an
     * expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every broadcast helper can use it; onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(Audio512875_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is left running while the status is SAVING; otherwise a loader
        // still opening or reading is marked CANCELLED, which loadPlaylist and onHandleIntent see
        // through isCancelled().
        if (status != PlaylistStatus.SAVING && storage != null) { // see if we have any running loads
            if (storage.isOpening() || storage.isReading()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel a currently-running load
            }
        }
        if (expander != null) { // see if we have a running async expansion
            if (expander.isStarted() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called in the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // one day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loadPlaylist returns and overrides whatever status the
            // load set, FRESH included; currentPlaylist is left unchanged even if the read
            // succeeded.
            if (cancelled || (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A loaded playlist becomes currentPlaylist before the LOADED broadcast is sent, so
            // receivers calling getCurrentPlaylist get it.
            if (playlist != null) {
                if (playlist != null) { // everything succeeded, we have a playlist
                    // Tell any listeners
                    Intent intSuccess = new Intent();
                    intSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                    intSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intSuccess.putExtra(EXTRA_FILENAME, filename);
                    intSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intSuccess);
                }
            } else {
                Intent intFail = new Intent();
                intFail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intFail.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                intFail.putExtra(EXTRA_STATUS, status.name());
                intFail.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intFail);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The expansion starts from the current playlist as it is now; with none set, the
            // request ends with ERROR_EXPANDING and an error broadcast carrying neither filename
            // nor id.
            final Playlist oldPlaylist = currentPlaylist;
            Playlist playlist = null;
            String oldPlaylistId = null;
            // We need a playlist to expand, and resources containing the fields and metadata
            if (oldPlaylist != null) {
                oldPlaylistId = oldPlaylist.id;
                // Each of the four ids must name a string-array resource; 0 is the default for a
                // missing extra, and getStringArray throws Resources.NotFoundException for an id
                // it cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                String nameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is allowed unless the name is the empty string; a null name still passes
                // this test, and savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(nameToSaveAs))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res;
                // A CANCEL handled earlier in this instance stops the request before any resources
                // are read.
                if (cancelled) { // on the way out
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null && (res = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] fileNames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Fill-in info from current playlist
                        expander.startTime = oldPlaylist.startTime;
                        expander.format = oldPlaylist.format;
                        expander.description = oldPlaylist.description;
                        expander.author = oldPlaylist.author;
                        // The expander takes id and title through its constructor and the metadata
                        // copied above, then builds the new playlist from the four arrays.
                        playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation wins over a result: if the expander was cancelled, any built
                // playlist is discarded and the old one stays current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) { // success!!!
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the outgoing playlist before currentPlaylist is
                    // switched to the new one below.
                    AudioService.onPlaylistReplaced(oldPlaylist);

                    // Tell everybody
                    if (playlist != null) { // everything succeeded, we have a playlist
                        // Tell any listeners
                        Intent intSuccess = new Intent();
                        intSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intSuccess);
                    }

                    // The save runs on this same worker thread after the EXPANDED broadcast,
                    // moving the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, nameToSaveAs);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself and uses whatever currentPlaylist holds now;
            // with none, it ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing else to do, we're already cancelled on onStartCommand(), but this is here as a reminder
            return;
        }
    }

    // NOTE: cancelling is handled here, before super.onStartCommand() queues the intent for the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may be mid-request, so halting
                // works through state the worker checks: the loader's CANCELLED state and the
                // expander's cancel().
                cancelled = true;
                if (storage != null) { // Force the loader to halt, if a playlist is currently being loaded
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) { // Force the expander to halt
                    expander.cancel();
                }
                // stopSelf() asks the system to stop this service, which leads to onDestroy.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent on the worker thread, CANCEL intents
        // included.
        return super.onStartCommand(intent, flags, startId);
    }

}
