package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist's folder, or the file at its URL) into the shared folder for that kind of sound,
 * registers it with the MediaStore as such a sound and sets it as the default of that type. Then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev886230.app1014075.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All extras and result actions share PREFIX.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone; copy files any type but notification or alarm as a
        // ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the default was actually set.
        String result = "ERROR";
        try {
            // This writes system settings, so a missing permission arrives as the
            // SecurityException and is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
        // must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcast: only receivers in this process hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the shared folder of the type and gives its MediaStore entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The URL's last path segment, e.g. "morning.mp3" for ".../shows/morning.mp3", names the
        // file and picks its MIME type.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension gives a null MIME type, stored as such.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(kind, true);
        // Keeps the copy out of the music library.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // An asset is looked up under the folder when one is given: folder "a" and url "b.mp3"
        // open "a/b.mp3".
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // write closes the MediaStore stream; in is closed by the finally below.
                write(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream throws FileNotFoundException,
                // an IOException, so the result is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // Overwrites a file of the same name in that folder.
                write(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // An earlier copy of the same file leaves a row that would clash.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        } finally {
            // Closed on every path, including a refused insert.
            in.close();
        }
        return uri;
    }

    /**
     * Copies to end of stream and always closes out; the caller owns and closes in.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
