/*
 * Drives the Audio512875 screen under Robolectric against a stub HTTP server on port 8765 that
 * serves stubs/files, and checks what a listener sees. Each test taps rows or views and moves the
 * main looper's clock forward with idle. It then reads the AudioService from Host.service for
 * state, position, current item and modes, and reads the screen's views for title, time and which
 * of play or pause is shown. Waits go through Host.await with a condition, never a fixed sleep.
 * Before each test a fresh activity is built and only used once it shows six rows and the service
 * holds a playlist.
 */
package com.weldero.nispeyhussle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/**
 * Playback as a user drives it from the playlist screen: rows, transport controls, seek bar,
 * repeat and shuffle, share, and a track the player cannot open. The stub server serves the
 * playlist the screen expands on its first start (rows: 0-1 local, 2 remote, 3-5 streams).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlaybackTest {
    /**
     * The same URL is the key ShadowMediaPlayer uses to fail this track, so it must match the path
     * the service opens for row 2.
     */
    private static final String NIGHT_SONG = "http://localhost:8765/files/night_song.wav";
    private static final String LIVE_RADIO = "http://localhost:8765/stream";
    private StubServer server;
    /**
     * Kept so that restart can recreate the activity; activity is then re-read, because recreate
     * swaps in a new instance.
     */
    private ActivityController<Audio512875> controller;
    private Audio512875 activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8765, new File("stubs/files"));
        Host.install();
        // setup() takes the activity through create, start and resume, which starts the playlist
        // loading the tests wait on.
        controller = Robolectric.buildActivity(Audio512875.class).setup();
        showScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappedRowPlaysAndPauseBlinksTheTime() {
        // Nothing plays before the first tap.
        assertEquals("No track", text(R.id.track_title));
        tap(2);
        awaitPlaying("Night Song");
        assertEquals("Night Song", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // A second of play puts the paused position at 1000 or more, which the check after
        // resuming relies on.
        idle(1000);
        click(R.id.pause);
        awaitState(AudioService.PlayerState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Kept so the test can show that the blinking of the time view does not move playback.
        final int paused = service().position();
        final View time = activity.findViewById(R.id.time_current);
        idle(500);
        // Two samples half a second apart must differ and one must be INVISIBLE, so the time view
        // is toggling while paused.
        final int first = time.getVisibility();
        idle(500);
        assertNotEquals(first, time.getVisibility());
        assertTrue(first == View.INVISIBLE || time.getVisibility() == View.INVISIBLE);
        assertEquals(paused, service().position());

        // Play resumes the paused track rather than starting it over, and the time stops blinking.
        click(R.id.play);
        awaitState(AudioService.PlayerState.Playing);
        // A restart would put the position near 0; at least 1000 shows the track went on from
        // where it paused.
        assertTrue(service().position() >= 1000);
        idle(1000);
        // A second later the time view is still VISIBLE, so the blinking stopped with the resume.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Night Song", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveAlongTheListAndWrapOnlyUnderRepeatAll() {
        // Rows 0 and 1 are Morning Bell and Evening Chime, so next and prev step one row each way.
        tap(0);
        awaitPlaying("Morning Bell");
        click(R.id.next);
        awaitPlaying("Evening Chime");
        click(R.id.prev);
        awaitPlaying("Morning Bell");
        // Repeat off: previous on the first row keeps the track playing where it is.
        idle(1000);
        click(R.id.prev);
        // pumped() is true at once, so Host.await only gets one pass to handle the click and has
        // no state to wait for.
        Host.await(pumped());
        assertEquals("Morning Bell", service().currentItem().title);
        // Still at 1000 or more shows the track was neither restarted nor replaced.
        assertTrue(service().position() >= 1000);

        // Each click moves repeat one step: off, then one track, then all tracks.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().repeatMode());
        click(R.id.prev);
        // Under all tracks, previous on row 0 wraps to the last row, 5.
        awaitPlaying("Stub FM 2");
        assertEquals("Stub FM 2", text(R.id.track_title));
        click(R.id.next);
        // Next on the last row wraps back to row 0.
        awaitPlaying("Morning Bell");
    }

    @Test
    public void finishedTrackAdvancesByRepeatMode() {
        // Off: the next track follows, and the last one ends playback.
        tap(4);
        awaitPlaying("Stub FM");
        // One track length of looper time lets row 4 end and the service move to row 5.
        idle(Host.TRACK_MILLIS);
        awaitPlaying("Stub FM 2");
        idle(Host.TRACK_MILLIS);
        awaitState(AudioService.PlayerState.Stopped);
        // After the last row ends the service has no current item, shows play, and the time is
        // back at 0:00.
        assertEquals(null, service().currentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // One track: the same track starts over.
        click(R.id.indicator_repeat);
        tap(1);
        awaitPlaying("Evening Chime");
        // Half a second past the end; a position under 1000 shows the same track began again
        // rather than stopping at its end.
        idle(Host.TRACK_MILLIS + 500);
        assertTrue(service().isPlaying());
        assertEquals("Evening Chime", service().currentItem().title);
        assertTrue(service().position() < 1000);

        // All tracks: the last one is followed by the first.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(5);
        awaitPlaying("Stub FM 2");
        idle(Host.TRACK_MILLIS);
        awaitPlaying("Morning Bell");
    }

    @Test
    public void playbackStaysOnItsItemsWhenTheListIsReloadedOrReplaced() {
        tap(2);
        awaitPlaying("Night Song");
        // The screen comes back on a copy of the list that the manager loads from its file.
        restart();
        assertEquals("Night Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Before it expands the list again, the manager hands over the one it replaces: the
        // empty list the screen gives it to expand.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // Same id as the service's playlist, but empty, as the manager would hand it over before
        // expanding.
        builder.key = service().playlist().id;
        AudioService.onPlaylistReplaced(builder.build());
        idle(Host.TRACK_MILLIS);
        // When Night Song ends, row 3 follows, so the service still walks its old items and not
        // the empty replacement.
        awaitPlaying("Live Radio");
    }

    @Test
    public void userSeekMovesPositionAndTime() {
        tap(0);
        awaitPlaying("Morning Bell");
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Without layout the seek bar is 0 px wide and a touch at 80% of its width would land at
        // 0.
        layout();
        final float y = seekBar.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a user seek to about 80% of the track.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 0.8f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.8f, y, 0));
        Host.await(pumped());
        final int target = seekBar.getProgress();
        // The bounds show the seek went well past the 1000 already played but stayed inside the
        // track.
        assertTrue("seek to " + target, target > 2000 && target < Host.TRACK_MILLIS);
        assertEquals(target, service().position());
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));

        // Progress set by the screen itself is no seek.
        seekBar.setProgress(100);
        // Still equal to target, so only touch-driven progress reaches the service.
        assertEquals(target, service().position());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        // One click on shuffle turns it on, one on repeat gives one track.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().shuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().repeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The repeat indicator is rebuilt from the restored mode, not left on its default icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The cycle goes on from the restored mode; shuffle goes off from the submenu.
        click(R.id.indicator_repeat);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        restart();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().shuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().repeatMode());
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tap(3);
        awaitPlaying("Live Radio");
        shadowOf(activity).clickMenuItem(R.id.share);
        // A stream is shared as its title and URL.
        assertEquals("Listening to Live Radio " + LIVE_RADIO, shared());

        tap(0);
        awaitPlaying("Morning Bell");
        shadowOf(activity).clickMenuItem(R.id.stop);
        awaitState(AudioService.PlayerState.Stopped);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Stopped still shares the last item; a local track is shared with its artist, album and
        // year instead of a URL.
        assertEquals("Listening to Morning Bell (Bell Ringer, Dawn, 2001)", shared());

        // The row's own share item, on a row not playing.
        shareRow(0);
        assertEquals("Listening to Morning Bell (Bell Ringer, Dawn, 2001)", shared());
        shareRow(3);
        assertEquals("Listening to Live Radio " + LIVE_RADIO, shared());
    }

    @Test
    public void unplayableSourceEndsInErrorOnTheTitleLine() {
        // setDataSource on this URL will throw, carrying the message shown in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NIGHT_SONG), new IOException("connection refused"));
        tap(2);
        awaitTitle("Unable to play Night Song (connection refused)");
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // A player that fails while playing is reported the same way.
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        // At 1000 ms into play the shadow player reports an error; its two codes come back in the
        // title text.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE_RADIO), info);
        tap(3);
        awaitPlaying("Live Radio");
        idle(1000);
        // The title shows the failure only after the looper reaches the scheduled 1000 ms.
        awaitTitle("Unable to play Live Radio (media error 1, -1004)");
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    /**
     * Re-reads the activity from the controller and waits until six rows are bound and the service
     * has a playlist.
     */
    private void showScreen() {
        activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 6 && service().playlist() != null;
            }
        });
    }

    private void restart() {
        controller.recreate();
        showScreen();
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    /**
     * 1080 by 1920 px is the configured 360 by 640 dp at xxhdpi density 3.0, so the measured size
     * matches the qualifiers.
     */
    private void layout() {
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /**
     * Lays out first so the RecyclerView binds holders; an unbound position would give null and
     * the call would throw.
     */
    private View row(final int index) {
        layout();
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * performClick returns true only when a click listener handled the row.
     */
    private void tap(final int index) {
        assertTrue(row(index).performClick());
    }

    private void click(final int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then, which stands in
     * for real playback time.
     */
    private void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks the share item (group 4) of the row's context menu. */
    private void shareRow(final int index) {
        final ContextMenu menu = Host.contextMenu(row(index));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // Reached only when the row's context menu has no group 4 item.
        throw new AssertionError("no share item");
    }

    /**
     * onPrepareOptionsMenu sets the checked items from the current modes; the PopupMenu only
     * supplies a Menu to inflate into.
     */
    private Menu optionsMenu() {
        final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Callable<Boolean> pumped() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        };
    }

    /**
     * The condition reads the service each time it is asked, so it holds only once the state has
     * changed.
     */
    private void awaitState(final AudioService.PlayerState state) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service().getState() == state;
            }
        });
    }

    private void awaitPlaying(final String title) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check covers the gap between tracks, when playing can be true before an
                // item is set.
                return service().isPlaying() && service().currentItem() != null && title.equals(service().currentItem().title);
            }
        });
    }

    private void awaitTitle(final String title) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the title view's text, which is where both the playing title and any
                // error message appear.
                return title.equals(text(R.id.track_title));
            }
        });
    }
}
