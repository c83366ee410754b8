/*
 * Tests the two playlist manager services by starting them with explicit intents and recording
 * each local broadcast they send, then tests the Playlist and PlaylistExpander rules they rely on.
 * setUp starts the stub server on port 8765, installs Host, and registers one receiver for both
 * managers' five broadcast actions, which turns each action into a short "MANAGER ACTION STATUS"
 * text in heard. run clears heard, starts the service, runs Host.pump and the main looper, and
 * joins heard with ", ", so a test compares all broadcasts of one request in order. Every request
 * names the same file, list.json, in the app's files directory.
 */
package com.weldero.nispeyhussle;

import static com.weldero.nispeyhussle.Audio512875_PlaylistManager.EXTRA_FILENAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.weldero.nispeyhussle.Playlist.AdvanceReason;
import com.weldero.nispeyhussle.Playlist.RepeatMode;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

/** The two playlist manager services (LOAD, EXPAND, SAVE, CANCEL) and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Stripped from every heard action, so messages name the manager without the package.
     */
    private static final String PKG = "com.weldero.nispeyhussle.";
    private static final String FILE = "list.json";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and read by run after that looper has gone idle.
     */
    private final List<String> heard = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8765, new File("stubs/files"));
        Host.install();
        // Heard as "MANAGER ACTION STATUS", e.g. "Audio512875 PLAYLIST_NOT_LOADED NOT_FOUND".
        final IntentFilter filter = new IntentFilter();
        // Both managers are heard by one filter, so a broadcast sent under the wrong manager name
        // would show up in the joined text.
        for (String manager : new String[] {"Audio512875", "Audio512874"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + manager + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(Audio512875_PlaylistManager.EXTRA_STATUS);
                // For example, the action for Audio512874's PLAYLIST_SAVED becomes "Audio512874
                // PLAYLIST_SAVED", with " STATUS" added only when the extra is set.
                heard.add(intent.getAction().substring(PKG.length()).replace(".PlaylistManager.broadcast.", " ")
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent intent(final String manager, final String action) {
        // The class name makes the intent explicit, so startService reaches that manager whatever
        // the action.
        return new Intent(PKG + manager + ".PlaylistManager.action." + action).setClassName(app, PKG + manager + "_PlaylistManager")
                .putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent load(final long maxAge) {
        // Adds a max age; the manager reports a file older than this as STALE.
        return intent("Audio512875", "LOAD").putExtra(Audio512875_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /** Runs the intent as the host would and returns the broadcasts it gave. */
    private String run(final Intent intent) {
        heard.clear();
        app.startService(intent);
        Host.pump();
        // LocalBroadcastManager delivers on the main looper, so heard is complete only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty string means the request sent no broadcast.
        return String.join(", ", heard);
    }

    private Playlist resourcePlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio512875_track_files,
                R.array.Audio512875_track_titles, R.array.Audio512875_track_descriptions, R.array.Audio512875_track_types);
        // A fixed key stands in for the id the screen would use, so saved and loaded lists carry
        // the same id.
        builder.key = "Audio512875/playlist_951865_266178_512875";
        return builder.build();
    }

    /**
     * Joins every header field and one line per item, so a single assertEquals compares the whole
     * list, current index included.
     */
    private static String describe(final Playlist p) {
        final StringBuilder text = new StringBuilder(p.id + "|" + p.title + "|" + p.folder + "|" + p.startTime + "|" + p.format
                + "|" + p.description + "|" + p.author + "|" + p.currentIndex());
        for (int i = 0; i < p.size(); i++) {
            text.append("\n").append(describe(p.itemAt(i)));
        }
        return text.toString();
    }

    private static String describe(final AudioItem item) {
        return Arrays.asList(item.title, item.description, item.path, item.trackType, item.artist, item.album, item.year).toString();
    }

    @Test
    public void saveWritesWhatLoadReadsBackAsLoaded() {
        final Playlist saved = resourcePlaylist();
        // Fields the resource arrays leave unset, so they reach the file only if SAVE writes them.
        saved.itemAt(0).artist = "Bell Ringer";
        saved.itemAt(0).year = "2020";
        saved.setCurrentIndex(2);
        saved.startTime = 5L;
        saved.author = "Stub";
        Audio512875_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("Audio512875 PLAYLIST_SAVED", run(intent("Audio512875", "SAVE")));

        // Cleared so the list read back can only come from the file.
        Audio512875_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Audio512875 PLAYLIST_LOADED", run(load(DAY)));
        assertEquals(describe(saved), describe(Audio512875_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadTellsStaleMissingAndBrokenFiles() throws Exception {
        // No file has been written yet in this test.
        assertEquals("Audio512875 PLAYLIST_NOT_LOADED NOT_FOUND", run(load(DAY)));

        Audio512875_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        run(intent("Audio512875", "SAVE"));
        final File file = new File(app.getFilesDir(), FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp two days back, past the one-day max age.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("Audio512875 PLAYLIST_NOT_LOADED STALE", run(load(DAY)));
        // The load intent the screen hands the audio service has no max age: any age is accepted.
        assertEquals("Audio512875 PLAYLIST_LOADED", run(Audio512875_PlaylistManager.newLoadIntent(app, FILE)));

        // Cut-off JSON, so parsing fails and the load reports ERROR_LOADING.
        Files.write(file.toPath(), "{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("Audio512875 PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(DAY)));
    }

    @Test
    public void expandFetchesListFromServerKeepsPlaylistFieldsAndSaves() {
        final Intent expand = intent("Audio512875", "EXPAND")
                .putExtra(Audio512875_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio512875_track_files)
                .putExtra(Audio512875_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio512875_track_titles)
                .putExtra(Audio512875_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio512875_track_descriptions)
                .putExtra(Audio512875_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio512875_track_types)
                .putExtra(Audio512875_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        Audio512875_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND needs a current playlist to expand into; with none it sends only an ERROR.
        assertEquals("Audio512875 ERROR ERROR_EXPANDING", run(expand));

        final Playlist old = new Playlist.PlaylistBuilder(app).build();
        old.id = "Audio512875/old";
        old.format = "m3u";
        old.author = "Stub";
        Audio512875_PlaylistManager.setCurrentPlaylist(old);
        // With the save flag, a successful expand is followed by a save, heard in that order.
        assertEquals("Audio512875 PLAYLIST_EXPANDED, Audio512875 PLAYLIST_SAVED", run(expand));
        final Playlist expanded = Audio512875_PlaylistManager.getCurrentPlaylist();
        // Id, format and author come from the old list, while the items are the six the expander
        // built.
        assertEquals("Audio512875/old|m3u|Stub|6", expanded.id + "|" + expanded.format + "|" + expanded.author + "|" + expanded.size());
        assertEquals("[Stub FM 2, More stations from the list., http://localhost:8765/stream?mount=2, STREAM, null, null, null]",
                describe(expanded.itemAt(5)));
        // The save wrote list.json, the name given in the intent.
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void cancelEndsARunningLoadAsCancelledInBothManagers() {
        for (Class<? extends android.app.Service> type : Arrays.asList(Audio512875_PlaylistManager.class, Audio512874_PlaylistManager.class)) {
            final String manager = type.getSimpleName().replace("_PlaylistManager", "");
            heard.clear();
            // The CANCEL comes in on the main thread while the LOAD waits on the worker.
            final ServiceController<? extends android.app.Service> controller = Robolectric.buildService(type).create();
            controller.withIntent(intent(manager, "LOAD")).startCommand(0, 1);
            controller.withIntent(intent(manager, "CANCEL")).startCommand(0, 2);
            // The service's own looper, read by reflection, runs the queued work, and the main
            // looper then delivers the broadcasts.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the cancel error is heard, so the queued LOAD never sent PLAYLIST_LOADED.
            assertEquals(Arrays.asList(manager + " ERROR CANCELLED_LOADING"), heard);
        }
    }

    @Test
    public void audio512874ManagerAnswersUnderItsOwnNames() {
        // This manager uses its own setter and load-intent names but the same SAVE and LOAD flow.
        Audio512874_PlaylistManager.setPlaylist(resourcePlaylist());
        assertEquals("Audio512874 PLAYLIST_SAVED", run(intent("Audio512874", "SAVE")));
        Audio512874_PlaylistManager.setPlaylist(null);
        assertEquals("Audio512874 PLAYLIST_LOADED", run(Audio512874_PlaylistManager.createLoadIntent(app, FILE)));
        assertTrue(resourcePlaylist().sameContent(Audio512874_PlaylistManager.getPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio512874_PlaylistManager.getStatus(app));
        // The status is held per manager, so loading through one leaves the other at UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio512875_PlaylistManager.getStatus(app));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist p = resourcePlaylist(); // 5 items
        // With no current item, MANUAL advance picks index 0.
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.currentIndex()); // from none to the first
        p.previous();
        assertEquals(0, p.currentIndex());
        p.setCurrentIndex(4);
        p.advance(AdvanceReason.MANUAL);
        // With repeat off, MANUAL advance on the last item stays there, but COMPLETED ends the
        // list at -1.
        assertEquals(4, p.currentIndex());
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(-1, p.currentIndex()); // the list has finished

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.advance(AdvanceReason.COMPLETED);
        // One track repeats the item only when it completed; a MANUAL advance still moves on.
        assertEquals(2, p.currentIndex());
        p.advance(AdvanceReason.MANUAL);
        assertEquals(3, p.currentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(4);
        p.advance(AdvanceReason.COMPLETED);
        // All tracks wraps both ways: 4 to 0 on advance, 0 to 4 on previous.
        assertEquals(0, p.currentIndex());
        p.previous();
        assertEquals(4, p.currentIndex());
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleOrderIsAPermutationThatPreviousRetraces() {
        final Playlist p = resourcePlaylist();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // Advancing size times from no item visits each shuffled position once.
            p.advance(AdvanceReason.MANUAL);
            order.add(p.currentIndex());
        }
        // As a set equal to 0 through 4, the five visits cover each index exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));
        // Starting from the second to last visit, each previous must return the index visited
        // before it.
        for (int i = order.size() - 2; i >= 0; i--) {
            p.previous();
            assertEquals(order.get(i), Integer.valueOf(p.currentIndex()));
        }
    }

    @Test
    public void expanderKeepsOtherEntriesReadsPlsAndDropsUnfetchableList() {
        // A local entry is kept, a .pls entry is replaced by the streams it lists, and an m3u the
        // server cannot fetch is dropped with nothing in its place.
        final Playlist p = new Playlist.PlaylistExpander("Audio512875/x", "X").expand(
                new String[] {"morning_bell.wav", "http://localhost:8765/radio.pls", "http://localhost:8765/files/gone.m3u"},
                new String[] {"Bell", "Radio", "Gone"}, new String[] {"b", "r", "g"}, new String[] {"local", "playlist", "playlist"}).build();
        // The expected folder is the id's part before the slash, and no item is current.
        assertEquals("Audio512875/x|X|Audio512875|0|null|null|null|-1"
                + "\n[Bell, b, morning_bell.wav, LOCAL, null, null, null]"
                + "\n[Stub FM, r, http://localhost:8765/stream?mount=1, STREAM, null, null, null]"
                + "\n[Stub FM 2, r, http://localhost:8765/stream?mount=2, STREAM, null, null, null]", describe(p));
    }
}
