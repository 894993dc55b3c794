package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extras and broadcast actions all share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev886230.app1014075.SetRingtoneService.";

    /** The device's MediaStore: keeps the rows and places each file in shared storage under its RELATIVE_PATH. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index i holds the row whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // Ids start at 1, so the id is shifted down by one: an id of 3 reads rows.get(2). An
            // id past the list throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        File file(Uri uri) {
            ContentValues row = row(uri);
            // The file sits in the public directory named by RELATIVE_PATH, under DISPLAY_NAME. It
            // is only named here; openFile creates its directory.
            return new File(Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes to the caller's ContentValues don't alter
            // the stored row. The returned id is the new row count, so the first insert gets id 1.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            // The parent directories are created so that a write mode can create the file.
            // parseMode turns strings such as "w" into the open flags.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor, and updates and deletes change nothing. The tests read
            // rows directly through row() and file().
            return null;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private MediaStoreProvider media;
    private TestSupport.Recorder recorder;
    private HttpServer server;
    /**
     * Served at /song.wav and expected byte for byte in the copied file.
     */
    private final byte[] song = "RIFF a remote song".getBytes();

    @Before
    public void setUp() throws Exception {
        // Registers the provider under the plain "media" authority.
        media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // Default sound URIs carry the user id in their authority.
        ContentProviderController.of(media).create("0@media");
        // Registered before any service starts, so no broadcast from set() can be missed.
        recorder = TestSupport.Recorder.register(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        server = TestSupport.startServer();
        // Only /song.wav is served; any other path, such as /gone.wav, gets the server's 404.
        server.createContext("/song.wav", exchange -> TestSupport.respond(exchange, 200, "audio/x-wav", song));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String set(AudioItem item, int type) {
        // Cleared first so that get(0) below is this call's own result.
        recorder.intents.clear();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio574027");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1. waitFor then runs the main looper until the first broadcast arrives, or fails
        // after ten seconds.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> !recorder.intents.isEmpty());
        return recorder.intents.get(0).getAction();
    }

    private void assertDefault(int type, String folder, String flag, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        File file = media.file(uri);
        // The parent directory must equal the public directory for the type, so the row's
        // RELATIVE_PATH must name that directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertTrue(media.row(uri).getAsBoolean(flag));
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] tone;
        // The expected bytes come from the same asset folder that set() passes as AUDIO_FOLDER.
        try (InputStream in = context.getAssets().open("Audio574027/track_1.wav")) {
            tone = in.readAllBytes();
        }
        AudioItem item = new AudioItem(AudioItem.Source.ASSET, "track_1.wav", "Tone", "");
        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, tone);
        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, tone);
        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, tone);
    }

    @Test
    public void remoteFileIsCopiedFromItsUrl() throws Exception {
        AudioItem item = new AudioItem(AudioItem.Source.REMOTE_FILE, TestSupport.url(server, "/song.wav"), "Song", "");
        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, song);
    }

    @Test
    public void unreadableTrackGivesError() {
        // A missing asset and a remote 404 must both end in ERROR. Neither may set a default or
        // insert a row.
        assertEquals(PREFIX + "ERROR", set(new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", ""), RingtoneManager.TYPE_RINGTONE));
        assertEquals(PREFIX + "ERROR", set(new AudioItem(AudioItem.Source.REMOTE_FILE, TestSupport.url(server, "/gone.wav"), "Gone", ""), RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}
