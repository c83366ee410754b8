package com.weldero.nispeyhussle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.StubServer;

/**
 * The start command: runs the stub server, launches the app's launcher activity under Robolectric
 * (the host), prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        final StubServer server = StubServer.start(8765, new File("stubs/files"));
        try {
            Host.install();
            final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            final Audio512875 activity = (Audio512875) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Audio512875.class), launch).setup().get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
                }
            });
            final View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + text(row, android.R.id.text1) + " - " + text(row, android.R.id.text2));
            }
            System.out.println("  [" + text(decor, R.id.track_title) + "]  " + text(decor, R.id.time_current)
                    + " / " + text(decor, R.id.time_total) + "  controls: shuffle, prev, "
                    + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + ", next, repeat");
            final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static String text(final View parent, final int id) {
        final View view = parent.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
