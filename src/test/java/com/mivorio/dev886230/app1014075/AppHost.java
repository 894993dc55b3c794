package com.mivorio.dev886230.app1014075;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, which the device does on a phone: it
 * creates each service once, delivers every started intent to it, hands the bound services'
 * binders to the screens' bindings, and plays the decoder (every track lasts {@link #DURATION}).
 * The remote tracks' hosts are this machine: the JVM's HTTP proxy points at a local server.
 */
final class AppHost {
    /**
     * Milliseconds: 150000 is 2:30 in TimeFormatter's m:ss.
     */
    static final int DURATION = 150000;
    /** Audio574028's playlist file on its radio host: a remote file and a live stream. */
    static final String PLS = "[playlist]\nFile1=http://radio.example.com/shows/morning.mp3\nTitle1=Morning show\nLength1=1800\n"
            + "File2=http://radio.example.com:8000/stream\nTitle2=Radio live\nLength2=-1\nNumberOfEntries=2\nVersion=2\n";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final List<Intent> delivered = new ArrayList<>();
    final HttpServer server;
    private int startId;

    AppHost() throws IOException {
        // Every data source reports DURATION and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        server = TestSupport.startServer();
        // Plain-HTTP requests to any host, such as radio.example.com, go to the local server,
        // which answers by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Any host's /listen.pls gets PLS.
        server.createContext("/listen.pls", exchange -> TestSupport.respond(exchange, 200, "audio/x-scpls", PLS.getBytes()));
        // The screens bind AudioService with either of these actions.
        bindable(AudioService.class, "com.mivorio.dev886230.app1014075.audio.action.START",
                "com.mivorio.dev886230.app1014075.audio.action.PLAY");
        // AudioCacheService is bound by an intent with no action; the cast passes one null action
        // rather than a null array.
        bindable(AudioCacheService.class, (String) null);
    }

    /** Creates the service and lets the screens' bindService calls with these actions connect to its binder. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass, new Intent(app, serviceClass));
        // onBind runs once here, so every binding with a listed action gets this same binder.
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                    new ComponentName(app, serviceClass), binder);
        }
    }

    private Service service(Class<? extends Service> serviceClass, Intent intent) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate only the first time; later intents reach this same instance.
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass.getName(), service);
        }
        return service;
    }

    <T extends Service> T get(Class<T> serviceClass) {
        // Null for a service that was never created.
        return serviceClass.cast(services.get(serviceClass.getName()));
    }

    /** Delivers the started intents and runs the main looper until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            deliver();
            return condition.getAsBoolean();
        });
    }

    /** Lets the app settle: delivers and idles until nothing is left to deliver for a moment. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        // Returns only after 300 ms pass with nothing delivered; each delivery restarts that wait.
        while (System.currentTimeMillis() - quietSince < 300) {
            if (deliver()) {
                quietSince = System.currentTimeMillis();
            }
            // Runs the tasks posted to the main thread so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean deliver() {
        boolean any = false;
        Intent intent;
        // Each call takes the next recorded intent off the queue, so none is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService calls here too; the screens bind with these intents.
            if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService")
                    : intent.getAction().endsWith("audio.action.START")) {
                // Skipped intents do not count as delivered and do not restart settle's wait.
                continue;
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId rises with each delivery as on a device, so a service's
                // stopSelf(startId) sees the latest start.
                service(serviceClass, intent).onStartCommand(intent, 0, ++startId);
                this.delivered.add(intent);
            } catch (ClassNotFoundException e) {
                // An intent for a class that does not exist fails the test.
                throw new AssertionError(e);
            }
            any = true;
        }
        return any;
    }

    void stop() {
        for (Service service : services.values()) {
            // Destroys every service created, whether bound or started, then drops the proxy so
            // later tests reach hosts directly.
            service.onDestroy();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
