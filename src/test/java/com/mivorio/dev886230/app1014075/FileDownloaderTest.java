/*
 * Runs the downloader service against a local HTTP server with four routes: a normal audio file, a
 * 404, an HTML page with status 200, and a file whose answer waits on the release latch. Each test
 * builds its request with request(), which adds an Accept header, a rejected MIME type and an
 * extra of the caller's own. It then checks the DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED broadcasts, the files left in a fresh temporary directory and what the server
 * received. start() creates the service and delivers the first command; later commands go to the
 * same instance through onStartCommand.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev886230.app1014075.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev886230.app1014075.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The body served for /song.mp3; it is only compared byte for byte with the saved file.
     */
    private final byte[] audio = "ID3 not really audio".getBytes();
    /**
     * Both are written on the server's handler thread and read on the test thread, hence the
     * atomic holders.
     */
    private final AtomicReference<String> acceptHeader = new AtomicReference<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /slow.mp3 answer, so the cancel test can find a download still running.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private TestSupport.Recorder recorder;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.createContext("/song.mp3", exchange -> {
            requests.incrementAndGet();
            acceptHeader.set(exchange.getRequestHeaders().getFirst("Accept"));
            TestSupport.respond(exchange, 200, "audio/mpeg", audio);
        });
        server.createContext("/missing.mp3", exchange -> TestSupport.respond(exchange, 404, "text/plain", new byte[0]));
        server.createContext("/page.mp3", exchange -> TestSupport.respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Tied to release, so this route answers only once the latch is counted down.
        TestSupport.serveHeld(server, "/slow.mp3", release);
        recorder = TestSupport.Recorder.register(context, PREFIX + "DOWNLOADING", PREFIX + "PROGRESS",
                PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
        // A new directory for each test, so dir.list() counts only the files this test left.
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void tearDown() {
        // Counted down first, so a handler still waiting on the latch can return before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", TestSupport.url(server, path));
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // text/html is rejected even with status 200, which is how /page.mp3 ends in an error.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // A key of the caller's own, used to check that every broadcast carries the request's
        // extras back.
        intent.putExtra("caller.KEY", "mine");
        return intent;
    }

    private static FileDownloader start(Intent intent) {
        // Returns the service instance so a test can send it further commands.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadsIntoDirectoryAndBroadcastsEachStepWithTheRequestExtras() throws Exception {
        // TO_PATH names a directory here, so the file name comes from the url.
        start(request("/song.mp3", dir.getPath()));

        Intent downloaded = recorder.await(PREFIX + "DOWNLOADED");
        // The body is small, so exactly one PROGRESS lies between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED"), recorder.actions());
        for (Intent intent : recorder.intents) {
            assertEquals("mine", intent.getStringExtra("caller.KEY"));
            assertEquals(TestSupport.url(server, "/song.mp3"), intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        Intent progress = recorder.find(PREFIX + "PROGRESS");
        // Both counts equal the body length, 20 bytes for "ID3 not really audio".
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        File file = new File(dir, "song.mp3");
        // Inside a directory the file takes the url's last segment, "song.mp3", and DOWNLOADED
        // reports its absolute path.
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // The ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals("audio/*", acceptHeader.get());
    }

    @Test
    public void httpErrorsUnacceptableTypesAndMissingParametersBroadcastError() {
        File missing = new File(dir, "missing.mp3");
        start(request("/missing.mp3", missing.getPath()));
        assertTrue(recorder.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // After a 404 no file is left at the target path.
        assertFalse(missing.exists());

        recorder.intents.clear();
        File page = new File(dir, "page.mp3");
        start(request("/page.mp3", page.getPath()));
        assertTrue(recorder.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
        // Neither failure leaves anything behind in the directory.
        assertEquals(0, dir.list().length);

        recorder.intents.clear();
        Intent noPath = request("/song.mp3", null);
        // request() put a null TO_PATH; removing the key tests a missing extra rather than a null
        // one.
        noPath.removeExtra(EXTRA + "TO_PATH");
        start(noPath);
        assertEquals(context.getString(R.string.error_invalid_parameters),
                recorder.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Invalid parameters are reported before any DOWNLOADING broadcast.
        assertFalse(recorder.actions().contains(PREFIX + "DOWNLOADING"));
    }

    @Test
    public void cancelForTheRunningUriStopsItAndLeavesNoFile() {
        File target = new File(dir, "slow.mp3");
        Intent request = request("/slow.mp3", target.getPath());
        FileDownloader service = start(request);
        // Waiting for PROGRESS makes sure the held download is under way before the cancel
        // arrives.
        recorder.await(PREFIX + "PROGRESS");

        Intent cancel = new Intent("com.mivorio.dev886230.app1014075.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        // The cancel names the same FROM_URI as the running request.
        cancel.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        service.onStartCommand(cancel, 0, 2);
        // Lets the held handler answer once the cancel has been delivered.
        release.countDown();

        recorder.await(PREFIX + "CANCELLED");
        // Polls until a second CANCELLED has arrived after the first.
        TestSupport.waitFor(() -> recorder.actions().lastIndexOf(PREFIX + "CANCELLED") > recorder.actions().indexOf(PREFIX + "CANCELLED"));
        assertFalse(recorder.actions().contains(PREFIX + "DOWNLOADED"));
        assertFalse(recorder.actions().contains(PREFIX + "ERROR"));
        assertFalse(target.exists());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aCancelForAnotherUriIsNoRequestOfItsOwn() {
        FileDownloader service = start(request("/song.mp3", new File(dir, "a.mp3").getPath()));
        recorder.await(PREFIX + "DOWNLOADED");
        recorder.intents.clear();

        Intent cancel = new Intent("com.mivorio.dev886230.app1014075.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        // Names /slow.mp3, which no request here has started.
        cancel.putExtra(EXTRA + "FROM_URI", TestSupport.url(server, "/slow.mp3"));
        service.onStartCommand(cancel, 0, 2);
        service.onStartCommand(request("/song.mp3", new File(dir, "b.mp3").getPath()), 0, 3);
        recorder.await(PREFIX + "DOWNLOADED");
        // The cancel adds no broadcast of its own: only the new request's three steps are
        // recorded.
        assertEquals(Arrays.asList(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED"), recorder.actions());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsTakenAsItIs() throws Exception {
        File existing = new File(dir, "song.mp3");
        Files.write(existing.toPath(), "kept".getBytes());
        Intent intent = request("/song.mp3", existing.getPath());
        // With OVERWRITE false an existing file counts as already downloaded.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        start(intent);

        assertEquals(existing.getAbsolutePath(), recorder.await(PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The server was never asked, and the file still holds its earlier content.
        assertEquals(0, requests.get());
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath())));
    }
}
