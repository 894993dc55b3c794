package com.mivorio.dev886230.app1014075;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks that the screens keep and cancel. A task reads on a worker thread
 * and hands itself to its TrackInfoApi when done; a cancelled task does not.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
    private final TrackInfoApi api;
    /** A live stream's metadata, or null when there is none. */
    ShoutcastMetadata shoutcastMetadata;
    /** A file's tags, null where the file has none. */
    String title;
    String artist;
    String album;
    String year;

    TrackInfoTask(TrackInfoApi api) {
        this.api = api;
    }

    public ShoutcastMetadata getShoutcastMetadata() {
        return shoutcastMetadata;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads a file's tags through a retriever whose data source is set, then releases it. A source
     * that could not be set leaves the tags null.
     */
    void readTags(MediaMetadataRetriever retriever) {
        // A retriever with no source throws here; the tags read before a failure are kept and the
        // rest stay null.
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released on every path, since the retriever holds native resources; a failed
                // release is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread, and only for a task that was not cancelled.
        api.onTrackInfoReceived(this);
    }
}
