/*
 * Drives the audio playback service with the start intents that the screens send, while
 * Robolectric's ShadowMediaPlayer plays each data source it is given. setUp installs a media-info
 * provider that records every source opened, registers a broadcast recorder, and binds the service
 * for player type 0. The play and send helpers call onStartCommand and then idle the main looper,
 * so posted work has run before any assertion. states() reads the STATE_CHANGED broadcasts and
 * clears the recorder each time. tearDown destroys the service and puts a null cache map under the
 * name the first test fills.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AudioService driven with intents as the screens send them; ShadowMediaPlayer does the decoder's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Ends with a dot, so action, extra and broadcast names are built by plain concatenation, such
     * as PACKAGE + "audio.action.START".
     */
    private static final String PACKAGE = "com.mivorio.dev886230.app1014075.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    /**
     * Length in milliseconds that the decoder reports for any source without its own entry in
     * media; playFor(DURATION) lets such a track reach its end.
     */
    private static final int DURATION = 4000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the decoder makes of each data source; any other plays for DURATION. */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /**
     * Every data source handed to the provider, in order; lastSource reads the newest to tell
     * whether a track was opened from its address or from a file.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private TestSupport.Recorder recorder;
    private AudioService service;

    @Before
    public void setUp() {
        // The provider is static on ShadowMediaPlayer, so it is set again for each test; the
        // default MediaInfo has a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        });
        // Registered before the service is created, so broadcasts sent while creating or binding
        // are caught too.
        recorder = TestSupport.Recorder.register(app, BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The bind intent carries PLAYER_TYPE 0, which states() then expects on every state
        // broadcast.
        LocalBinder<?> binder = (LocalBinder<?>) created.onBind(
                new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0));
        // The instance under test is taken from the binder's serviceReference, the way a bound
        // screen reaches it.
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        // The service was built with create() only, so it is destroyed here directly.
        service.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** A playlist of tracks named by url, each titled with its url's name; "x.wav" is an asset of folder Audio574027. */
    private static Playlist playlist(String id, String... urls) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            // Only urls starting with "http" become remote files; everything else is an asset.
            AudioItem.Source source = url.startsWith("http") ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.ASSET;
            items.add(new AudioItem(source, url, url.substring(url.lastIndexOf('/') + 1), ""));
        }
        Playlist playlist = new Playlist(id, id, items);
        playlist.folder = "Audio574027";
        return playlist;
    }

    private void send(String action) {
        // Every command uses start id 1; idling afterwards runs whatever the service posted to the
        // main looper.
        service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the play button and a track's selection send. */
    private void play(int trackIndex) {
        Intent play = new Intent(service.getPlayAction(), null, app, service.getClass());
        play.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the decoder play for this long. */
    private static void playFor(int millis) {
        // Moves the looper clock forward, so completions and errors that ShadowMediaPlayer
        // scheduled inside this span fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The states broadcast since the recorder was last cleared, each with its PLAYER_TYPE. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                // The default -1 makes a state broadcast without PLAYER_TYPE fail here.
                assertEquals(0, intent.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // Clears every recorded intent, not only the states, so the next call sees only what came
        // later.
        recorder.intents.clear();
        return states;
    }

    private DataSource lastSource() {
        // Fails with an index error if no source has been opened yet.
        return sources.get(sources.size() - 1);
    }

    @Test
    public void playPauseSeekNextPreviousAndStopAsTheScreensSendThem() throws Exception {
        String streamed = "http://127.0.0.1/a.mp3";
        String downloaded = "http://127.0.0.1/b.mp3";
        // The temporary file is entered as the downloaded copy of the second remote url, so that
        // track opens from disk.
        File file = File.createTempFile("download", ".mp3");
        file.deleteOnExit();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(downloaded, file.getPath());
        cache.setDownloaded(downloaded, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        Playlist playlist = playlist("screen", "track_1.wav", streamed, downloaded);
        service.setPlaylist(playlist);
        // Resume position 0 with auto-resume off makes the first play start at 0 rather than a
        // saved position.
        service.resumePosition = 0;
        service.setAutoResume(false);

        play(0);
        // A fresh start goes through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("track_1.wav", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // While playing, the service holds its notification in the foreground.
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());

        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek is reported in a POSITION_CHANGED broadcast whose SEEK_POSITION is the target,
        // 1500.
        assertEquals(1500, recorder.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(1500, service.getCurrentPosition());

        // The play button after a pause goes on where it was paused; a track's selection starts it again.
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        play(0);
        // No Preparing between Paused and Playing: the player that was paused goes on from 1500.
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertEquals(1500, service.getCurrentPosition());
        send(service.getPauseAction());
        // With auto-resume turned off again before the same PLAY for track 0, the track is
        // prepared once more and starts at 0.
        service.setAutoResume(false);
        play(0);
        assertEquals(Arrays.asList("Paused", "Preparing", "Playing"), states());
        assertEquals(0, service.getCurrentPosition());

        // A track that AudioCacheService holds plays from its file, others from their address.
        send(service.getNextAction());
        // Index 1 is the streamed url, so the player opens the address itself.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(streamed), lastSource());
        send(service.getNextAction());
        assertFalse(service.isStreaming());
        // Index 2 has a downloaded copy in the cache map, so the player opens the file path
        // instead of the url.
        assertEquals(DataSource.toDataSource(file.getPath()), lastSource());
        assertEquals("b.mp3", service.getNowPlayingText());
        send(service.getPreviousAction());
        // Previous goes back from index 2 to 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // After stop, both duration and position read -1.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopped, next only moves the current track.
        recorder.intents.clear();
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        // Stopped, next moves from 1 to 2 and sends only TRACK_CHANGED, with no state broadcast
        // and no new playback.
        assertEquals(Arrays.asList(BROADCAST + "TRACK_CHANGED"), recorder.actions());
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatAndShuffleModesSay() {
        Playlist playlist = playlist("modes", "http://h/0", "http://h/1", "http://h/2", "http://h/3");
        service.setPlaylist(playlist);

        // Track 3 is the last of four; with the default repeat mode its end stops playback.
        play(3);
        playFor(DURATION);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        playFor(DURATION);
        // ONE_TRACK replays track 1, so the index stays 1 and playback goes on.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(3);
        playFor(DURATION);
        // ALL_TRACKS wraps from the last track, 3, to track 0.
        assertEquals(0, playlist.getCurrentIndex());

        // The shuffled order, read off the playlist itself, is the one that the tracks' ends follow.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist sequential = playlist("sequential", "0", "1", "2", "3");
        // Shuffles again until the order differs from a plain 0..3 order, so a match below cannot
        // come from ordinary sequential advancing.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(sequential));
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Both the manual advances and play(0) start from index 0, where the wrap above left
            // the playlist, so the two index sequences can be compared step by step.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            expected.add(playlist.getCurrentIndex());
        }
        List<Integer> played = new ArrayList<>();
        play(0);
        for (int i = 0; i < 4; i++) {
            playFor(DURATION);
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(expected, played);
    }

    @Test
    public void aTrackThatCannotBePlayedIsAnErrorAndStops() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The error fires 500 ms in, within the 1000 ms played below.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        media.put(DataSource.toDataSource("http://h/bad.mp3"), failing);
        service.setPlaylist(playlist("broken", "http://h/bad.mp3", "missing.wav"));

        play(0);
        playFor(1000);
        // The message is built from the track's title, "bad.mp3".
        assertEquals("Unable to play bad.mp3", recorder.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Playback had reached Playing before the error, then the error leaves it Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertFalse(service.isPrepared());

        recorder.intents.clear();
        play(1);
        // The asset track goes from Preparing straight to Stopped without ever reaching Playing.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistTakesItFromTheRegistryOrHasItsManagerLoadIt() throws Exception {
        Playlist known = playlist("known", "http://h/a.mp3", "http://h/b.mp3");
        // Registers the playlist with the service, so a PLAY that names its id finds it without
        // loading.
        AudioService.playlistLoaded(known);
        service.setPlaylist(playlist("other", "http://h/c.mp3"));
        // TRACK_INDEX 1 and the title "b.mp3" both point at the same track here.
        service.onStartCommand(autoplay("known", 1, "b.mp3"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(known, service.getPlaylist());
        assertEquals(1, known.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Not held: the load intent goes to the manager, whose PLAYLIST_LOADED lets it play; the title finds the track.
        Playlist saved = playlist("queued", "http://h/d.mp3", "http://h/e.mp3");
        new Playlist.PlaylistLoader(saved).save(app, "queued.json");
        AudioService.playlistExpanded(saved);
        service.onStartCommand(autoplay("queued", 0, "e.mp3"), 0, 2);
        // The PLAY for a playlist the service does not hold fires its PLAYLIST_LOAD_INTENT, which
        // shows up as the next started service.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio574027_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        // Until the load finishes, the service keeps the playlist it already had.
        assertSame(known, service.getPlaylist());
        // Runs the manager with that load intent; it reads queued.json, saved just above.
        Robolectric.buildService(Audio574027_PlaylistManager.class, load).create().startCommand(0, 1);
        // Polled, since the switch happens only after the manager's PLAYLIST_LOADED broadcast
        // reaches the service.
        TestSupport.waitFor(() -> "queued".equals(service.getPlaylist().id) && service.isPlaying());
        // TRACK_INDEX was 0, but index 1 is chosen because it is the track titled "e.mp3".
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource("http://h/e.mp3"), lastSource());
    }

    /** The PLAY that a screen hands AudioCacheService to send once a track's download allows playing. */
    private Intent autoplay(String playlistId, int trackIndex, String title) {
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio574027_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", title);
        Intent load = Audio574027_PlaylistManager.createLoadIntent(app, playlistId + ".json");
        // The request code comes from the playlist id's hash, so PLAYs for different playlists get
        // distinct PendingIntents.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, playlistId.hashCode(), load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }
}
