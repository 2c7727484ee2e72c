package com.zalriBex.remixenak;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves to the test: delivers the intents that the app
 * starts services with to one instance of each service, the bound one where it is bound, and
 * waits for background work.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AndroidHost() {
        // Robolectric keeps the app's static fields from one test to the next, and the
        // support library's broadcast manager with the receivers of earlier tests' screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Audio578620_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * @return The instance of a service that clients bind, as a client binding it gets it. The
     * bind intent is the activity's; Robolectric lists it among the started services too.
     */
    <T extends Service> T bound(Class<T> serviceClass) {
        final IBinder[] binder = new IBinder[1];
        String action = serviceClass == AudioService.class ? "com.zalriBex.remixenak.audio.action.START" :
                "com.zalriBex.remixenak.AudioCache.action.START";
        app.bindService(new Intent(action, null, app, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return serviceClass.cast(((LocalBinder<?>) binder[0]).serviceReference.get());
    }

    /** Delivers each intent that a service was started with since the last call. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bind intents too; the START action that they carry does nothing
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                continue;
            }
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = services.get(serviceClass);
            if (service == null) {
                service = serviceClass == AudioService.class || serviceClass == AudioCacheService.class ?
                        bound(serviceClass) : Robolectric.buildService(serviceClass).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Starts the screen as the launcher does. */
    Audio578620 launch() {
        Audio578620 activity = Robolectric.buildActivity(Audio578620.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the screen while the audio service holds a version of its playlist with these
     * tracks; the screen takes that version when it connects.
     */
    Audio578620 launch(AudioItem... tracks) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio578620/playlist_0";
        Playlist playlist = builder.build();
        playlist.items.addAll(java.util.Arrays.asList(tracks));
        bound(AudioService.class).setPlaylist(playlist);
        return launch();
    }

    /** @return The row of the track list at the position, laid out. */
    static View row(Audio578620 activity, int position) {
        RecyclerView list = activity.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * @return The entry of a group in the context menu that a long press on the row opens, or
     * {@code null} if the menu doesn't offer it.
     */
    static MenuItem contextItem(Audio578620 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Serves a body at a path on 127.0.0.1; the test stops the server. */
    static HttpServer serve(String path, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs what the main thread has to do now. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services and the main thread until the condition holds, for at most 10 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
