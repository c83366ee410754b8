/*
 * Drives the cache service's download, cancel, error, delete, sync and playback jobs through the
 * screen's context items and checks the results. setUp installs Host and starts the stub server,
 * and tearDown stops it and clears the app's statics, so each test starts as a fresh process. open
 * builds the screen, takes the cache service Host created and waits for list rows. select sends
 * one group and row, and Host.await polls for cache states or recorded broadcasts. The server,
 * screen and cache fields are replaced when a test restarts the server or reopens the screen.
 */
package com.weldero.nispeyhussle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

/**
 * The audio cache jobs of the screen's context items (groups 11-19), run as a user would against
 * the stub server, with the host's part done by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The remote track behind row index 2, the row every cache select here targets.
     */
    private static final String SONG = "http://localhost:8765/files/night_song.wav";
    /**
     * Name of the cache's saved file in the app's files directory.
     */
    private static final String CURRENT = "audio_cache.dat";
    /**
     * Older file name; its records are merged into the current cache, and then the file is
     * deleted.
     */
    private static final String LEGACY = "Audio512875_cache.dat";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced when a test restarts the server, so tearDown stops whichever one is running.
     */
    private StubServer server;
    private ActivityController<Audio512875> screen;
    /**
     * Set by open(); after a simulated restart it refers to a new service instance.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.install();
        server = StubServer.start(8765, new File("stubs/files"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the broadcast manager, service instances and playlists so the next test in the
        // shared sandbox does not see them.
        Host.forgetStatics();
    }

    @Test
    public void downloadThenPlayCachesTheFileAndPlaysIt() {
        open();
        // Group 11 on the remote row downloads the track and then plays it.
        select(11, 2);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.service(AudioService.class).isPlaying();
            }
        });
        final File file = new File(cache.getPath(SONG));
        // The file must lie directly in the cache's directory, and an equal length shows the whole
        // stub file was copied.
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        assertEquals(new File("stubs/files/night_song.wav").length(), file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(SONG).state);
        assertTrue(cache.isCached(SONG));
        assertEquals(SONG, Host.service(AudioService.class).currentItem().path);
        // Asking again for the cached file starts no download and leaves no download notification.
        select(12, 2);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAskedBeforeTheScreenConnectsIsKeptInItsCache() {
        // Started before any screen exists; Host created the cache service in setUp, so pump can
        // hand it this intent.
        final Intent intent = new Intent("com.weldero.nispeyhussle.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        app.startService(intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", SONG));
        Host.pump();
        open();
        assertTrue(cache.isCached(SONG));
    }

    @Test
    public void cancelledQueuedDownloadIsCountedDown() {
        open();
        // select does not pump, so the downloader's intent stays in the recorded queue until it is
        // taken out below.
        select(12, 2);
        // The host hands the cancel to the downloader while the download still waits in its queue.
        final Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        select(13, 2);
        Host.pump();
        // getNextStartedService removed the intent from the queue, so it is restarted by hand to
        // reach the downloader after the cancel.
        app.startService(download);
        // The service stays in the foreground until the cancelled download reports back.
        assertFalse(shadowOf(cache).isForegroundStopped());
        awaitState(CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isPending(SONG));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(new File(cache.getPath(SONG)).exists());
    }

    @Test
    public void htmlPageOrMissingFileEndsInError() throws Exception {
        // The new root holds only an empty page.html, so night_song.wav answers 404 and the page
        // is served as HTML.
        server.stop();
        temp.newFile("page.html");
        server = StubServer.start(8765, temp.getRoot());
        open();
        // Registered before the selects, so neither ERROR broadcast is missed.
        final List<Intent> errors = record("com.weldero.nispeyhussle.AudioCache.broadcast.ERROR");
        select(12, 2);
        final String page = "http://localhost:8765/files/page.html";
        final Intent intent = new Intent("com.weldero.nispeyhussle.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        app.startService(intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", page));
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One error for each URI; the checks below expect the song's 404 to arrive first.
                return errors.size() == 2;
            }
        });
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(SONG).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        // The service passes the downloader's message on in the FILE extra.
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra("com.weldero.nispeyhussle.extra.FILE"));
        assertEquals("Unacceptable content type text/html", errors.get(1).getStringExtra("com.weldero.nispeyhussle.extra.FILE"));
        assertFalse(new File(cache.getPath(SONG)).exists());
        assertFalse(new File(cache.getPath(page)).exists());
    }

    @Test
    public void deletingTheCachedFileRemovesItAndBroadcastsDeleted() {
        open();
        download();
        final String path = cache.getPath(SONG);
        final List<Intent> deleted = record("com.weldero.nispeyhussle.AudioCache.broadcast.DELETED");
        // Group 19 deletes the row's cached file.
        select(19, 2);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deleted.size() == 1;
            }
        });
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(SONG));
        assertEquals(SONG, deleted.get(0).getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI"));
        assertEquals(path, deleted.get(0).getStringExtra("com.weldero.nispeyhussle.extra.TO_PATH"));
    }

    @Test
    public void cacheSurvivesTheServiceBeingDestroyedAndCreatedAgain() {
        open();
        download();
        final String path = cache.getPath(SONG);
        final AudioCacheService before = cache;
        // Host never destroys these two services itself, since pump exempts them, so onDestroy is
        // called directly as the process would end.
        screen.pause().stop().destroy();
        before.onDestroy();
        // A new process: only the saved file is left.
        Host.install();
        open();
        // Host.install created a fresh controller, so this is a new service object.
        assertNotSame(before, cache);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled instead of asserted at once, so any loading that runs after open has time
                // to finish.
                return cache.isCached(SONG);
            }
        });
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(SONG).state);
        assertEquals(path, cache.getPath(SONG));
    }

    @Test
    public void legacyCacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // Writes a legacy file with one QUEUED record naming old.wav, built with a null argument.
        final AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFileName(SONG, "old.wav");
        legacy.setState(SONG, CacheItem.CacheState.QUEUED);
        legacy.write(app, LEGACY);
        open();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The legacy file disappearing marks the end of the merge.
                return !app.getFileStreamPath(LEGACY).exists();
            }
        });
        assertTrue(cache.containsItem(SONG));
        assertEquals("old.wav", cache.getCacheItem(SONG).fileName);
        // Destroying the service saves the cache, which is then read back from the current file
        // name.
        screen.pause().stop().destroy();
        cache.onDestroy();
        Host.pump();
        assertTrue(AudioCacheMap.read(app, CURRENT).contains(SONG));
    }

    @Test
    public void syncMarksARecordWhoseFileVanishedAsNotCached() {
        open();
        download();
        // The first restart shows that a sync leaves a record cached while its file is still
        // there.
        restart();
        assertTrue(cache.isCached(SONG));
        // Deleting outside the service; assertTrue confirms the file existed before the delete.
        assertTrue(new File(cache.getPath(SONG)).delete());
        restart();
        assertFalse(cache.isCached(SONG));
    }

    /** Leaves the screen and comes back, then waits for the sync run on reconnecting. */
    private void restart() {
        screen.pause().stop().start().resume();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen's cacheTask field is read reflectively, and the wait ends once that
                // task reports FINISHED.
                final AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen.get(), "cacheTask");
                return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    @Test
    public void queuedRowIsPlayedPausedRestartedAndStopped() {
        open();
        final AudioService audio = Host.service(AudioService.class);
        // Groups 14-18 act on row 0. The assertions show 14 plays, 16 pauses, 18 restarts from 0
        // and 17 stops.
        select(14, 0);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.isPlaying();
            }
        });
        final String path = audio.currentItem().path;
        // One second of looper time moves the shadow player forward within its 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(audio.position() > 0);
        // Stores a nonzero progress, so the restart can be seen resetting it to 0.
        cache.updateProgress(path, audio.position());
        select(16, 0);
        Host.pump();
        assertTrue(audio.isPaused());
        select(18, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.position());
        assertEquals(0, cache.getCacheItem(path).progress);
        // Only the queued row is acted on.
        select(17, 1);
        Host.pump();
        assertTrue(audio.isPaused());
        select(17, 0);
        Host.pump();
        assertFalse(audio.hasTrack());
    }

    private void open() {
        // setup() runs create, start and resume.
        screen = Robolectric.buildActivity(Audio512875.class).setup();
        // Never null here, because Host.install built the cache service's controller.
        cache = Host.service(AudioCacheService.class);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
    }

    /** Queues the remote row's download and waits until it is cached. */
    private void download() {
        select(12, 2);
        awaitState(CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache.isCached(SONG));
    }

    /**
     * The item id is the 0-based row and the group selects the job. assertTrue requires the screen
     * to report the item as handled.
     */
    private void select(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    /**
     * Compares only SONG's record; Host.await fails after ten seconds if the state never appears.
     */
    private void awaitState(final CacheItem.CacheState state) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(SONG).state == state;
            }
        });
    }

    private List<Intent> record(final String action) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // carrying that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until tearDown drops the LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
