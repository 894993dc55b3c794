/*
 * Gives the tests a local HttpServer with canned or held responses, a loop that runs the main
 * looper until a condition holds, and a receiver that records local broadcasts. A test registers a
 * Recorder for the actions it expects and starts a server whose contexts answer with respond() or
 * serveHeld(). It then calls waitFor or Recorder.await, which run queued main-thread work while
 * the server thread answers.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: a local HTTP server, a local broadcast recorder and waiting on the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /** An HTTP server on 127.0.0.1 that stands for the remote hosts. */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        // url() reads the actual port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // For an empty body, a length of -1 sends no body at all; a length of 0 would mean a
        // chunked body instead. The 404 responses take this path.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves a 3 MiB audio file at the path that stops after 2.5 MiB, past the first progress step,
     * until the latch is released.
     */
    static void serveHeld(HttpServer server, String path, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 3 << 20 = 3,145,728 bytes. The two writes below add up to it:
            // 5 << 19 = 2,621,440 bytes, then 1 << 19 = 524,288 bytes.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5 << 19]);
                out.flush();
                // The flush sends the first part before the wait. If the latch is not released
                // within ten seconds, await returns false and the rest is written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 19]);
            } catch (InterruptedException e) {
                // On interrupt the rest is never written, and the interrupt flag is set again for
                // the server thread.
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any looper work, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks queued on the main looper, such as local broadcast deliveries. The
            // short sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * A copy-on-write list, so the loops in actions() and find() don't fail if a broadcast is
         * added while they run.
         */
        final List<Intent> intents = new CopyOnWriteArrayList<>();

        static Recorder register(Context context, String... actions) {
            Recorder recorder = new Recorder();
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches only if it holds every category of the intent, so this lets intents
            // that carry CATEGORY_DEFAULT through as well as intents with no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Only broadcasts sent through LocalBroadcastManager in this process reach the
            // recorder.
            LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
            return recorder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * Actions are listed in arrival order, duplicates included.
         */
        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        Intent await(String action) {
            // waitFor fails after ten seconds, so a non-null result is returned once the action
            // has been seen.
            waitFor(() -> find(action) != null);
            return find(action);
        }

        /**
         * Returns the earliest recorded intent with the action, or null if none has arrived.
         */
        Intent find(String action) {
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }
}
