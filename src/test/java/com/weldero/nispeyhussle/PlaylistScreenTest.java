/*
 * Opens the Audio512875 screen under Robolectric against the stub server and follows how its
 * playlist is obtained through the Audio512875 manager's broadcasts. setUp records each broadcast
 * as "ACTION STATUS" in heard. The first test shows a start with no file expands and saves, and a
 * later start reads that file even with the server down. The second shows the refresh item runs a
 * new expand, with a spinner in place of the item until it ends.
 */
package com.weldero.nispeyhussle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.StubServer;

/** The audio screen opens on its playlist, through the playlist manager, and refreshes it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Stripped from heard actions, leaving only the action name.
     */
    private static final String PREFIX = "com.weldero.nispeyhussle.Audio512875.PlaylistManager.broadcast.";
    /**
     * Rows the screen must show, in order.
     */
    private static final List<String> ROWS = Arrays.asList("Morning Bell", "Evening Chime", "Night Song",
            "Live Radio", "Stub FM", "Stub FM 2");

    private final List<String> heard = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8765, new File("stubs/files"));
        Host.install();
        // Heard as "ACTION STATUS", e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(Audio512875_PlaylistManager.EXTRA_STATUS);
                heard.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> rows(final Audio512875 activity) {
        final AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        final List<String> titles = new ArrayList<>();
        // A screen with no adapter yet gives an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * Returns once at least one row is bound.
     */
    private static Audio512875 openScreen() {
        final Audio512875 activity = Robolectric.buildActivity(Audio512875.class).setup().get();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows(activity).isEmpty();
            }
        });
        return activity;
    }

    @Test
    public void opensOnExpandedListThenOnSavedFile() {
        // First start: no file, so the resource list is expanded from the stub server and saved.
        final ActivityController<Audio512875> first = Robolectric.buildActivity(Audio512875.class).setup();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains("PLAYLIST_SAVED");
            }
        });
        // Exact order: the missing file is reported first, then the expand, then the save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(ROWS, rows(first.get()));
        // The screen's own file name is Audio512875_playlist.json.
        assertTrue(new File(first.get().getFilesDir(), "Audio512875_playlist.json").isFile());
        // The first screen is taken down fully before the second is built.
        first.pause().stop().destroy();

        // Next start: the fresh file is read; with the server gone an expansion would lose the streams.
        server.stop();
        // Cleared so the list cannot carry over from the first screen in memory.
        Audio512875_PlaylistManager.setCurrentPlaylist(null);
        heard.clear();
        final Audio512875 second = openScreen();
        assertEquals(ROWS, rows(second));
        // heard is the failure message, so a wrong order shows what was broadcast.
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED") && !heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshItemReExpandsWithSpinner() {
        final Audio512875 activity = openScreen();
        // Kept to check by identity that refresh replaces the row items.
        final Object stream = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(4);
        final Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        heard.clear();

        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // While the expand runs, the refresh item's action view is a ProgressBar.
        assertTrue(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)) instanceof ProgressBar);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains("PLAYLIST_EXPANDED");
            }
        });
        // Once the expand is heard the action view is removed again.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(ROWS, rows(activity));
        // The same titles but a different object at row 4 show that refresh built a new list
        // rather than keeping the old one.
        assertNotSame(stream, ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(4));
    }
}
