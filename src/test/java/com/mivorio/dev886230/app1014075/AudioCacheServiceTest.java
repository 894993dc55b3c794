package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.mivorio.dev886230.app1014075.";
    private static final String CACHE = PACKAGE + "AudioCache.broadcast.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final List<String> SERVICES = Arrays.asList(PACKAGE + "AudioCacheService", PACKAGE + "FileDownloader",
            PACKAGE + "AudioCacheLoader", PACKAGE + "AudioCacheSaver", PACKAGE + "AudioCacheUpdater");

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] audio = "ID3 not really audio".getBytes();
    private final CountDownLatch release = new CountDownLatch(1);
    /** The running services by class name: each started intent is delivered to its service. */
    private final Map<String, Service> running = new HashMap<>();
    /** Started intents for services outside the cache, such as an autoplay's. */
    private final List<Intent> others = new ArrayList<>();
    private int startId;
    private HttpServer server;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.createContext("/song.mp3", exchange -> TestSupport.respond(exchange, 200, "audio/mpeg", audio));
        server.createContext("/page.mp3", exchange -> TestSupport.respond(exchange, 200, "text/html", "<html/>".getBytes()));
        TestSupport.serveHeld(server, "/slow.mp3", release);
        recorder = TestSupport.Recorder.register(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED");
    }

    @After
    public void tearDown() {
        release.countDown();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        for (String path : Arrays.asList("/song.mp3", "/slow.mp3", "/page.mp3")) {
            new File(AudioCacheMap.EMPTY.createPath(TestSupport.url(server, path))).delete();
        }
        for (String name : Arrays.asList("audio_cache.dat", "a.dat", "b.dat", "p.dat")) {
            AudioCacheService.putCacheMap(name, null);
        }
        server.stop(0);
    }

    /** Creates the service and binds it as the screens do, through LocalBinder. */
    private AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(PACKAGE + "AudioCacheService", created);
        LocalBinder<?> binder = (LocalBinder<?>) created.onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    /** Does the host's part: each intent started so far goes to its service, created on first use. */
    private List<Intent> deliver() {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!SERVICES.contains(name)) {
                others.add(intent);
                continue;
            }
            Service service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            delivered.add(intent);
        }
        return delivered;
    }

    /** Delivers started intents until the cache broadcasts the action. */
    private Intent await(String action) {
        TestSupport.waitFor(() -> {
            deliver();
            return recorder.find(action) != null;
        });
        return recorder.find(action);
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private String downloadSong(AudioCacheService service) {
        String url = TestSupport.url(server, "/song.mp3");
        assertTrue(service.download(url));
        await(CACHE + "DOWNLOADED");
        return url;
    }

    @Test
    public void downloadIntentFetchesTheFileWithProgressAndFiresTheAutoplayIntent() throws Exception {
        AudioCacheService service = bind();
        String url = TestSupport.url(server, "/slow.mp3");
        Intent play = new Intent(PACKAGE + "audio.action.PLAY").setClassName(app, PACKAGE + "AudioService");
        Intent download = action("DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", url);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);

        String toPath = await(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(toPath.startsWith(service.cacheMap.getDirectory()));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(3 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(toPath).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(others.isEmpty());
        release.countDown();

        assertEquals(toPath, await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(3 << 20, new File(toPath).length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.getCacheItem(url).cached);
        assertEquals(toPath, service.getCachedPath(url));
        assertEquals(PACKAGE + "audio.action.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.download(url));
        assertEquals(toPath, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageIsAnErrorAndIsNotKept() {
        AudioCacheService service = bind();
        String page = TestSupport.url(server, "/page.mp3");
        assertTrue(service.startDownload(page, false, false, null));

        assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.cacheMap.createPath(page)).exists());
    }

    @Test
    public void cancelDownloadWhileItRunsLeavesItCancelled() {
        AudioCacheService service = bind();
        String url = TestSupport.url(server, "/slow.mp3");
        service.download(url);
        String toPath = await(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

        service.cancelDownload(url);
        deliver();
        release.countDown();
        TestSupport.waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertFalse(service.hasCachedFile(url));
        assertFalse(new File(toPath).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        AudioCacheService service = bind();
        String url = downloadSong(service);
        String path = service.getCachedPath(url);
        assertTrue(new File(path).exists());

        Intent delete = action("DELETE");
        delete.putExtra(EXTRA + "FROM_URI", url);
        app.startService(delete);

        assertEquals(path, await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.hasCachedFile(url));
        assertFalse(service.deleteCached(url));
    }

    @Test
    public void saveCacheThenLoadCacheInANewServiceBringsTheEntriesBack() {
        AudioCacheService first = bind();
        first.switchFile("audio_cache.dat");
        await(CACHE + "ERROR");
        String url = downloadSong(first);
        await(CACHE + "SAVED");
        recorder.intents.clear();
        first.setStatus("http://host/queued.mp3", CacheItem.CacheState.QUEUED);
        first.setProgress("http://host/queued.mp3", 42);
        Intent save = action("SAVE_CACHE");
        app.startService(save);
        assertEquals("audio_cache.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(save);
        assertEquals(1, deliver().size());
        first.onDestroy();
        running.remove(PACKAGE + "AudioCacheService");
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(PACKAGE + "AudioCacheService", second);
        Intent load = action("LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        app.startService(load);
        TestSupport.waitFor(() -> {
            deliver();
            return AudioCacheService.getCacheMap("audio_cache.dat") != null;
        });
        second.switchFile("audio_cache.dat");
        assertTrue(deliver().isEmpty());

        CacheItem song = second.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, song.state);
        assertTrue(song.cached);
        assertTrue(new File(song.fileName).exists());
        assertEquals(42, second.getCacheItem("http://host/queued.mp3").progress);
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem("http://host/queued.mp3").state);
    }

    @Test
    public void switchFileSavesTheOldMapBeforeLoadingTheNewOne() throws Exception {
        AudioCacheService service = bind();
        service.switchFile("a.dat");
        await(CACHE + "ERROR");
        service.setStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);

        service.switchFile("b.dat");
        List<Intent> started = deliver();
        assertEquals(PACKAGE + "AudioCacheSaver", started.get(0).getComponent().getClassName());
        assertEquals("a.dat", started.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PACKAGE + "AudioCacheLoader", started.get(1).getComponent().getClassName());
        assertEquals("b.dat", started.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("a.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.read(app, "a.dat").getStatus("http://host/a.mp3"));
        assertFalse(service.isTracked("http://host/a.mp3"));
    }

    @Test
    public void aLoadTheUserSwitchedAwayFromDoesNotBlockTheNextLoadOfItsFile() throws Exception {
        AudioCacheService service = bind();
        AudioCacheSaver.write(app, "b.dat", new AudioCacheMap(null));
        AudioCacheService.putCacheMap("a.dat", new AudioCacheMap(null));
        TestSupport.Recorder loader = TestSupport.Recorder.register(app, PACKAGE + "AudioCacheLoader.broadcast.LOADED");
        service.switchFile("b.dat");
        deliver();
        service.switchFile("a.dat");
        loader.await(PACKAGE + "AudioCacheLoader.broadcast.LOADED");
        deliver();

        Intent load = action("LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "b.dat");
        app.startService(load);
        List<Intent> started = deliver();
        assertEquals(PACKAGE + "AudioCacheLoader", started.get(started.size() - 1).getComponent().getClassName());
    }

    @Test
    public void preloadMergesAFileOnceAndRemembersAMissingOne() throws Exception {
        AudioCacheService service = bind();
        service.switchFile("audio_cache.dat");
        await(CACHE + "ERROR");
        service.setStatus("http://host/current.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheMap preloaded = new AudioCacheMap(null);
        preloaded.setStatus("http://host/old.mp3", CacheItem.CacheState.READY);
        AudioCacheSaver.write(app, "p.dat", preloaded);

        service.preload("p.dat");
        assertEquals("p.dat", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked("http://host/old.mp3"));
        assertTrue(service.isTracked("http://host/current.mp3"));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked("http://host/old.mp3"));
        TestSupport.waitFor(() -> !app.getFileStreamPath("p.dat").exists());
        assertNull(AudioCacheService.getCacheMap("p.dat"));
        service.preload("p.dat");
        assertTrue(deliver().isEmpty());

        service.preload("missing.dat");
        assertEquals(1, deliver().size());
        TestSupport.waitFor(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_missing.dat", false));
        service.preload("missing.dat");
        assertTrue(deliver().isEmpty());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenToThatFileByTheUpdater() throws Exception {
        AudioCacheService service = bind();
        service.switchFile("a.dat");
        await(CACHE + "ERROR");
        String url = TestSupport.url(server, "/song.mp3");
        service.download(url);
        service.switchFile("b.dat");

        String toPath = await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(running.containsKey(PACKAGE + "AudioCacheUpdater"));
        assertArrayEquals(audio, Files.readAllBytes(new File(toPath).toPath()));
        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertTrue(saved.hasCachedFile(url));
        assertEquals(toPath, saved.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertFalse(service.isTracked(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeKeepsTheIncomingEntriesAndOneFilePerUrl() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((fromUri, toPath, ok) -> deleted.add(fromUri + " " + toPath + " " + ok));
        File mine = File.createTempFile("mine", ".mp3");
        File kept = File.createTempFile("kept", ".mp3");
        for (String url : Arrays.asList("http://host/replaced.mp3", "http://host/kept.mp3")) {
            map.setPath(url, url.contains("kept") ? kept.getPath() : mine.getPath());
            map.setDownloaded(url, true);
        }
        AudioCacheMap incoming = new AudioCacheMap(null);
        incoming.setPath("http://host/replaced.mp3", "/elsewhere/replaced.mp3");
        incoming.setDownloaded("http://host/replaced.mp3", true);
        incoming.setStatus("http://host/kept.mp3", CacheItem.CacheState.PLAYING);

        map.merge(incoming);
        assertEquals("/elsewhere/replaced.mp3", map.getPath("http://host/replaced.mp3"));
        assertEquals(CacheItem.CacheState.PLAYING, map.getStatus("http://host/kept.mp3"));
        assertTrue(map.hasCachedFile("http://host/kept.mp3"));
        assertEquals(kept.getPath(), map.getPath("http://host/kept.mp3"));
        TestSupport.waitFor(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("http://host/replaced.mp3 " + mine.getPath() + " true"), deleted);
        assertFalse(mine.exists());
        kept.delete();
    }
}
