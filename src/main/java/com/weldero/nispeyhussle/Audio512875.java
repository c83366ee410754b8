package com.weldero.nispeyhussle;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio512875 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowContextMenuListener, AudioListAdapter.RowSelectListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it
     * whether ads are on.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    /**
     * Local-broadcast receivers: each is created and registered in onStart only when its field is
     * null, and unregistered and set back to null in onStop, so a non-null field means the
     * receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop; its loop checks for
     * cancellation on each row.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; refreshTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * -1 means not yet chosen; onCreate replaces it with ResourceUtils.getDefaultColor, and the
     * share fallbacks pass it to ResourceUtils.getDisplayName.
     */
    int themeColor = -1;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and reapplied after
     * layout by refreshTrackInfoViews; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2; a null or empty value hides that section. All of them
     * are written to and read back from the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being gathered while progress dialog 3 is up, null when no lookup is
     * pending; onPrepareDialog(3) starts the lookup for it, and it is parcelled into the saved
     * state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup for pendingTrackInfoItem, kept so cancelling dialog 3,
     * stopTrackInfoLoading and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Path compared by isNewHtml; for a live stream whose path equals it, onPrepareDialog skips
     * the fetch. Declared volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the playlist manager has to load or expand; it
     * gates the manager calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance after the service connects or the list refreshes starts row 0;
     * each place that acts on it resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, or null before the menu exists or when the menu has no refresh action;
     * refreshSpinning remembers a spinner request made while it was null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; cleared by its OK button and by cancelling it, and saved
     * so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After the service connects or a manager broadcast arrives it may
     * be the very object the service holds, so index changes made here are seen by both.
     */
    private Playlist playlist;
    private CacheConnectionTask pendingCacheTask;
    /**
     * Sound request waiting on a permission: the type holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the index holds the playlist row; -1 in either means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for controls in their active state; applyThemeColor replaces this initial value from
     * the toolbar theme or from an explicit color.
     */
    private int activeColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Tint for indicators in their off state; applyThemeColor first copies activeColor into it,
     * then derives a contrasting color when a toolbar theme exists.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected; bindingInProgress
     * is set whenever bindService is called and, together with serviceBound, cleared in onStop.
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Switches for the context-menu entries and the toolbar share action; the selection handlers
     * check them again, so turning one off removes both the entry and its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Next visibility for the current-time view when titleBlinker ticks: true shows it, false
     * hides it.
     */
    private boolean titleBlinking = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play once the service and list are ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until the binding delivers it, and set back to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * When null, cache actions in onContextItemSelected are sent as intents to AudioCacheService
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles playlists:
     * a service without a playlist, or with an empty one, receives this one without auto-start; a
     * matching one replaces this.playlist so the activity, adapter and service share one object; a
     * different non-empty list is left in the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; get() can return null, which is why
            // the steps below test audioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A service already paused on this list makes the time view blink, as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.playlist();
                if (playlist2 != null) {
                    if (playlist2.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The launch request wins over pendingRefresh. Example: AutoPlayTrack 3 in the
                // intent plays row 3 here once, and the reset to -1 keeps a later reconnect from
                // playing it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators follow the stored modes, the values both setters write to the preferences
            // file.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. The current file and the stored cache are set up before
     * CacheSyncTask is created, and the task is given this activity because it reads the playlist
     * and both service references from it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheQuietly("Audio512875_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio512875.this;
            cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Blinker callback: each tick flips the current-time view between visible and invisible,
     * marking a paused track. It does nothing until setTimeCurrent has looked the view up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only after a tick where
     * isPlaying is true, so pausing or stopping ends the loop until updateControls starts it
     * again. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON list; n is the maximum acceptable age in
     * milliseconds. onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 when
     * track info was open at save time. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long n) {
        final Intent intent = new Intent("com.weldero.nispeyhussle.Audio512875.PlaylistManager.action.LOAD", null, this, Audio512875_PlaylistManager.class);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME", "Audio512875_playlist.json");
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        startService(intent);
    }
    
    /**
     * Shows fetched stream info in dialog 2. The pending item and task are cleared at once, so a
     * cancel of dialog 3 arriving later finds nothing to cancel; the dialog work is posted to
     * handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
        this.pendingTrackInfoItem = null;
        this.trackInfoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog entirely, so the next lookup gets a fresh one from
                    // onCreateDialog(3).
                    removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // No data, or the shared empty TrackData, gives a title-only dialog with no
                    // status section.
                    if (trackData != null && trackData != TrackData.empty()) {
                        // A non-empty stream title goes under the item title after a blank line:
                        // title Radio X with stream title Song gives Radio X, two line separators,
                        // then Song.
                        if (trackData.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackData.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status section: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, one per line, each formatted by its string
                        // resource.
                        trackInfoShoutcast = getString(trackData.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path fills no artist, album or year, so those fields are emptied and
                    // refreshTrackInfoViews hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog(2) each
                    // time, which copies the fields above into the views.
                    showDialog(2);
                    isNewHtml(audioItem.path);
                }
            });
        }
    }

    /**
     * True for a non-null path that differs from lastBadHtml; a null path or the remembered path
     * gives false.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Cancels a running track-info task and forgets its item, as cancelling dialog 3 does.
     */
    void stopTrackInfoLoading() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
    }

    /**
     * Called before dialog 2 is shown for a new item: the new text starts at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Builds the share sentence for a row. With a title, artist, album and year follow in that
     * order inside parentheses, empty ones skipped: title Song, artist Ann and year 1999 give Song
     * (Ann, 1999). A stream item then gets its path after a space. Without a title the path alone
     * is used, and a null item or empty path leaves the text empty. The result always goes through
     * the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    final String prefix = title + " (";
                    if (hasArtist) {
                        text = prefix + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = prefix + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = prefix + year;
                    }
                    else {
                        text = prefix;
                    }
                    text += ")";
                }
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.path;
                }
                trackText = text;
            }
            else {
                final String path = audioItem.path;
                if (path != null && path.length() > 0) {
                    trackText = audioItem.path;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }
    
    /**
     * Applies a repeat mode to the service and this playlist, updates the indicator, stores the
     * mode under REPEAT_MODE, and shows s as a toast only when it is non-empty; the options menu
     * passes null for a silent change.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a loadRepeatMode right after, such as on the
                // next tap of the indicator, reads the new value.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS end up tinted with activeColor, OFF and any other value with
     * inactiveColor; only ONE_TRACK uses the repeat-one icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, reshuffling when the mode is
     * SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE and shows s only
     * when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist below still means the activity's list.
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.playlist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled here only when this.playlist is null or has different
            // content; when both hold one object, the shuffle above already covered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.sameContent(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the icon and use inactiveColor; SHUFFLE only changes
     * the tint to activeColor and keeps the current icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Mode preferences live in a file named after AudioActivity, separate from this activity's own
     * getPreferences file, which holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.weldero.nispeyhussle.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is no RepeatMode constant. Only a null preferences object falls through to the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.repeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as default and fallbacks to the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.shuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0, so
     * refreshList can scroll back to it; the playlist's player state and current index are stored
     * alongside. Nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int k;
            if ((k = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                k = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", k);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Plays a row. The playlist's current index moves first, then the row's item is looked up
     * through the adapter; without an adapter, an item at that row or a service, nothing more
     * happens. Otherwise the service receives this playlist without auto-start and a play intent
     * carrying the index.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem2;
        if (adapter != null) {
            audioItem2 = (AudioItem) adapter.getItem(currentIndex);
        }
        else {
            audioItem2 = null;
        }
        if (audioItem2 != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.weldero.nispeyhussle.extra.TRACK_INDEX", currentIndex);
                this.startService(intent);
                // Dropping the cached title view makes updateControls treat the title as unset and
                // take the new track's title from the service.
                this.trackTitleView = null;
                // If the connection has dropped, bind again with the same intent; BIND_AUTO_CREATE
                // creates the service when needed. onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateControls();
            }
        }
    }
    
    /**
     * Looks the view up once and caches it; until the controls layout contains it, calls change
     * nothing.
     */
    private void setTimeCurrent(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * trackIndex is a playlist index and soundType a ringtone type as used by getSoundTypeName (1, 2 or 4). It
     * needs mounted external storage and a non-live item. Type 1 also needs a device with a phone
     * radio. The service does the work and reports back through SetRingtoneReceiver.
     */
    private void setSoundAs(final int trackIndex, final int soundType) {
        // Checks run in order, each failure ending in its own toast: mounted storage, a playlist,
        // a valid row with an item, a non-live item, and for type 1 a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (isVoiceCapable() || soundType != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.weldero.nispeyhussle.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.weldero.nispeyhussle.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weldero.nispeyhussle.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same lazy lookup and caching as setTimeCurrent, for the total-time view.
     */
    private void setTimeTotal(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    /**
     * themeColor -1 derives activeColor as the contrast color of the toolbar theme's style color;
     * when no toolbar theme resolves, activeColor keeps its current value. Any other value becomes
     * activeColor directly. inactiveColor then starts as a copy and, when a toolbar theme exists,
     * becomes a color contrasting with the toolbar against activeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            themeColor = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.resolveStyleColor(this, themeColor));
            }
        }
        else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        // The parameter is reused here to hold the resolved toolbar theme id.
        themeColor = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            this.inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.resolveStyleColor(this, themeColor), this.activeColor);
        }
        // Play, pause, prev, next, the title and both times take activeColor; the shuffle and
        // repeat indicators take inactiveColor until their update methods tint them by mode.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }
    
    /**
     * One Toast is created lazily and reused, so quick repeated messages replace each other's text
     * instead of queuing; null or empty text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }
    
    /**
     * statusText is recorded first, so it is kept for the saved state and later comparisons even
     * when the view does not exist yet.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound;
     * any other value throws IllegalArgumentException. The alarm is 4 here but 3 as a context-menu
     * group; ensureStoragePermissionThenSet and onRequestPermissionsResult convert 3 to 4 before
     * calling setSoundAs.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return this.getString(resId);
    }
    
    /**
     * n is the controls background color, -1 meaning leave it unchanged; themeColors goes to
     * applyThemeColor, where -1 means derive from the toolbar theme.
     */
    @Override
	protected final void applyThemeColors(final int n, final int themeColors) {
        if (n != -1) {
            this.controlsBackgroundColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColor(themeColors);
    }
    
    @Override
	public final String[] getActivityClassNames() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
	protected final String getActivityTitle() {
        return this.getString(R.string.Audio512875_activity_title);
    }

    /**
     * Negative rows are ignored; others are played through playTrackAt.
     */
    @Override
    public final void onRowSelected(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        getAnalyticsEventName();
        this.getString(R.string.Audio512875_activity_title);
    }
    
    @Override
	protected final boolean shouldShowAds() {
        return Audio512875.adHelper.isEnabled(this, "none");
    }
    
    @Override
	protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * After the base reload, the ad view is attached to contentAdLayout again.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Starts a fresh expansion: an empty playlist with this screen's key, the stored modes and
     * this class name is set as the manager's current playlist before the EXPAND request is sent
     * with the four track resource arrays and the instruction to save the result. The spinner runs
     * until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.weldero.nispeyhussle.Audio512875.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio512875_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio512875/playlist_951865_266178_512875";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadShuffleMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio512875_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.FILES_RES_ID", R.array.Audio512875_track_files);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio512875_track_titles);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio512875_track_descriptions);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio512875_track_types);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME", "Audio512875_playlist.json");
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    /**
     * Shows this.playlist: the first call creates the adapter, later ones swap the playlist into
     * it, and the list scrolls back to the saved listIndex. With the service bound, a pending
     * autoPlayTrack or pendingRefresh starts playback only if the service is preparing, or paused
     * on a different list. Example: service paused on another playlist and autoPlayTrack 2 plays
     * row 2; service playing this list is left alone, and autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio512875));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(int1);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean matches = playlist.matches(audioService.playlist());
                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingRefresh) {
                    // With nothing pending, return before pendingRefresh is touched.
                    return;
                }
                final boolean matches2 = playlist.matches(audioService.playlist());
                if (audioService.isPreparing() || (audioService.isPaused() && !matches2)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    // Carries the current track position over from the service's playlist to a freshly loaded one.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service's list is not the same
        // object as this.playlist and does not match the new one, the method returns and the
        // service keeps its own list.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.playlist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while its item is the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by path. Example: index -1 and a current item with path a.mp3 at row 6 of
                    // the new list give index 6.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.currentItem())) {
                        final AudioItem currentItem = this.audioService.currentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.path);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, including -1, leaves the new list's
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, and the service then takes the
                // new list with start index 0.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True when the service is bound, a list is loaded and Playlist.matches says the service holds
     * the same list. Receivers, controls and prev/next use it to decide whether service state
     * concerns this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.playlist());
    }

    /**
     * A missing TelephonyManager counts as capable, so the ringtone option is not hidden by
     * mistake.
     */
    private boolean isVoiceCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Second permission step for setting a sound. Without WRITE_EXTERNAL_STORAGE it asks, after a
     * rationale dialog when the system says one is due, using the menu type as request code so
     * onRequestPermissionsResult can continue. With the permission it sets the sound at once,
     * mapping type 3 to alarm type 4, and clears the pending request. Example: group 3 and row 5
     * call setSoundAs(5, 4).
     */
    private void ensureStoragePermissionThenSet(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Declining or dismissing the rationale drops the pending request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Only the positive button goes on to the system request.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio512875.this.pendingRingtoneType = -1;
                                Audio512875.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio512875.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio512875.this.pendingRingtoneType);
                                return;
                            default:
                                Audio512875.this.pendingRingtoneType = -1;
                                Audio512875.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio512875.this.pendingRingtoneType = -1;
                        Audio512875.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
            }
        }
        else {
            // Types other than 1, 2 or 3 set nothing but still clear the pending request.
            switch (pendingRingtoneType) {
                case 1:
                    this.setSoundAs(pendingTrackIndex, 1);
                    break;
                case 2:
                    this.setSoundAs(pendingTrackIndex, 2);
                    break;
                case 3:
                    this.setSoundAs(pendingTrackIndex, 4);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step when changing system sounds needs the write-settings grant. On OK the
     * system screen for this package opens with request code 50, which onActivityResult watches;
     * declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(final int n, final int pendingTrackIndex) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio512875.this.pendingRingtoneType = -1;
                        Audio512875.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.weldero.nispeyhussle"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio512875.this.pendingRingtoneType = -1;
                        Audio512875.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio512875.this.pendingRingtoneType = -1;
                Audio512875.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Before Android M there is no runtime write-settings check, so true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Sets this.playlist as the manager's current playlist and asks the manager to save it to the
     * JSON file; PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.weldero.nispeyhussle.Audio512875.PlaylistManager.action.SAVE", null, this, Audio512875_PlaylistManager.class);
        intent.putExtra("com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME", "Audio512875_playlist.json");
        Audio512875_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * With the menu item present its action view becomes the progress layout; otherwise
     * refreshSpinning records the request and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }
    
    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop drops it. When the service plays this list the bar is enabled and, with a track, gets
     * duration, position, times and title, and polling starts while playing; otherwise everything
     * resets to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.duration());
                    // The title is taken from the service only when nothing has replaced the
                    // default yet: no cached view, no status, or the no_track text. An error
                    // message set by the receiver survives this way.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.trackTitle());
                    }
                    final int position = this.audioService.position();
                    String currentTime;
                    // -1 from position or duration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setTimeCurrent(currentTime);
                    final int duration = this.audioService.duration();
                    String text;
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    else {
                        text = "0:00";
                    }
                    this.setTimeTotal(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user (fromUser true) reach the service, and a seek is
                // sent only while the service still plays this list; the time label follows the
                // thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(n);
                            }
                            setTimeCurrent(TimeFormatter.format(n));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the tick that toggles the current-time view.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time view visible; while the view has not been looked up yet,
     * nothing is stopped.
     */
    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this list, play otherwise. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and sends its current
     * index, or 0 without a playlist. Prev and next go through the service when it plays this
     * list; otherwise they only move this list's index and redraw, without starting the service.
     * Shuffle toggles the stored mode; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    int currentIndex;
                    if (playlist != null) {
                        currentIndex = playlist.currentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.weldero.nispeyhussle.extra.TRACK_INDEX", currentIndex);
                    // PLAYER_TYPE is 0 here, the same value onStart and the context-menu play
                    // intent send.
                    intent.putExtra("com.weldero.nispeyhussle.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getString(R.string.Audio512875_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.previousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any stored mode other than SEQUENTIAL counts as on, so the tap turns shuffle
                // off.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.loadRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    /**
     * Entries use the group id as the action code read by onContextItemSelected and the item id as
     * the playlist row. The info entry (group 6) needs an item, ringtone (1) also needs a phone
     * radio, and notification (2), alarm (3) and share (4) depend only on their flags. An invalid
     * row gets no entries.
     */
    @Override
	public final void onCreateRowContextMenu(final ContextMenu contextMenu, final int n) {
        if (playlist != null && playlist.isValidIndex(n)) {
            final AudioItem audioItem = playlist.itemAt(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isVoiceCapable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches a context-menu entry by group, with the row index as item id. Sound entries take
     * the write-settings step first when that grant is missing, otherwise go straight to the
     * storage step. Handled groups return true even when a check stops the action; unknown groups
     * and item id -1 go to the base class.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) this.ensureStoragePermissionThenSet(1, itemId);
                        else this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) this.ensureStoragePermissionThenSet(2, itemId);
                        else this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) this.ensureStoragePermissionThenSet(3, itemId);
                        else this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        // Share sends plain text through an ACTION_SEND intent, falling back to
                        // the app display name when describeTrack gives an empty string.
                        Intent chooser = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem6 = this.playlist.itemAt(itemId);
                            if (audioItem6 != null) {
                                final String describeTrack = this.describeTrack(audioItem6);
                                String s;
                                if (describeTrack.length() == 0) {
                                    s = this.getString(R.string.listening_to, ResourceUtils.getDisplayName(this, this.themeColor));
                                }
                                else {
                                    s = describeTrack;
                                }
                                chooser = new Intent("android.intent.action.SEND");
                                chooser.setType("text/plain");
                                chooser.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (chooser != null) {
                            this.startActivity(chooser);
                        }
                    }
                    break;
                // Track info: the item becomes pending and dialog 3 is shown; onPrepareDialog(3)
                // then picks and starts the lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem5 = playlist.itemAt(itemId);
                        if (audioItem5 != null) {
                            audioItem5.trackType.isLiveStream();
                            pendingTrackInfoItem = audioItem5;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, for downloadable non-live items only: a PLAY intent for
                // AudioService carries the row, player type, playlist id, manager prefix, an
                // optional title and a PendingIntent for the manager's load intent on the playlist
                // file; it is wrapped in a PendingIntent and handed to the cache service with the
                // download.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Android treats PendingIntents with equal intents and equal request
                            // codes as the same one; both here take their request codes from
                            // IdGenerator.next().
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.weldero.nispeyhussle.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.weldero.nispeyhussle.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.weldero.nispeyhussle.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.weldero.nispeyhussle.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.weldero.nispeyhussle.extra.PLAYLIST_MANAGER_PREFIX", Audio512875_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.weldero.nispeyhussle.extra.TITLE", title);
                            }
                            final Intent newLoadIntent = Audio512875_PlaylistManager.newLoadIntent(this, "Audio512875_playlist.json");
                            intent.putExtra("com.weldero.nispeyhussle.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), newLoadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the pending play intent starts the service.
                            // The toast below shows only when no PendingIntent could be created.
                            if (playIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.path, false, true, playIntent);
                                }
                                else {
                                    final Intent intent2 = new Intent("com.weldero.nispeyhussle.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", audioItem.path);
                                    intent2.putExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.weldero.nispeyhussle.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent2);
                                }
                                getAnalyticsEventName();
                                this.getString(R.string.Audio512875_activity_title);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Queue a download without playing: same eligibility as above, sent directly or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.itemAt(itemId);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem2.path);
                                break;
                            }
                            final Intent intent3 = new Intent("com.weldero.nispeyhussle.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", audioItem2.path);
                            intent3.putExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", false);
                            this.startService(intent3);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem3 = playlist.itemAt(itemId);
                        if (audioItem3 != null) {
                            audioCacheService.cancelDownload(audioItem3.path);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getString(R.string.Audio512875_activity_title);
                    break;
                // Pause and stop act only when the service holds this list and the row is in its
                // queue; auto-start is switched off before the intent goes out.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.playlist()) && playlist.isInQueue(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        this.startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.playlist()) && playlist.isInQueue(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        this.startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from the beginning: for a queued row of the service's list the player
                // seeks to 0, and in either branch the cache's stored progress for the row's URL
                // is reset to 0 when the cache is bound; the list is redrawn only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.playlist()) && playlist.isInQueue(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.urlAt(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.urlAt(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem4 = playlist.itemAt(itemId);
                        if (audioItem4 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem4.path);
                                break;
                            }
                            final Intent intent4 = new Intent("com.weldero.nispeyhussle.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", audioItem4.path);
                            this.startService(intent4);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Builds the screen: inflates the controls, wires the buttons to this listener, sets up the
     * list, restores the saved dialog, title and refresh state, and reads AutoPlayTrack. The
     * playlist then comes from one of three routes: an asynchronous manager load for expandable
     * lists, a direct build from resource arrays otherwise, or, when the manager is already
     * loading, only flag and spinner updates while its broadcast is awaited.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio512875_activity_title);
        // The controls layout is inflated from the stub. With inflated ID NO_ID the inflated view
        // keeps its own ID from its layout, and the stub is hidden if inflation yields nothing.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicator_shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setOnClickListener(this);
        }
        final ImageButton indicator_repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it skips a full relayout for them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A themeColor already set is kept; -1 is replaced by the default color.
        if (this.themeColor == -1) {
            this.themeColor = ResourceUtils.getDefaultColor(this);
        }
        // Set when a track-info lookup was pending at save time; it forces a maximum age of 0 for
        // the playlist load below.
        boolean startProgressWhenActionReady = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                startProgressWhenActionReady = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The spinner request is stored under StartProgressWhenActionReady and applied when
            // the options menu is created.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            startProgressWhenActionReady = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // The manager's loading flag decides whether a load starts here or is already on its way.
        if (!Audio512875_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio512875_track_types, R.array.Audio512875_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum playlist age: 86400000 ms (24 hours), or 0 when the track-info dialog or
                // a lookup was open at save time.
                long n = 86400000L;
                if (this.showingTrackInfo || startProgressWhenActionReady) {
                    n = 0L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                // Non-expandable lists are built synchronously from the four arrays with the
                // stored modes and shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio512875/playlist_951865_266178_512875";
                final Playlist.PlaylistBuilder playlistBuilder2 = playlistBuilder.withResources(this, R.array.Audio512875_track_files, R.array.Audio512875_track_titles, R.array.Audio512875_track_descriptions, R.array.Audio512875_track_types);
                playlistBuilder2.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder2.shuffleMode = this.loadShuffleMode();
                playlistBuilder2.repeatMode = this.loadRepeatMode();
                playlistBuilder2.className = this.getClass().getName();
                this.playlist = playlistBuilder2.build();
                this.refreshList();
            }
        }
        else {
            // A running load will broadcast its own result; without saved state the expandable
            // flags are recomputed, and the spinner reflects an expansion in progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio512875_track_types, R.array.Audio512875_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio512875_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach (this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Colors are applied last, after the controls layout exists, with -1 meaning derive from
        // the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant now present and a request pending, the
     * storage step follows; without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Managed dialogs: Android calls this once per id and reuses the result until removeDialog. Id
     * 2 is the track-info dialog around a freshly inflated trackInfoView; id 3 is an indeterminate
     * progress dialog shown while info is gathered.
     */
    @Override
	protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default:
                return super.onCreateDialog(n);
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the lookup, forgets its item and discards the dialog;
                        // when no task exists, pendingTrackInfoItem is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }
    
    /**
     * Stops any lookup and the blinker and drops the service reference before the base teardown.
     */
    @Override
	protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.titleBlinker.stop();
        super.onDestroy();
    }
    
    /**
     * Saves the list scroll and player state each time the screen loses focus, and clears the
     * retained-instance flag.
     */
    @Override
	protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedInstance = false;
    }
    
    /**
     * On returning to a stopped screen with an expandable list, ads are refreshed and the manager
     * status decides: EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour
     * maximum age, and any other status does nothing.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio512875_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
	protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For id 2 the views are refilled. For id 3 the pending item picks the lookup: a live stream
     * with a new path runs TrackInfoFetchTask on the path; a live stream whose path equals
     * lastBadHtml skips fetching and posts Audio512875ShowTrackInfoRunnable; a local item reads
     * its asset file; any other item runs MetadataInfoTask on its path. Without a pending item the
     * dialog is removed on a later pass of the handler.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            this.refreshTrackInfoViews();
        }
        else if (n == 3) {
            if (this.pendingTrackInfoItem != null) {
                final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
                if (pendingTrackInfoItem.trackType.isLiveStream()) {
                    if (this.isNewHtml(pendingTrackInfoItem.path)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio512875TrackInfoFetchCallback(this, pendingTrackInfoItem));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(pendingTrackInfoItem.path);
                    }
                    else {
                        this.handler.post(new Audio512875ShowTrackInfoRunnable(this, pendingTrackInfoItem));
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final TrackInfoListener readyListener = new Audio512875TrackInfoReadyListener(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isLocal()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(readyListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String path = pendingTrackInfoItem.path;
                            final String folder = playlist.folder;
                            // Assets are opened relative to the playlist folder: folder music and
                            // path a.mp3 open music/a.mp3; a null or empty folder uses the path
                            // alone.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (final IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio512875TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        final MetadataInfoTask metadataInfoTask = new MetadataInfoTask(readyListener);
                        this.trackInfoTask = metadataInfoTask;
                        metadataInfoTask.execute(pendingTrackInfoItem.path);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        pendingTrackInfoItem = null;
                    }
                });
            }
        }
    }
    
    /**
     * Fills dialog 2's views from the trackInfo* fields; onPrepareDialog calls it, and so do the
     * track-info helpers before they show the dialog.
     */
    void refreshTrackInfoViews() {
        // Acts only while dialog 2 is marked as showing and its view exists. Each section, artist,
        // album, year, stream status and description, shows its heading, line and text when its
        // field is non-empty and hides all three otherwise; the title falls back to
        // track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // trackInfoScrollY is read when the runnable runs, not when it is posted.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now; otherwise refreshMenuItem is cleared so startRefreshSpinner falls
     * back to the flag.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(supportMenuInflater, menu);
    }
    
    /**
     * Items not handled here, with b still false, go to the base class. The repeat items act and
     * report handled only when a playlist is loaded.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            default:
                b = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                b = true;
                break;
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            // Refresh saves the scroll position first, then starts a new expansion through the
            // manager.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                b = true;
                getAnalyticsEventName();
                this.getString(R.string.Audio512875_activity_title);
                break;
            // Share text: with a service track, its title in the listening_to sentence plus the
            // stream path for streams; otherwise the current playlist row as describeTrack words
            // it; with neither, the app display name in the listening_to sentence. The no_track
            // placeholder is never used as a title.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.trackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.currentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.path;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.currentItem());
                }
                String text;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, ResourceUtils.getDisplayName(this, this.themeColor));
                }
                else {
                    text = shareText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                b = true;
                break;
        }
        if (!b) {
            if (super.onOptionsItemSelected(menuItem)) {
                b = true;
            }
            else {
                b = false;
            }
        }
        return b;
    }
    
    /**
     * Checks the submenu radio items that match the stored shuffle and repeat modes before the
     * menu opens.
     */
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.loadRepeatMode()) {
                    case OFF:
                        n = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermissionThenSet and are context-menu
     * types; a grant sets the pending row's sound, with 3 becoming alarm type 4. Any other code
     * goes to the base class. The pending request is cleared whatever the result.
     */
    @Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundAs(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
	protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track-info state, the last status text and the refresh flags. The scroll offset is
     * read from the live scroll view only while dialog 2 is showing; otherwise no TrackInfoScrollY
     * is stored and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds AudioService with a START intent unless a binding
     * exists or is under way, binds the cache service, registers the three local receivers, then
     * refreshes the controls, which show the idle state until onServiceConnected fills them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("com.weldero.nispeyhussle.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weldero.nispeyhussle.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, matching the unbind onStop makes on every stop.
        this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            final IntentFilter intentFilter = new IntentFilter("com.weldero.nispeyhussle.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.weldero.nispeyhussle.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.weldero.nispeyhussle.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.weldero.nispeyhussle.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.weldero.nispeyhussle.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.weldero.nispeyhussle.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.weldero.nispeyhussle.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateControls();
    }
    
    /**
     * Saves an expandable list unless the manager is already saving, cancels CacheSyncTask,
     * unbinds both services, unregisters all receivers, drops the cached title view and seek bar
     * so the next updateControls and setTrackTitle look them up again, and resets the spinner.
     */
    @Override
	protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio512875_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A binding still connecting or dropped by the service is unbound too; after unbinding,
        // both flags are cleared so onStart binds again.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        this.unbindService(this.cacheServiceConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Restores the plain refresh icon when the item exists, and clears a pending spinner request
     * in any case.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }
    
    /**
     * Turns AudioService broadcasts into control updates; every broadcast is ignored unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio512875.this.isPlayingCurrentPlaylist()) {
                if ("com.weldero.nispeyhussle.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.weldero.nispeyhussle.extra.STATE");
                    intent.getIntExtra("com.weldero.nispeyhussle.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant, since valueOf throws
                    // otherwise. Paused shows play and blinks; Preparing takes the new title,
                    // shows pause and zeroes the bar; Stopped zeroes the bar, shows play and
                    // clears a custom title; Playing rebuilds the controls.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Paused:
                            Audio512875.this.updatePlayPauseButtons(false);
                            Audio512875.this.startBlinking();
                            break;
                        case Preparing:
                            if (Audio512875.this.audioService != null) {
                                Audio512875.this.setTrackTitle(Audio512875.this.audioService.trackTitle());
                            }
                            Audio512875.this.updatePlayPauseButtons(true);
                            Audio512875.this.stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio512875.this.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            if (Audio512875.this.seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio512875.this.setTimeCurrent("0:00");
                            Audio512875.this.updatePlayPauseButtons(false);
                            Audio512875.this.stopBlinking();
                            // A stopped player clears any title other than no_track to an empty
                            // string.
                            if (Audio512875.this.statusText != null && !Audio512875.this.statusText.equals(Audio512875.this.getString(R.string.no_track))) {
                                Audio512875.this.setTrackTitle("");
                                break;
                            }
                            break;
                        case Playing:
                            Audio512875.this.updateControls();
                            Audio512875.this.updatePlayPauseButtons(true);
                            Audio512875.this.stopBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so the rows can follow the new state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.weldero.nispeyhussle.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio512875.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.weldero.nispeyhussle.extra.SEEK_POSITION", 0);
                        Audio512875.this.seekBar.setProgress(position);
                        Audio512875.this.setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.weldero.nispeyhussle.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlayingText = intent.getStringExtra("com.weldero.nispeyhussle.extra.NOW_PLAYING_TEXT");
                    String statusText;
                    // Empty text shows no_track. While the service is stopped and a custom title
                    // is up, new text is replaced by an empty title, matching the Stopped case
                    // above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    }
                    else {
                        statusText = nowPlayingText;
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio512875.this.statusText != null
                                && !Audio512875.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    Audio512875.this.setTrackTitle(statusText);
                }
                else if (!"com.weldero.nispeyhussle.broadcast.TRACK_CHANGED".equals(action)
                        && "com.weldero.nispeyhussle.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.weldero.nispeyhussle.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio512875.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Takes results from the playlist manager: a loaded or expanded list replaces this.playlist, a
     * missing file starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no list or
                // its list matches the old one, meaning the service should follow the new list. It
                // stays false without a service, which also guards the setPlaylist call below.
                boolean matches = false;
                if (Audio512875.this.audioService != null) {
                    final Playlist playlist = Audio512875.this.audioService.playlist();
                    matches = (playlist == null || playlist.matches(Audio512875.this.playlist));
                }
                final Playlist.RepeatMode loadRepeatMode = Audio512875.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio512875.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio512875_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio512875.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    Audio512875.this.playlist.repeatMode = loadRepeatMode;
                    Audio512875.this.playlist.shuffleMode = loadShuffleMode;
                    Audio512875.this.syncServicePlaylist(Audio512875.this.playlist);
                    refreshList();
                    updateShuffleIndicator(Audio512875.this.loadShuffleMode());
                    updateRepeatIndicator(Audio512875.this.loadRepeatMode());
                    // The adopted list is written back to the file right away.
                    Audio512875.this.savePlaylistFile();
                    if (matches) {
                        Audio512875.this.audioService.setPlaylist(Audio512875.this.playlist);
                        Audio512875.this.audioService.startIndex = 0;
                    }
                    Audio512875.this.updateControls();
                    if (Audio512875.this.audioService != null && isPlayingCurrentPlaylist() && Audio512875.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio512875.this.startBlinking();
                    }
                }
            }
            else if ("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio512875.this.expandPlaylist();
            }
            else {
                // Same adoption as PLAYLIST_LOADED, without saving or rebuilding the controls; the
                // spinner stops even when the manager has no current playlist.
                if ("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean matches2 = false;
                    if (Audio512875.this.audioService != null) {
                        final Playlist playlist2 = Audio512875.this.audioService.playlist();
                        matches2 = (playlist2 == null || playlist2.matches(Audio512875.this.playlist));
                    }
                    final Playlist.RepeatMode loadRepeatMode2 = Audio512875.this.loadRepeatMode();
                    final Playlist.ShuffleMode loadShuffleMode2 = Audio512875.this.loadShuffleMode();
                    final Playlist currentPlaylist2 = Audio512875_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        Audio512875.this.playlist = currentPlaylist2;
                        Audio512875.this.playlist.repeatMode = loadRepeatMode2;
                        Audio512875.this.playlist.shuffleMode = loadShuffleMode2;
                        Audio512875.this.syncServicePlaylist(Audio512875.this.playlist);
                        refreshList();
                        updateShuffleIndicator(Audio512875.this.loadShuffleMode());
                        updateRepeatIndicator(Audio512875.this.loadRepeatMode());
                        if (matches2) {
                            Audio512875.this.audioService.setPlaylist(Audio512875.this.playlist);
                            Audio512875.this.audioService.startIndex = 0;
                        }
                    }
                    stopRefreshSpinner();
                    return;
                }
                if ("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.weldero.nispeyhussle.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a PlaylistStatus constant. Only
                        // ERROR_EXPANDING has a visible effect here: the spinner stops.
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.weldero.nispeyhussle.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weldero.nispeyhussle.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reconciles cache records with the playlist on a background thread and reports whether
     * anything changed. For each row with a record, a merged record stays merged only while
     * keeping files is on and its file exists; a downloaded one becomes merged under that rule or
     * resets to NONE; a queued one is queued again when auto-download is on; a playing or
     * streaming one that is not the service's current item becomes STOPPED. The current item then
     * takes STREAMING, PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; the playlist and both services are read
         * through it on each use.
         */
        Audio512875 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean keepFiles = CacheSettings.keepFiles();
                final boolean autoDownload = CacheSettings.autoDownload();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.playlist());
                    AudioItem currentItem;
                    // When the service plays another list, AudioItem.none() is the comparison
                    // item, and matches being false keeps the current-item branch below from
                    // running.
                    if (matches) {
                        currentItem = this.activity.audioService.currentItem();
                    }
                    else {
                        currentItem = AudioItem.none();
                    }
                    final int size = this.activity.playlist.size();
                    // Cancellation is checked before each row, so the cancel in onStop ends the
                    // loop at the next row.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem itemAt = this.activity.playlist.itemAt(i);
                        if (itemAt != null) {
                            final String path = itemAt.path;
                            final boolean sameItem = itemAt.isSameItem(currentItem);
                            if (this.activity.audioCacheService.containsItem(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.merged) {
                                    // A merged record is unmerged unless files are kept and the
                                    // cached file still exists.
                                    if (!(keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setMerged(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setMerged(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the record fetched before the updates above.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(itemAt.path);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameItem)) {
                                    this.activity.audioCacheService.updateStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs also for rows without a cache record; a service that is neither
                            // playing nor paused changes nothing here.
                            if (matches && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.updateStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.updateStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.updateStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the merged and downloaded rules apply; records in
                    // other states are skipped.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem itemAt2 = this.activity.playlist.itemAt(i);
                        if (itemAt2 != null) {
                            final String path2 = itemAt2.path;
                            if (this.activity.audioCacheService.containsItem(path2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(path2);
                                if (cacheItem2.merged) {
                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setMerged(path2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setMerged(path2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.updateStatus(path2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
