/*
 * Tests the track-info tasks against a local HTTP server and Robolectric's shadow media metadata
 * retriever. Each task is started with execute and reports back by handing itself to a shared
 * TrackInfoApi. A static reference captures the task that was handed over, so a test can wait for
 * it and check that it is the one it started. Live-stream tests set the page field, which the
 * server's handler reads on each request. File tests register tags or an exception with the shadow
 * retriever, keyed by the same data source the task must open.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler reads it on another thread; null makes the status page
     * answer 404.
     */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Like a SHOUTCAST v1 server: the status page for browsers only, as HTML.
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean browser = agent != null && agent.startsWith("Mozilla");
            // The page is served only to a User-Agent starting with "Mozilla"; anything else gets
            // a 404 with an empty body. The live-stream assertions below can therefore hold only
            // if the fetch task requests this path with such an agent.
            TestSupport.respond(exchange, page != null && browser ? 200 : 404, "text/html", page != null && browser ? page.getBytes("UTF-8") : new byte[0]);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Static and shared by every test: await empties it with getAndSet(null), so only one task may
     * be awaited at a time and each test starts empty.
     */
    private static final AtomicReference<TrackInfoTask<?>> received = new AtomicReference<>();
    /**
     * A method reference works here because the callback takes the finished task as its single
     * argument.
     */
    private static final TrackInfoApi API = received::set;

    /** Waits until the started task hands itself to its TrackInfoApi, as the screens get it. */
    private static TrackInfoTask<?> await(TrackInfoTask<?> task) {
        TestSupport.waitFor(() -> received.get() != null);
        // Checks that the callback got this very task and not one left over from an earlier run.
        assertSame(task, received.getAndSet(null));
        return task;
    }

    private ShoutcastMetadata fetch(String path) {
        MetadataFetchTask task = new MetadataFetchTask(API);
        task.execute(TestSupport.url(server, path));
        return await(task).getShoutcastMetadata();
    }

    @Test
    public void liveStreamMetadataComesFromTheStatusPage() {
        // The six leading numbers map in order to current, status, peak, max, unique and bitrate
        // (12,1,40,100,9,128). Everything after the sixth comma is the title, commas included, and
        // the &amp; entity is decoded to &.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song, Part 2 &amp; more</body></html>";
        ShoutcastMetadata metadata = fetch("/stream;");
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Part 2 & more", metadata.getSongTitle());
    }

    @Test
    public void missingOrUnreadablePageGivesNoMetadata() {
        // Three failing cases, each giving null: a 404, a body with no comma list, and a
        // non-numeric third field ("x").
        page = null;
        assertNull(fetch("/"));
        page = "<html><body>Server is down</body></html>";
        assertNull(fetch("/"));
        page = "<html><body>1,1,x,4,5,6,title</body></html>";
        assertNull(fetch("/"));
    }

    @Test
    public void tagsOfAnAssetTrackAndOfARemoteFile() throws Exception {
        // The decoder's part, as a device would read the files.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio574027/track_1.wav");
        // The key is the asset's descriptor, start offset and length, so the task must open the
        // same descriptor with the same bounds for these tags to be found.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        String url = TestSupport.url(server, "/song.mp3");
        // The key is the URL with an empty header map, so the task must set its source with
        // exactly this URL and no headers.
        DataSource remote = DataSource.toDataSource(url, Collections.emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetInfoTask assetTask = new AssetInfoTask(API);
        assetTask.execute(asset);
        TrackInfoTask<?> task = await(assetTask);
        assertEquals("Tone", task.getTitle());
        assertEquals("Nobody", task.getArtist());
        assertEquals("Samples", task.getAlbum());
        assertEquals("2017", task.getYear());
        ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(API);
        remoteTask.execute(url);
        task = await(remoteTask);
        assertEquals("Song", task.getTitle());
        // No artist was registered for the remote source, so the getter returns null.
        assertNull(task.getArtist());
        assertEquals("1999", task.getYear());
    }

    @Test
    public void fileThatCannotBeReadStillAnswersWithoutTags() {
        String url = TestSupport.url(server, "/broken.mp3");
        // The retriever throws for this source, yet the task must still call back, with every tag
        // left null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.emptyMap()), new IllegalArgumentException("unreadable"));
        ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(API);
        remoteTask.execute(url);
        TrackInfoTask<?> task = await(remoteTask);
        assertNull(task.getTitle());
        assertNull(task.getArtist());
    }
}
