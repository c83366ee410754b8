package com.weldero.nispeyhussle;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does the Android host's part under Robolectric, which records startService/bindService calls but
 * runs nothing: started services are created once and handed each intent (an IntentService's
 * worker looper is run, and a service that stops itself is destroyed), the bound services get
 * real binders, the media player plays any data source for three seconds, and the metadata
 * reader knows the tags of two of the app's tracks.
 */
public final class Host {
    /**
     * Every data source lasts this long. The second MediaInfo value is a preparation delay of 0
     * ms.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * There is one controller per service class, as a device keeps at most one instance of each
     * service.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * This is never reset, so start ids keep growing across tests in the sandbox.
     */
    private static int startId;

    private Host() {
    }

    static void install() {
        forgetStatics();
        running.clear();
        // The mounted state lets code that checks external storage find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        final Application app = RuntimeEnvironment.getApplication();
        // The device's metadata: the morning bell asset and the remote night song have tags, the
        // evening chime has none. Each open of an asset gives a new descriptor, so descriptors are
        // known by their offset in the package.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(final FileDescriptor fd, final long offset) {
                return "asset@" + offset;
            }
        });
        // The descriptor is only needed for its offset, and it is closed after tagging.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio512875/morning_bell.wav")) {
            tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Bell Ringer", "Dawn", "2001");
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        tag(DataSource.toDataSource("http://localhost:8765/files/night_song.wav"), "Night Owls", "After Dark", "2010");
        // The screen binds the audio service with several actions, the cache service with none.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller(AudioService.class).get().onBind(new Intent(app, AudioService.class)));
        final Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                controller(AudioCacheService.class).get().onBind(cache));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        // This gives null until the service has been created by install or pump.
        return running.containsKey(type) ? (T) running.get(type).get() : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ServiceController<? extends Service> controller(final Class<?> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // create() runs onCreate once, and later intents reuse the same controller.
            controller = Robolectric.buildService((Class) type).create();
            running.put(type, controller);
        }
        return controller;
    }

    private static void tag(final DataSource source, final String artist, final String album, final String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Statics outlive a test in the shared sandbox as they would not outlive a process: drops the
     * LocalBroadcastManager with the receivers of earlier screens and services, and the app's
     * static state.
     */
    static void forgetStatics() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(Audio512875_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio512874_PlaylistManager.class, "currentPlaylist", null);
        // The map is cleared in place rather than set to null, so FileDownloader keeps its map.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileDownloader.class, "cancels").clear();
    }

    /** The context menu a long press on the view opens, filled by the view's own listener. */
    @SuppressWarnings("unchecked")
    static ContextMenu contextMenu(final View view) {
        // ContextMenuBuilder is not public API, so it is loaded and constructed by name.
        final ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(
                (Class<Object>) ReflectionHelpers.loadClass(Host.class.getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, view.getContext()));
        view.createContextMenu(menu);
        return menu;
    }

    /** Answers the screen's last permission request as the system dialog does, through its result dispatch. */
    static void answerPermissions(final Activity activity, final int result) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result array has one entry, which answers a request for a single permission.
        final Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Dispatching under this who string makes Activity call onRequestPermissionsResult, as on
        // a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /** Hands every started intent to its service, until none is left. */
    static void pump() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The loop drains the queue, so services started while a command runs are handled in the
        // same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Robolectric records a bind as a start too; the two bound services are started only
            // with an action and bound without one (the audio service's START action binds only).
            if ((type == AudioCacheService.class && intent.getAction() == null)
                    || "com.weldero.nispeyhussle.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            final ServiceController<? extends Service> controller = controller(type);
            controller.withIntent(intent).startCommand(0, ++startId);
            final Service service = controller.get();
            if (service instanceof IntentService) {
                // An IntentService works on its own looper. Idling it runs onHandleIntent now, so
                // the work is done when pump returns.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // The audio and cache services stay alive even after stopping themselves, because the
            // screen stays bound to them.
            if (shadowOf(service).isStoppedBySelf() && type != AudioService.class && type != AudioCacheService.class) {
                controller.destroy();
                running.remove(type);
            }
        }
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    static void await(final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000L;
        try {
            while (true) {
                pump();
                shadowOf(Looper.getMainLooper()).idle();
                // The condition is checked only after a pump and an idle, so even a condition
                // already true runs the services once.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // An AssertionError is not an Exception, so the catch below does not wrap this
                    // one.
                    throw new AssertionError("condition not met in 10 s");
                }
                Thread.sleep(20L);
            }
        } catch (final Exception e) {
            // Any exception from the condition, including an interrupt of the sleep, fails the
            // test.
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric's ShadowActivity keeps its own managed dialogs: onPrepareDialog only on the first
     * showDialog, removeDialog leaves the dialog showing, nothing saved across recreation. Android
     * does all three, and the screen relies on them; this lets Activity's own code run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            // @Direct calls Activity's own method, not this shadow again, so there is no
            // recursion.
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(final int id) {
            reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(final int id) {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(final int id) {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
