/*
 * Tests the Track info dialog for local rows and for a stream row. It checks which text sections
 * are shown, whether stream rows include live server status, and how a missing asset or an
 * unreadable status page is handled. launch starts the activity, waits for at least four rows and
 * lays out the window. trackInfo long-presses a row, picks the menu item and waits for the info
 * dialog to show. shown reads a section's text, or null when the section is hidden. Each test has
 * a stub server on port 8765 that counts open /stream connections as listeners.
 */
package com.weldero.nispeyhussle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** The row context item "Track info" (group 6): dialog 3 runs a task whose result fills dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The bad status server returns this body. The activity is expected to keep it unchanged in
     * lastBadHtml.
     */
    private static final String BAD_HTML = "<html><body>Server is busy</body></html>";
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.install();
        server = StubServer.start(8765, new File("stubs/files"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void streamRowShowsTheServersStatusAndCountsANewListener() throws Exception {
        final Audio512875 activity = launch().get();
        android.support.v7.app.AlertDialog info = trackInfo(activity, 3);
        // The listener count is read once the dialog is up. The trailing space in the check that
        // follows keeps a count of 1 from matching a line that starts "Current listeners: 10".
        final int before = server.listeners();
        assertEquals("Live Radio\n\nStub FM - Test Tone", shown(info, R.id.title_text));
        final String stats = shown(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Online\nCurrent listeners: " + before + " "));
        // 32 and 128 are the stub server's MAX_LISTENERS and BITRATE.
        assertTrue(stats, stats.contains("Max listeners: 32") && stats.contains("Bitrate: 128 kbps"));
        assertEquals("The station, live.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));

        // Reading one byte proves the stream response has started, and the server counts the
        // listener before it sends headers. So the count is already one higher when the dialog is
        // reopened.
        final HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        try {
            listener.getInputStream().read();
            // The open dialog is closed before the same row's dialog is requested again.
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            info = trackInfo(activity, 3);
            assertTrue(shown(info, R.id.shoutcast_text).startsWith("Online\nCurrent listeners: " + (before + 1) + " "));
        } finally {
            // Closing the connection makes the server's next flush fail, so the listener is no
            // longer counted even if an assertion fails.
            listener.disconnect();
        }
    }

    @Test
    public void localRowsShowTheirMetadataAndHideEmptySections() throws Exception {
        final Audio512875 activity = launch().get();
        android.support.v7.app.AlertDialog info = trackInfo(activity, 0);
        assertEquals("Morning Bell", shown(info, R.id.title_text));
        assertEquals("Bell Ringer", shown(info, R.id.artist_text));
        assertEquals("Dawn", shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        assertEquals("A bell to start the day.", shown(info, R.id.description_text));
        // A local row has no server status section.
        assertNull(shown(info, R.id.shoutcast_text));

        // The same dialog again, for a row with no metadata: the sections filled before go.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info = trackInfo(activity, 1);
        assertEquals("Evening Chime", shown(info, R.id.title_text));
        assertEquals("A chime for the evening.", shown(info, R.id.description_text));
        // Headings are included in the check, so a hidden section hides both its label and its
        // text.
        for (final int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void missingAssetToastsAndBadStatusPageFallsBackToTheItem() throws Exception {
        // A status server whose /7.html is not the 7-field form.
        final HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws java.io.IOException {
                final byte[] body = BAD_HTML.getBytes("UTF-8");
                // The body length is sent, so the response is fixed-length rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        bad.start();
        try {
            // The saved playlist the screen loads: row 0 names an asset that isn't there, row 3's
            // stream lives on the bad server.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.key = "Audio512875/playlist_951865_266178_512875";
            // The playlist is built from the same resource arrays the screen uses, so only rows 0
            // and 3 differ from the usual list.
            final Playlist saved = builder.withResources(app, R.array.Audio512875_track_files, R.array.Audio512875_track_titles,
                    R.array.Audio512875_track_descriptions, R.array.Audio512875_track_types).build();
            saved.itemAt(0).path = "lost_bell.wav";
            saved.itemAt(3).path = "http://localhost:" + bad.getAddress().getPort() + "/stream";
            // Written before launch, so the screen loads this altered playlist.
            new Playlist.PlaylistLoader(saved).write(app, "Audio512875_playlist.json");
            final Audio512875 activity = launch().get();

            openTrackInfo(activity, 0);
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The failure shows up as a toast rather than a dialog, so the test waits on
                    // the toast text.
                    return app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
                }
            });

            final android.support.v7.app.AlertDialog info = trackInfo(activity, 3);
            assertEquals(BAD_HTML, activity.lastBadHtml);
            assertEquals("Live Radio", shown(info, R.id.title_text));
            assertEquals("The station, live.", shown(info, R.id.description_text));
            // With no usable status, the dialog keeps the item's own title and description and
            // hides the status section.
            assertNull(shown(info, R.id.shoutcast_text));
        } finally {
            // stop(0) shuts the bad server down at once, whether or not the assertions pass.
            bad.stop(0);
        }
    }

    @Test
    public void rotationKeepsTheDialogOpenWithItsTexts() throws Exception {
        final ActivityController<Audio512875> controller = launch();
        final android.support.v7.app.AlertDialog info = trackInfo(controller.get(), 3);
        final String title = shown(info, R.id.title_text);
        final String stats = shown(info, R.id.shoutcast_text);

        // recreate builds a new activity instance, so the test waits for a showing dialog that is
        // not the old one.
        controller.recreate();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(title, shown(restored, R.id.title_text));
        assertEquals(stats, shown(restored, R.id.shoutcast_text));
        assertEquals("The station, live.", shown(restored, R.id.description_text));
    }

    private static ActivityController<Audio512875> launch() {
        // setup() takes the activity through create, start and resume.
        final ActivityController<Audio512875> controller = Robolectric.buildActivity(Audio512875.class).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 3;
            }
        });
        // Laying out the window gives the list real row views, which findViewByPosition needs.
        final View decor = controller.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return controller;
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private static void openTrackInfo(final Audio512875 activity, final int row) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // performLongClick returns true only if something handled the long press.
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // The row's context menu appears as a framework AlertDialog holding a ListView of
        // MenuItems.
        final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            final MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            // Both the group and the title must match. contentEquals is used because getTitle
            // returns a CharSequence.
            if (item.getGroupId() == 6 && "Track info".contentEquals(item.getTitle())) {
                menu.performItemClick(null, i, item.getItemId());
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    private static android.support.v7.app.AlertDialog trackInfo(final Audio512875 activity, final int row) {
        openTrackInfo(activity, row);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a support AlertDialog counts, so the framework dialog that shows the
                // context menu is not taken for the info dialog.
                return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
            }
        });
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog-2 section, null when the section is hidden. */
    private static String shown(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // GONE and INVISIBLE both read as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
