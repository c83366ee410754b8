/*
 * Runs the app as a user would and prints each screen it reaches. launch starts the stub server
 * and Host, builds the launcher activity and waits until the list has rows. It then hands each
 * action to act and, after each one, reports the screen through print. act sends one verb to the
 * screen, then runs services and the main looper for a while. print and the final PNG both lay the
 * window out first through layout. The activity and list fields are set in launch before act or
 * print reads them.
 */
package com.weldero.nispeyhussle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StubServer;

/**
 * The start command: runs the stub server, launches the app's launcher activity under Robolectric
 * (the host), prints what the screen shows and writes target/screen.png. With
 * -Dapp.actions="tap:2;pause;next;..." it also does what a user does, printing the screen after
 * each step: tap:ROW, click:play|pause|prev|next|shuffle|repeat, menu:ITEM_ID (an options item),
 * item:ROW:TITLE (a row's long-press menu item), seek:MS, wait:MS, ok (the open dialog's button),
 * allow / deny (the system's permission request), select:ROW:GROUP (a context item of that group).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {
    /**
     * Set once in launch and read by act, print and id; those would throw NullPointerException if
     * called before launch sets it.
     */
    private Audio512875 activity;
    /**
     * The screen's recycler. A ROW number is a 1-based position among its laid-out children, not
     * an adapter position.
     */
    private RecyclerView list;

    @Test
    public void launch() throws Exception {
        // Serves stubs/files on port 8765; the finally block stops it even when an action throws.
        final StubServer server = StubServer.start(8765, new File("stubs/files"));
        try {
            // Stubs the services, media player and metadata before the activity is built, so they
            // are in place once setup() starts its lifecycle.
            Host.install();
            // Resolves the launcher activity from the manifest; asSubclass throws
            // ClassCastException if that class is not an Audio512875.
            final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            activity = (Audio512875) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Audio512875.class), launch).setup().get();
            list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Host.await pumps services and the main looper until the adapter has at least one
            // row, and fails after ten seconds.
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
                }
            });
            print("start");
            // With the empty default, split gives one empty string, which the length check skips;
            // empty pieces as in "a;;b" are skipped the same way.
            final String actions = System.getProperty("app.actions", "");
            for (final String action : actions.split(";")) {
                if (action.trim().length() > 0) {
                    // The limit of 3 keeps colons in a title: "item:2:Play: now" splits into item,
                    // 2 and "Play: now".
                    act(action.trim().split(":", 3));
                    print(action.trim());
                }
            }
            // 1080x1920 px is the configured w360dp-h640dp at xxhdpi's factor of 3 (360*3, 640*3).
            final View decor = layout();
            final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * A verb that matches no branch does nothing, but the pumping loop below still runs. A missing
     * ROW or argument throws ArrayIndexOutOfBoundsException.
     */
    private void act(final String[] step) throws Exception {
        final String verb = step[0];
        if ("tap".equals(verb)) {
            // The recycler creates its row children only during layout. ROW 1 is child 0, and a
            // row beyond the laid-out children gives null.
            layout();
            list.getChildAt(Integer.parseInt(step[1]) - 1).performClick();
        } else if ("click".equals(verb)) {
            // Shuffle and repeat carry an indicator_ prefix in their ids: click:shuffle looks up
            // indicator_shuffle, while click:next looks up next.
            final String name = "shuffle".equals(step[1]) || "repeat".equals(step[1]) ? "indicator_" + step[1] : step[1];
            activity.findViewById(id(name)).performClick();
        } else if ("menu".equals(verb)) {
            shadowOf(activity).clickMenuItem(id(step[1]));
        } else if ("item".equals(verb)) {
            layout();
            // Host builds an empty context menu and lets the row's own long-press listener fill
            // it.
            final ContextMenu menu = Host.contextMenu(list.getChildAt(Integer.parseInt(step[1]) - 1));
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                // The title match ignores case, and every matching item is dispatched, not just
                // the first.
                if (item.getTitle().toString().equalsIgnoreCase(step[2])) {
                    activity.onContextItemSelected(item);
                }
            }
        } else if ("select".equals(verb)) {
            // A context item of a group no menu entry carries (11-19: the cache's), for any caller.
            final RoboMenuItem item = new RoboMenuItem(Integer.parseInt(step[1]) - 1);
            // The item id carries the 0-based row and the group carries the action: select:3:12
            // gives id 2 in group 12, as CacheTest's select does.
            item.setGroupId(Integer.parseInt(step[2]));
            activity.onContextItemSelected(item);
        } else if ("seek".equals(verb)) {
            final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // setProgress reports fromUser as false to its listener. The listener is then fetched
            // reflectively and called with true, as a drag would call it.
            seekBar.setProgress(Integer.parseInt(step[1]));
            ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener"))
                    .onProgressChanged(seekBar, Integer.parseInt(step[1]), true);
        } else if ("wait".equals(verb)) {
            // Moves the main looper's clock forward by MS and runs the messages that fall due in
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step[1])));
        } else if ("allow".equals(verb) || "deny".equals(verb)) {
            // Throws NullPointerException if the screen has not requested any permission yet.
            final String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if ("allow".equals(verb)) {
                // The grant comes before the answer, so a permission check made while handling the
                // result already sees it granted.
                shadowOf(activity.getApplication()).grantPermissions(permissions);
            }
            // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
            Host.answerPermissions(activity, "allow".equals(verb) ? 0 : -1);
        } else if ("ok".equals(verb)) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        }
        // Each step is followed by 1.5 s of wall time, about 30 rounds. Each round hands started
        // intents to their services and idles the main looper. The sleeps let background threads
        // finish and post their results.
        final long end = System.currentTimeMillis() + 1500L;
        while (System.currentTimeMillis() < end) {
            Host.pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50L);
        }
    }

    /**
     * Returns 0 when the package has no id of that name.
     */
    private int id(final String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Exact 1080x1920 measure specs give the same size on every call, whatever the window reports.
     */
    private View layout() {
        final View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    private void print(final String step) {
        final View decor = layout();
        System.out.println("== [" + step + "] " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final TextView title = (TextView) row.findViewById(android.R.id.text1);
            // The playing row is the one whose title is bold; it is printed with " >".
            final boolean current = title.getTypeface() != null && title.getTypeface().isBold();
            // Prints i + 1 so the numbers match the ROW that tap and item take.
            System.out.println((current ? " >" : "  ") + (i + 1) + ". " + title.getText() + " - " + text(row, android.R.id.text2));
        }
        // Shows four spaces when the current time is hidden. Prints play or pause depending on
        // which of the two buttons is visible.
        System.out.println("  [" + text(decor, R.id.track_title) + "]  "
                + (activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? text(decor, R.id.time_current) : "    ")
                + " / " + text(decor, R.id.time_total) + "  controls: shuffle, prev, "
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + ", next, repeat");
        // The latest dialog may already be dismissed, hence the isShowing check.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final StringBuilder texts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog:" + texts);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting means each toast is printed once, not again after every later step.
            ShadowToast.reset();
        }
        // Null until Host has created the cache service; the loop condition guards against that.
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        for (int i = 0; cache != null && i < list.getAdapter().getItemCount(); i++) {
            final AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i);
            // Only rows with a cache record are printed, and the file path only once the entry
            // counts as cached.
            if (cache.containsItem(item.path)) {
                System.out.println("  cache " + (i + 1) + ": " + cache.getCacheItem(item.path).state
                        + (cache.isCached(item.path) ? " " + cache.getPath(item.path) : ""));
            }
        }
        // Prints the default sound of each type that has one set.
        for (final int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) {
                System.out.println("  device sound " + type + ": " + sound);
            }
        }
        // getNextStartedActivity consumes the intent, so each started activity is reported once.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped with its whole subtree, so hidden
     * buttons and messages do not show up.
     */
    private static void collect(final View view, final StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so the dialog prints on one line.
            texts.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns "" when the id is absent or is not a TextView.
     */
    private static String text(final View parent, final int id) {
        final View view = parent.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
