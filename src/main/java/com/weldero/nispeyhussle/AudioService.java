package com.weldero.nispeyhussle;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plays the items of the current playlist with MediaPlayer. Clients bind to read its state and
 * hand it a playlist, and start it with the action intents to control playback; every change is
 * reported through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.weldero.nispeyhussle.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.weldero.nispeyhussle.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.weldero.nispeyhussle.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, so the playlist managers can reach it through the static callbacks.
     * Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /** Where setPlaylist starts playing when auto start is on. */
    public int startIndex;
    private boolean autoStart = false;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private MediaPlayer player;
    /** The item whose data source is in the player; null when stopped. */
    private AudioItem loadedItem;
    private boolean prepared;
    /** A PLAY that waits for the playlist manager to load the playlist it names. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(final MediaPlayer mediaPlayer) {
            // Set first, so position, duration and seekTo work from this point on.
            prepared = true;
            // loadedItem is the item just prepared: startItem sets it before prepareAsync, and
            // every new item gets a new player.
            readMetadata(loadedItem);
            // A pause asked for while preparing keeps the track paused; resume starts it.
            if (state == PlayerState.Preparing) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(final MediaPlayer mediaPlayer) {
            // The playlist decides by its repeat and shuffle modes what comes next; -1 means the
            // end of the list.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            // currentItem is null past the end of the list, and that ends both playback and the
            // service.
            final AudioItem next = playlist.currentItem();
            if (next != null) {
                startItem(next);
            }
            else {
                stopPlayer();
                stopSelf();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
            fail("media error " + what + ", " + extra);
            // Handled here, so MediaPlayer does not call the completion listener as well.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before the state is cleared, so no callback arrives for a
        // released player.
        releasePlayer();
        loadedItem = null;
        state = PlayerState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        // Drops playlist deliveries that were posted but have not run yet, so they never reach a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if the field still points here, so a newer instance stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A missing extra keeps the type set earlier.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent.
        final String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given; playIndex then falls back to the current item, then to
            // startIndex.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Sent after a download when the screen may be gone: if this service no longer holds
            // the named playlist, the manager loads it and onPlaylistLoaded plays the track.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled intent drops the wait, and nothing plays.
                    pendingPlaylistId = null;
                    pendingIndex = -1;
                }
            }
            else {
                playIndex(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayer();
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The index from before the move, so playIfMoved can tell whether previous
                // actually moved.
                final int before = playlist.currentIndex();
                playlist.previous();
                playIfMoved(before);
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                final int before = playlist.currentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playIfMoved(before);
            }
        }
        // START comes only with bindService; there is nothing to do for it here.
        return START_NOT_STICKY;
    }

    public Playlist playlist() {
        return playlist;
    }

    /**
     * Takes over the playlist without interrupting the track in the player; with auto start on it
     * then plays the item at startIndex.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        usePlaylist(newPlaylist);
        if (autoStart && newPlaylist != null) {
            playIndex(startIndex);
        }
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return state;
    }

    /** The playback position in ms, or -1 when no track is prepared. */
    public int position() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track length in ms, or -1 when no track is prepared. */
    public int duration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isStreaming() {
        return loadedItem != null && loadedItem.isStream();
    }

    public boolean hasTrack() {
        return loadedItem != null;
    }

    public Playlist.RepeatMode repeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode shuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Kept on the playlist, where advance reads it. */
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /** The item in the player (playing, paused or preparing), or null when stopped. */
    public AudioItem currentItem() {
        return loadedItem;
    }

    public String trackTitle() {
        if (loadedItem == null || loadedItem.title == null) {
            return getString(R.string.no_track);
        }
        return loadedItem.title;
    }

    public void seekTo(final int ms) {
        // Ignored while preparing or stopped. ms is passed on unchecked, and the broadcast repeats
        // the value that was asked for.
        if (prepared) {
            player.seekTo(ms);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Called by a playlist manager (on its worker thread) with each playlist it has loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        deliver(loaded);
    }

    /** Called by a playlist manager with the playlist it is about to replace by its expansion. */
    public static void onPlaylistReplaced(final Playlist replaced) {
        deliver(replaced);
    }

    // The service's state is only touched on the main thread, where the clients and the player
    // callbacks run.
    private static void deliver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    service.playlistArrived(newPlaylist);
                }
            };
            // A call made on the main thread runs at once, so the playlist is in place before the
            // call returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            }
            else {
                // Posted through this service's handler, so onDestroy can remove it if it has not
                // run yet.
                service.handler.post(runnable);
            }
        }
    }

    /**
     * A playlist from a manager: it answers a PLAY waiting for it, or, when it is the one this
     * service plays (same id and items), it takes that one's place. Other content, such as the
     * empty list a manager replaces by its expansion, leaves playback on the items it has.
     */
    private void playlistArrived(final Playlist newPlaylist) {
        // A waiting PLAY is answered first. Its index is cleared before playIndex runs, so a later
        // playlist with the same id does not replay it.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            final int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            takeOver(newPlaylist);
            playIndex(index);
        }
        else if (newPlaylist.matches(playlist) && newPlaylist.sameContent(playlist)) {
            takeOver(newPlaylist);
        }
    }

    private void takeOver(final Playlist newPlaylist) {
        // The modes in use go with the content, as nobody else may be there to set them.
        if (playlist != null && newPlaylist != playlist) {
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
        }
        usePlaylist(newPlaylist);
    }

    private void usePlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            // Without a playlist there is nothing to play or to move on to.
            stopPlayer();
            playlist = null;
            return;
        }
        if (newPlaylist != playlist) {
            // A new copy of the same playlist gets the track in the player as its current item;
            // by item first, then by path, as a reload builds new items.
            if (loadedItem != null && newPlaylist.matches(playlist)) {
                int index = newPlaylist.indexOf(loadedItem);
                if (index == -1) {
                    index = newPlaylist.indexOf(loadedItem.path);
                }
                // isValidIndex rejects the -1 of an item that is not found, so the current index
                // then stays as the new playlist had it.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The old playlist no longer mirrors playback, so it is marked Stopped.
            if (playlist != null) {
                playlist.playerState = PlayerState.Stopped;
            }
            playlist = newPlaylist;
        }
        // Also runs when the playlist is the same one: its playerState always mirrors the
        // service's state.
        playlist.playerState = state;
    }

    /**
     * Plays the item at index (an invalid index falls back to the current one, then to
     * startIndex). The item already in the player keeps playing, or resumes when paused.
     */
    private void playIndex(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index 7 in a five-item list falls back to the current index, and if that is
        // invalid too, to startIndex.
        if (!playlist.isValidIndex(index)) {
            index = playlist.currentIndex();
            if (!playlist.isValidIndex(index)) {
                index = startIndex;
            }
        }
        final AudioItem item = playlist.itemAt(index);
        // startIndex can be invalid as well. A null item leaves the current index and the player
        // untouched.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Same path and type counts as the same track, so a reloaded playlist does not restart it.
        // If it is playing or preparing, nothing changes.
        if (loadedItem != null && item.isSameItem(loadedItem)) {
            if (state == PlayerState.Paused) {
                resume();
            }
        }
        else {
            startItem(item);
        }
    }

    /**
     * Previous or next: the new current item starts. Past either end without wrapping the index
     * stays where it was, and so does the track in the player.
     */
    private void playIfMoved(final int before) {
        final AudioItem item = playlist.currentItem();
        // Nothing starts unless the index moved, so a press at the end of the list leaves the
        // current track as it is.
        if (playlist.currentIndex() != before && item != null) {
            startItem(item);
        }
    }

    /** Loads the item into a new player and prepares it; onPrepared starts it. */
    private void startItem(final AudioItem item) {
        // Releasing first keeps two players from running at once and leaves prepared false until
        // the new player is prepared.
        releasePlayer();
        // Set before the data source, so the message from fail names this item.
        loadedItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isLocal()) {
                final AssetFileDescriptor fd = openAsset(item);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed at once.
                    fd.close();
                }
            }
            else {
                player.setDataSource(item.path);
            }
        }
        catch (IOException | RuntimeException e) {
            // fail releases the player and sends Stopped before the error. TRACK_CHANGED and
            // Preparing are not sent for this item.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // prepareAsync comes last. onPrepared runs later on the main thread, finds the state
        // Preparing and starts playback.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle());
        broadcastManager.sendBroadcast(intent);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            // Still preparing: onPrepared starts it now.
            setState(PlayerState.Preparing);
        }
    }

    private void stopPlayer() {
        releasePlayer();
        loadedItem = null;
        setState(PlayerState.Stopped);
    }

    /**
     * The player gave up on the track: Stopped goes out first, as the screen blanks its title
     * line on Stopped and then shows the message.
     */
    private void fail(final String detail) {
        // The message is built before stopPlayer, which clears loadedItem and with it the title.
        final String message = "Unable to play " + trackTitle() + " (" + detail + ")";
        stopPlayer();
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so position and duration return -1.
        prepared = false;
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Carries the type last given by a client that started or bound the service.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Local items are assets under the playlist's folder. */
    private AssetFileDescriptor openAsset(final AudioItem item) throws IOException {
        // Uses the current playlist's folder, so the item must belong to that playlist.
        return getAssets().openFd(playlist.folder + "/" + item.path);
    }

    /**
     * Fills the item's empty artist, album and year from the track's own tags, read from the
     * same data source as the player's. Live streams have none to read.
     */
    private void readMetadata(final AudioItem item) {
        if (item == null || item.isStream()) {
            return;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (item.isLocal()) {
                final AssetFileDescriptor fd = openAsset(item);
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else {
                // Remote items are read with an empty header map.
                retriever.setDataSource(item.path, new HashMap<String, String>());
            }
            final TrackInfo tags = TrackInfo.read(retriever);
            if (tags != null) {
                // Values the item already has are kept; only null or empty fields take the tag.
                item.artist = orTag(item.artist, tags.artist);
                item.album = orTag(item.album, tags.album);
                item.year = orTag(item.year, tags.year);
            }
        }
        catch (IOException | RuntimeException e) {
            // Unreadable tags only leave the fields as they were; playback goes on.
        }
        finally {
            TrackInfo.release(retriever);
        }
    }

    private static String orTag(final String value, final String tag) {
        // The tag is returned even when it is null or empty.
        return value != null && value.length() > 0 ? value : tag;
    }
}
