/*
 * Checks the four screens' playlist managers with the SAVE, LOAD, EXPAND and CANCEL intents the
 * screens build. A Manager value holds, for each of them, the screen name, the service class, the
 * getter and setter of its static playlist slot and its status reader. prefix() and file() derive
 * the action and broadcast names and the playlist file from the screen name. Shared behaviour is
 * checked by looping over the managers. setUp nulls every slot because they are static, and
 * tearDown drops the HTTP proxy properties that servePlaylistFile sets and stops its server.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four PlaylistManagers, started with intents as the screens build them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share one prefix for every manager, while actions and broadcasts use each
     * manager's prefix().
     */
    private static final String EXTRA = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.";

    /** What the tests need of one manager: its screen's name, class, playlist slot and status. */
    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        /**
         * Getter and setter of the manager's static playlist slot, the one its load and expand
         * fill.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the last status the manager stored, given a context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends Service> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * For "Audio574027" this gives
         * "com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager."; actions add
         * "action.LOAD" and similar, broadcasts add "broadcast.PLAYLIST_LOADED" and similar.
         */
        String prefix() {
            return "com.mivorio.dev886230.app1014075." + screen + ".PlaylistManager.";
        }

        String file() {
            // For "Audio574027" this gives "Audio574027_playlist.json".
            return screen + "_playlist.json";
        }
    }

    /**
     * Audio574022's manager reads its status through getStatus; the other three use readStatus.
     */
    private static final Manager M22 = new Manager("Audio574022", Audio574022_PlaylistManager.class,
            Audio574022_PlaylistManager::getCurrentPlaylist, Audio574022_PlaylistManager::setCurrentPlaylist,
            Audio574022_PlaylistManager::getStatus);
    private static final Manager M25 = new Manager("Audio574025", Audio574025_PlaylistManager.class,
            Audio574025_PlaylistManager::getLoadedPlaylist, Audio574025_PlaylistManager::setLoadedPlaylist,
            Audio574025_PlaylistManager::readStatus);
    private static final Manager M27 = new Manager("Audio574027", Audio574027_PlaylistManager.class,
            Audio574027_PlaylistManager::getSharedPlaylist, Audio574027_PlaylistManager::setSharedPlaylist,
            Audio574027_PlaylistManager::readStatus);
    private static final Manager M28 = new Manager("Audio574028", Audio574028_PlaylistManager.class,
            Audio574028_PlaylistManager::getCurrentPlaylist, Audio574028_PlaylistManager::setCurrentPlaylist,
            Audio574028_PlaylistManager::readStatus);

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() {
        for (Manager manager : Arrays.asList(M22, M25, M27, M28)) {
            // The slots are static and outlive a test, so each test starts with none set.
            manager.setCurrent.accept(null);
        }
    }

    @After
    public void tearDown() {
        // Set by servePlaylistFile; cleared so later HTTP requests are not sent to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    private TestSupport.Recorder record(Manager manager) {
        String broadcast = manager.prefix() + "broadcast.";
        // Records all five broadcasts of one manager, including ERROR and PLAYLIST_NOT_LOADED.
        return TestSupport.Recorder.register(context, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
    }

    private Intent intent(Manager manager, String action, String filename) {
        Intent intent = new Intent(manager.prefix() + "action." + action, null, context, manager.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent load(Manager manager, String filename, long maxAge) {
        Intent intent = intent(manager, "LOAD", filename);
        // In these tests a maximum age of 0 never yields STALE, while 10 ms does for a file
        // written 20 ms earlier.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The EXPAND request of the screens' expandPlaylist, from their resource arrays. */
    private Intent expand(Manager manager, int files, int titles, int descriptions, int types) {
        // The file named is the manager's own playlist file, and SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED follow the expansion.
        Intent intent = intent(manager, "EXPAND", manager.file());
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static <T extends Service> T start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** The empty playlist that the screens' expandPlaylist hands to the manager. */
    private Playlist screenPlaylist(Manager manager) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For "Audio574027", substring(5) keeps "74027", so the name becomes
        // "Audio574027/playlist_1014075_886230_74027".
        builder.name = manager.screen + "/playlist_1014075_886230_" + manager.screen.substring(5);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The id is the package plus the screen name, the id under which the expanded playlist is
        // reported.
        builder.id = "com.mivorio.dev886230.app1014075." + manager.screen;
        return builder.build();
    }

    private static Playlist tracks(String... urls) {
        String[] types = new String[urls.length];
        // Every track is marked "remote_file".
        Arrays.fill(types, "remote_file");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Folder/List");
        builder.author = "Author";
        // Each url serves as the track's file, title and description at once.
        return builder.addTracks(urls, urls, urls, types).build();
    }

    private static String status(Intent intent) {
        // Reads the STATUS extra of an ERROR or PLAYLIST_NOT_LOADED broadcast.
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistIsLoadedFreshByEachManager() {
        for (Manager manager : Arrays.asList(M22, M25, M27, M28)) {
            TestSupport.Recorder recorder = record(manager);
            Playlist saved = tracks("http://h/a.mp3", "http://h/b.mp3");
            // The id is set to the screen name so the loaded copy can be looked up in AudioService
            // by it.
            saved.id = manager.screen;
            // Index 1 is saved with the tracks and must come back after loading.
            saved.setCurrentIndex(1);
            manager.setCurrent.accept(saved);
            start(manager.type, intent(manager, "SAVE", manager.file()));
            assertEquals(manager.file(), recorder.await(manager.prefix() + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // The slot is emptied so whatever appears after the load came from the file.
            manager.setCurrent.accept(null);

            // A maximum age of 86400000 ms, one day, keeps the file just written fresh.
            start(manager.type, load(manager, manager.file(), 86400000L));
            Intent loaded = recorder.await(manager.prefix() + "broadcast.PLAYLIST_LOADED");
            assertEquals(manager.file(), loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(manager.screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist current = manager.current.get();
            assertTrue(manager.screen, saved.matches(current));
            assertEquals(1, current.getCurrentIndex());
            assertEquals(PlaylistStatus.FRESH, manager.status.apply((ContextWrapper) context));
            // Loading also registers the playlist with AudioService under its id, as this very
            // instance.
            assertSame(current, AudioService.findPlaylist(manager.screen));
        }
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndUnreadableFiles() throws Exception {
        for (Manager manager : Arrays.asList(M22, M25, M27, M28)) {
            TestSupport.Recorder recorder = record(manager);
            String notLoaded = manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED";
            // No file has been written yet, so the first load reports NOT_FOUND.
            start(manager.type, load(manager, manager.file(), 0L));
            assertEquals(PlaylistStatus.NOT_FOUND.name(), status(recorder.await(notLoaded)));

            recorder.intents.clear();
            new Playlist.PlaylistLoader(tracks("http://h/a.mp3")).save(context, manager.file());
            // Sleeps 20 ms so that the file is older than the 10 ms maximum age used next.
            Thread.sleep(20);
            start(manager.type, load(manager, manager.file(), 10L));
            assertEquals(PlaylistStatus.STALE.name(), status(recorder.await(notLoaded)));

            recorder.intents.clear();
            // An empty file name is reported as an ERROR broadcast, not PLAYLIST_NOT_LOADED.
            start(manager.type, load(manager, "", 0L));
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), status(recorder.await(manager.prefix() + "broadcast.ERROR")));

            recorder.intents.clear();
            // Overwrites the playlist file with content that cannot be read as a playlist.
            try (FileOutputStream out = context.openFileOutput(manager.file(), Context.MODE_PRIVATE)) {
                out.write("<html>not a playlist</html>".getBytes());
            }
            start(manager.type, load(manager, manager.file(), 0L));
            assertEquals(manager.screen, PlaylistStatus.ERROR_LOADING.name(), status(recorder.await(notLoaded)));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply((ContextWrapper) context));
            // A failed load leaves the slot empty, and the status reader keeps ERROR_LOADING.
            assertNull(manager.current.get());
        }
    }

    @Test
    public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
        TestSupport.Recorder recorder = record(M27);
        Playlist stale = screenPlaylist(M27);
        // An earlier playlist with the same id is registered with AudioService first.
        AudioService.playlistLoaded(stale);
        // A second, separate empty playlist goes in the slot; this is the one that expansion
        // fills.
        M27.setCurrent.accept(screenPlaylist(M27));
        start(M27.type, expand(M27, R.array.Audio574027_track_files, R.array.Audio574027_track_titles,
                R.array.Audio574027_track_descriptions, R.array.Audio574027_track_types));

        // PLAYLIST_EXPANDED reports the screen playlist's id, and PLAYLIST_SAVED follows because
        // the request asks to save.
        assertEquals(stale.id, recorder.await(M27.prefix() + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        recorder.await(M27.prefix() + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = M27.current.get();
        // The four tracks come from the Audio574027 resource arrays; the checks below tie items 0,
        // 2 and 3 to their types.
        assertEquals(4, expanded.size());
        assertEquals("Audio574027", expanded.folder);
        assertEquals("track_1.wav", expanded.getItem(0).url);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(expanded.getItem(3).source.isLiveStream());
        // After expansion AudioService no longer returns the earlier playlist for that id.
        assertNull(AudioService.findPlaylist(stale.id));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, M27.file());
        // Reads the file back, showing that the expanded playlist is the one that was saved.
        assertTrue(expanded.matches(loader.readPlaylist(context)));
    }

    @Test
    public void expandFetchesThePlaylistFileThatTheArraysName() {
        // A count of zero means the server answers without waiting.
        CountDownLatch never = new CountDownLatch(0);
        servePlaylistFile(never, null);
        TestSupport.Recorder recorder = record(M28);
        M28.setCurrent.accept(screenPlaylist(M28));
        start(M28.type, expand(M28, R.array.Audio574028_track_files, R.array.Audio574028_track_titles,
                R.array.Audio574028_track_descriptions, R.array.Audio574028_track_types));

        recorder.await(M28.prefix() + "broadcast.PLAYLIST_EXPANDED");
        recorder.await(M28.prefix() + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = M28.current.get();
        String[] files = context.getResources().getStringArray(R.array.Audio574028_track_files);
        // One more item than the array lists: the last item comes from the second entry of the
        // served playlist file.
        assertEquals(files.length + 1, expanded.size());
        AudioItem mirror = expanded.getItem(files.length);
        assertEquals("http://mirror.example.com/radio", mirror.url);
        assertTrue(mirror.source.isLiveStream());
        // The entry's Title2 is empty, yet the item is titled "Radio".
        assertEquals("Radio", mirror.title);
        // Once the expansion is saved, the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, M28.status.apply((ContextWrapper) context));
    }

    /**
     * Serves the arrays' playlist file: the JVM's HTTP proxy setting points the app's request for
     * its server at the local server. It answers once started is counted down and release allows.
     */
    private void servePlaylistFile(CountDownLatch release, CountDownLatch started) {
        try {
            server = TestSupport.startServer();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The root context catches every path, since the proxy settings send the app's request for
        // any http address to this server.
        server.createContext("/", exchange -> {
            if (started != null) {
                // Counted down before waiting, so a test can tell that the request has arrived
                // while the answer is still held.
                started.countDown();
            }
            try {
                // The 30-second limit makes the handler answer even if the latch is never
                // released.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String pls = "[playlist]\nNumberOfEntries=2\nFile1=http://stream.example.com:8000/radio\nLength1=-1\n"
                    + "File2=http://mirror.example.com/radio\nTitle2=\nLength2=-1\nVersion=2\n";
            TestSupport.respond(exchange, 200, "audio/x-scpls", pls.getBytes());
        });
        // Read by the JVM's HTTP client, so plain http requests go through the local server as a
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistReportErrors() {
        // The slots were nulled in setUp, so both managers have no playlist to expand or save.
        for (Manager manager : Arrays.asList(M27, M28)) {
            TestSupport.Recorder recorder = record(manager);
            start(manager.type, expand(manager, R.array.Audio574027_track_files, R.array.Audio574027_track_titles,
                    R.array.Audio574027_track_descriptions, R.array.Audio574027_track_types));
            assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status(recorder.await(manager.prefix() + "broadcast.ERROR")));

            recorder.intents.clear();
            start(manager.type, intent(manager, "SAVE", manager.file()));
            assertEquals(PlaylistStatus.ERROR_SAVING.name(), status(recorder.await(manager.prefix() + "broadcast.ERROR")));
            // A failed SAVE writes no file.
            assertFalse(context.getFileStreamPath(manager.file()).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningExpansionAndTheQueuedLoad() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        servePlaylistFile(release, started);
        // The file exists, so the queued load would succeed if it were not cancelled.
        new Playlist.PlaylistLoader(tracks("http://h/a.mp3")).save(context, M28.file());
        TestSupport.Recorder recorder = record(M28);
        M28.setCurrent.accept(screenPlaylist(M28));
        Service service = start(M28.type, expand(M28, R.array.Audio574028_track_files, R.array.Audio574028_track_titles,
                R.array.Audio574028_track_descriptions, R.array.Audio574028_track_types));
        // Waits until the fetch has reached the server, so the expansion is running and held when
        // the next commands arrive.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // LOAD and then CANCEL reach the same instance while the expansion is still running.
        service.onStartCommand(load(M28, M28.file(), 0L), 0, 2);
        service.onStartCommand(new Intent(M28.prefix() + "action.CANCEL", null, context, M28.type), 0, 3);

        // The fetch is cut off: the server has not answered yet.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status(recorder.await(M28.prefix() + "broadcast.ERROR")));
        release.countDown();
        // Waits for the second broadcast, which belongs to the queued load.
        TestSupport.waitFor(() -> recorder.intents.size() == 2);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status(recorder.intents.get(1)));
        assertNotNull(M28.current.get());
        // The slot still holds the empty screen playlist: neither the expansion nor the load
        // replaced it.
        assertEquals(0, M28.current.get().size());
    }

    @Test
    public void cancelOfAudio574027ManagerReachesTheLoadItHasNotHandledYet() throws Exception {
        new Playlist.PlaylistLoader(tracks("http://h/a.mp3")).save(context, M27.file());
        TestSupport.Recorder recorder = record(M27);
        // CANCEL is the first command this instance gets, and the LOAD comes after it.
        Service service = start(M27.type, new Intent(M27.prefix() + "action.CANCEL", null, context, M27.type));
        service.onStartCommand(load(M27, M27.file(), 0L), 0, 2);

        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status(recorder.await(M27.prefix() + "broadcast.ERROR")));
        // The load is reported cancelled, and nothing was put in the slot.
        assertNull(M27.current.get());
    }
}
