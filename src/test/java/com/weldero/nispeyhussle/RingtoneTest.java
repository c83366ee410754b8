/*
 * Tests that choosing a sound type from a row's context menu copies the track into the matching
 * public folder, makes that copy the type's default sound, and reports the outcome as a local SET
 * or ERROR broadcast. The tests also check that a storage permission refusal, a missing
 * write-settings allowance, a live stream or unmounted storage each stop the request before
 * anything is copied. setUp starts the stub server, records every SET and ERROR action in arrival
 * order, and waits until at least four rows are listed. Each test then calls choose and follows it
 * with either awaitBroadcasts or settle before its assertions.
 */
package com.weldero.nispeyhussle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

/** Set as ringtone, notification sound or alarm, from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The receiver registered in setUp listens for this action and for ERROR, and records each one
     * it gets in broadcasts.
     */
    private static final String SET = "com.weldero.nispeyhussle.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.weldero.nispeyhussle.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every action received since setUp, in order. awaitBroadcasts compares the whole list,
     * so each call must repeat the actions that came earlier in the test, as in SET, SET, ERROR.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private StubServer server;
    private Audio512875 activity;

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/files. A test that stops the server early sets this field
        // to null so that tearDown skips it.
        server = StubServer.start(8765, new File("stubs/files"));
        Host.install();
        final IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // An intent that carries categories matches only if the filter lists each of them, so this
        // lets broadcasts sent with the DEFAULT category arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // setup() takes the activity through create, start and resume before the rows are awaited.
        activity = Robolectric.buildActivity(Audio512875.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than three items is needed because the tests use rows 0 to 3.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 3;
            }
        });
    }

    @After
    public void tearDown() {
        // Null after a test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void setsLocalAlarmAndRemoteNotificationAndReportsAFailedDownload() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 0, group 3: the alarm copy of a track whose bytes must equal the bundled asset
        // morning_bell.wav.
        choose(0, 3);
        awaitBroadcasts(SET);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_bell.wav", asset("morning_bell.wav"));

        // Row 2, group 2: a notification sound whose bytes must equal the file the stub server
        // serves from stubs/files.
        choose(2, 2);
        awaitBroadcasts(SET, SET);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "night_song.wav",
                Files.readAllBytes(new File("stubs/files/night_song.wav").toPath()));

        // With the host gone the download fails: ERROR, no copy left, the alarm stays as it was.
        server.stop();
        server = null;
        // The alarm URI is taken before the failing attempt so it can be compared with the URI
        // afterwards.
        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        choose(2, 3);
        awaitBroadcasts(SET, SET, ERROR);
        // Still only the earlier copy, so the failed download left no partial file behind.
        assertEquals(1, filesIn(Environment.DIRECTORY_ALARMS));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionDeclinedOrDeniedCopiesNothingAndAGrantResumes() throws Exception {
        // A denied permission with a rationale leads to the app's own explanation dialog, and its
        // negative button declines without any system request.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // No permission was requested from the system, so declining stopped at the explanation
        // dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertPendingReset();

        // Without a rationale the request goes straight to the system permission prompt, which is
        // then answered with a denial.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(0, 3);
        Host.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        settle();
        assertPendingReset();
        assertEquals(0, filesIn(Environment.DIRECTORY_ALARMS));
        // A refusal sends neither SET nor ERROR.
        assertTrue(broadcasts.isEmpty());

        // Granted in the system dialog, the request goes on as an alarm (menu group 3, type 4).
        choose(0, 3);
        // The grant is set before the answer is delivered, so any permission check made on
        // resuming sees it as granted.
        shadowOf(app).grantPermissions(STORAGE);
        Host.answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        awaitBroadcasts(SET);
        assertEquals(1, filesIn(Environment.DIRECTORY_ALARMS));
        assertPendingReset();
    }

    @Test
    public void withoutWriteSettingsAsksForTheSettingsScreenAndResumesOnceAllowed() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted, so the write-settings check is the only gate left in this test.
        setCanWrite(false);
        // Back from the settings screen still not allowed: the request is dropped.
        choose(0, 3);
        final Intent settings = openSettingsScreen();
        // The user comes back with RESULT_CANCELED while writing settings is still not allowed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        settle();
        assertPendingReset();
        assertTrue(broadcasts.isEmpty());

        choose(0, 3);
        final Intent again = openSettingsScreen();
        // The allowance is switched on before the result arrives, as the switch on the settings
        // screen would do.
        setCanWrite(true);
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        awaitBroadcasts(SET);
        assertEquals(1, filesIn(Environment.DIRECTORY_ALARMS));
    }

    @Test
    public void refusesALiveStreamAndUnmountedStorage() {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 3 is the live stream, and group 2 names the notification sound inside the toast
        // text.
        choose(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Storage is granted, so the unmounted state alone causes the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        settle();
        // Settling first lets any queued work run, so an empty list shows that no copy was
        // started.
        assertTrue(broadcasts.isEmpty());
    }

    /** Long-presses the row and picks its context item of the group (1 ringtone, 2 notification, 3 alarm). */
    private void choose(final int row, final int group) {
        // Measuring and laying out the window at 1080 by 1920 gives the RecyclerView laid-out
        // rows. Otherwise findViewHolderForAdapterPosition can return null.
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final ContextMenu menu = Host.contextMenu(list.findViewHolderForAdapterPosition(row).itemView);
        for (int i = 0; i < menu.size(); i++) {
            // Picks the first item in the group and stops there.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("row " + row + " has no item of group " + group);
    }

    /** OK on the write-settings dialog; returns the settings screen intent, asked for with code 50. */
    private Intent openSettingsScreen() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the work the click posted, so the started activity is recorded.
        settle();
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The activity must ask for the settings screen with request code 50. The test then hands
        // the result back through this same intent.
        assertEquals(50, started.requestCode);
        return started.intent;
    }

    /** What the settings screen's switch changes: the app's write-settings app op. */
    private void setCanWrite(final boolean allowed) {
        // MODE_ERRORED stands for "not allowed" here, and the check that follows confirms that
        // Settings.System.canWrite reads this mode.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /**
     * Waits until at least the expected number of actions has arrived, then requires an exact
     * match, so an extra action or a wrong order fails the test.
     */
    private void awaitBroadcasts(final String... expected) {
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts.size() >= expected.length;
            }
        });
        assertEquals(Arrays.asList(expected), broadcasts);
    }

    private void settle() {
        // Runs Host.pump and then drains the main looper, so work posted by either one has run
        // before assertions.
        Host.pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPendingReset() {
        // Reads the private fields by reflection, where -1 in both means no request is waiting on
        // a permission or on the settings screen.
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingRingtoneType"));
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingTrackIndex"));
    }

    /** The type's default sound is the media store row of a copy in the folder, flagged for the type. */
    private void assertDefaultSound(final int type, final String folder, final String name, final byte[] bytes) throws Exception {
        // Only alarm and notification are checked, so any type other than alarm is checked against
        // the notification flag.
        final String flag = type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        final Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
        // moveToFirst returns false when the default URI points at no media store row.
        assertTrue(row.moveToFirst());
        final File file = new File(row.getString(0));
        // Column 1 is the type's flag, and it must be set to 1.
        assertEquals(1, row.getInt(1));
        row.close();
        // The media store picks the file name: the track's name with a number.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        // For "morning_bell.wav" the prefix is "morning_bell", so a name such as
        // "morning_bell1.wav" passes.
        assertTrue(file.getName(), file.getName().startsWith(name.substring(0, name.indexOf('.'))));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    private static int filesIn(final String folder) {
        final String[] names = new File(Environment.getExternalStorageDirectory(), folder).list();
        // list() returns null when the folder does not exist, which counts as zero files.
        return names != null ? names.length : 0;
    }

    private static byte[] asset(final String name) throws Exception {
        // Reads the track straight from the app's asset folder, for comparison with the copy.
        return Files.readAllBytes(new File("src/main/assets/Audio512875/" + name).toPath());
    }
}
