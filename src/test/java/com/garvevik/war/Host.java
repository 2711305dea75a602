package com.garvevik.war;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app under Robolectric, which records the services that the app
 * starts or binds but runs none: this creates each service once, hands it its start intents and
 * its binder, and destroys it when it stops itself, as Android does. AsyncTasks run at once.
 */
final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private static int startId;

    private Host() {
    }

    /** Lets the app bind the services it binds; call before the app starts. */
    static void prepare() {
        // Each test is a new process: the app's statics start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sharedMaps", null);
        Audio93778_PlaylistManager.setCurrentPlaylist(null);
        running.clear();
        bound.clear();
        bindIntents.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone with its shared storage mounted, where the audio cache keeps its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        bindable(new Intent("com.garvevik.war.soundboard.action.START", null, app,
                SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
        // The phone's media store. Robolectric finds a provider by the authority as written, so
        // the user-qualified form that RingtoneManager passes on is registered as well.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class,
                MediaStore.AUTHORITY);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        tellSoundLengths(app);
    }

    /**
     * Tells Robolectric's MediaPlayer how long each WAV asset plays, from its header (byte rate at
     * 28, data size at 40). An asset's data source is named by its offset in the app's package.
     */
    private static void tellSoundLengths(Application app) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            for (String name : app.getAssets().list("")) {
                if (!name.endsWith(".wav")) {
                    continue;
                }
                try (AssetFileDescriptor afd = app.getAssets().openFd(name);
                     InputStream in = afd.createInputStream()) {
                    ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44))
                            .order(ByteOrder.LITTLE_ENDIAN);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                                    afd.getStartOffset(), afd.getLength()),
                            new ShadowMediaPlayer.MediaInfo(
                                    (int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        bound.add(service.getClass());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** The running instance of a service, created when it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    private static Service service(ComponentName component) {
        Class<? extends Service> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller.get();
    }

    /** Runs the app until nothing is left to do: posted work, service starts, background jobs. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                destroy(running.get(service(stopped.getComponent()).getClass()));
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Robolectric records a bind as a start too; Android starts nothing for a bind.
                if (!bindIntents.contains(new Intent.FilterComparison(started))) {
                    Service service = service(started.getComponent());
                    running.get(service.getClass()).withIntent(started).startCommand(0, ++startId);
                }
                continue;
            }
            boolean busy = false;
            for (ServiceController<? extends Service> controller : running.values()) {
                Looper worker = controller.get() instanceof IntentService
                        ? ReflectionHelpers.getField(controller.get(), "mServiceLooper") : null;
                if (worker != null && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    busy = true;
                }
            }
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            for (ServiceController<? extends Service> controller : running.values().toArray(
                    new ServiceController[0])) {
                if (!bound.contains(controller.get().getClass())
                        && shadowOf(controller.get()).isStoppedBySelf()) {
                    destroy(controller);
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    private static void destroy(ServiceController<? extends Service> controller) {
        if (controller != null) {
            running.remove(controller.get().getClass());
            controller.destroy();
        }
    }
}
