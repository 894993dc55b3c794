/*
 * Checks Playlist's navigation, persistence and expansion through its public calls under
 * Robolectric. Playlists are built with PlaylistBuilder and stepped with advance() and previous(),
 * with repeatMode and shuffleMode switched between steps. They are also saved and reread through
 * PlaylistLoader, or built from arrays whose playlist entries are fetched from a local HttpServer
 * and replaced by their tracks. The last test covers AudioItem on its own: a parcel round trip and
 * its kind checks.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Playlist's rules: play order under the repeat and shuffle modes, expansion of playlist files, parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the expansion test starts a server, so this field stays null in the other tests and
     * tearDown checks for that.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Builds a playlist of count asset tracks named t0.mp3, t1.mp3 and so on, using each file name
     * as its path, title and description. With count 0 the playlist is empty. The name has a
     * folder part, so a test can read folder back as "Music".
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "Music/List").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        assertEquals("Music", playlist.folder);
        // A new playlist's first advance lands on index 0. Under the default repeat mode,
        // previous() at index 0 and a completed advance at the last index both report false
        // without moving.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS the order wraps both ways: advance goes 2 → 0 and previous goes 0 → 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays the current track only when it completes. A manual advance still moves
        // on, here wrapping from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // An empty playlist has nothing to advance to.
        assertFalse(tracks(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndIsFollowedBothWays() {
        Playlist playlist = tracks(6);
        // The shuffled order is built with the current track, index 4, as its first entry, so
        // previous() right after shuffle() has nowhere to go.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.previous());

        // visited records the shuffled order. Five completed advances from track 4 must reach the
        // other five tracks once each, which a set of six distinct indices proves.
        int[] visited = new int[6];
        visited[0] = 4;
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            visited[i] = playlist.getCurrentIndex();
        }
        Set<Integer> distinct = new HashSet<>();
        for (int track : visited) {
            distinct.add(track);
        }
        assertEquals(6, distinct.size());
        // At the end of the shuffled order with no repeat, advance fails, and previous() steps
        // back along the same order to its fifth entry.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.previous());
        assertEquals(visited[4], playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last shuffled entry, ALL_TRACKS wraps to the first shuffled entry, track 4, not
        // to index 0.
        playlist.setCurrentIndex(visited[5]);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());

        // Back in SEQUENTIAL mode, advance follows list order from the current index: 4 → 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void savedShuffledPlaylistReadsBackInTheSameOrder() throws Exception {
        Playlist playlist = tracks(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.getItem(1).artist = "Artist";
        // The save goes through a loader holding the playlist, and the read goes through a fresh
        // loader. The shuffled order, the mode and the per-item artist can therefore only cross
        // over through what was written to list.json.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "list.json");
        Playlist read = loader.readPlaylist(context);
        assertTrue(playlist.matches(read));
        assertTrue(playlist.hasSameOrder(read));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("Artist", read.getItem(1).artist);
        // The loader's timestamp is expected to be the save time, within ten seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 10000);
        // A playlist with one track fewer must not match.
        assertFalse(playlist.matches(tracks(4)));
    }

    @Test
    public void onlyArraysWithAPlaylistFileAreExpandable() {
        // The test expects Audio574028's arrays to hold a playlist entry and Audio574027's to hold
        // none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio574028_track_types, R.array.Audio574028_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio574027_track_types, R.array.Audio574027_track_files));
    }

    @Test
    public void plsAndM3uFilesAreReplacedByTheirTracks() throws Exception {
        server = TestSupport.startServer();
        // The PLS entries are out of number order, File2 before File1, but the tracks are expected
        // in number order. Length -1 marks the live stream and Length 215 marks a downloadable
        // file.
        server.createContext("/radio.pls", exchange -> TestSupport.respond(exchange, 200, "audio/x-scpls",
                ("[playlist]\nFile2=http://b.example.com/two.mp3\nTitle2=Two\nLength2=215\n"
                        + "File1=http://a.example.com/live\nTitle1=One\nLength1=-1\nNumberOfEntries=2\n").getBytes()));
        // The M3U holds a titled relative entry that is expected to resolve against the list's own
        // URL, a blank line that must be skipped, and an untitled stream URL that takes the
        // entry's title "List".
        server.createContext("/list.m3u", exchange -> TestSupport.respond(exchange, 200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:180,Song\nsong.mp3\n\nhttp://c.example.com/stream?id=1\n".getBytes()));
        // A playlist that answers 404 makes build() return null.
        server.createContext("/gone.pls", exchange -> TestSupport.respond(exchange, 404, "text/plain", new byte[0]));

        String[] files = {"a.mp3", TestSupport.url(server, "/radio.pls"), TestSupport.url(server, "/list.m3u")};
        String[] titles = {"A", "Radio", "List"};
        String[] descriptions = {"a", "radio", "list"};
        // These two playlist types differ only in case, and both must expand.
        String[] types = {"asset", "playlist", "PLAYLIST"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "List");
        // build() returns only after expansion finishes, so the builder is pending before it and
        // neither running nor pending after it.
        assertTrue(builder.isPending());
        Playlist playlist = builder.addTracks(files, titles, descriptions, types).build();
        assertFalse(builder.isRunning() || builder.isPending());

        // A name without a slash gives an empty folder.
        assertEquals("", playlist.folder);
        // Size 5 is the one asset plus two tracks from each list, which take their playlist
        // entries' places at indices 1 to 4.
        assertEquals(5, playlist.size());
        assertEquals(Arrays.asList("http://a.example.com/live", "http://b.example.com/two.mp3",
                TestSupport.url(server, "/song.mp3"), "http://c.example.com/stream?id=1"),
                Arrays.asList(playlist.getCacheKey(1), playlist.getCacheKey(2), playlist.getCacheKey(3), playlist.getCacheKey(4)));
        assertEquals(Arrays.asList("One", "Two", "Song", "List"), Arrays.asList(playlist.getItem(1).title,
                playlist.getItem(2).title, playlist.getItem(3).title, playlist.getItem(4).title));
        assertTrue(playlist.getItem(1).source.isLiveStream());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).isDownloadable());
        assertTrue(playlist.getItem(4).source.isLiveStream());
        // Expanded tracks keep the description of the array entry they came from.
        assertEquals("radio", playlist.getItem(2).description);
        assertEquals(3, playlist.indexOfUrl(TestSupport.url(server, "/song.mp3")));
        assertEquals(2, playlist.indexOfItem(playlist.getItem(2)));

        files[1] = TestSupport.url(server, "/gone.pls");
        assertNull(new Playlist.PlaylistBuilder("id", "List").addTracks(files, titles, descriptions, types).build());
    }

    @Test
    public void audioItemSurvivesAParcelAndKnowsItsKind() {
        AudioItem item = new AudioItem(AudioItem.Source.LIVE_STREAM, "https://s.example.com/live", "Live", "On air");
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        // writeParcelable stores the class name with the item, so reading it back needs a class
        // loader that knows AudioItem. setDataPosition(0) rewinds the parcel before reading, and
        // recycle() returns it once read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(read.isSameAs(item));
        assertEquals(Arrays.asList("On air", "Artist", "Album", "1999"), Arrays.asList(read.description, read.artist, read.album, read.year));
        // A live stream's URL can be shared, but it is neither downloadable nor an asset. An asset
        // is neither shareable nor downloadable.
        assertTrue(read.isUrlShareable());
        assertFalse(read.isDownloadable() || read.isAsset());
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
        // areSame treats two nulls as the same item.
        assertTrue(AudioItem.areSame(null, null));
        AudioItem asset = new AudioItem(AudioItem.Source.ASSET, "a.mp3", "A", "");
        assertFalse(asset.isUrlShareable() || asset.isDownloadable());
    }
}
