package com.mivorio.dev886230.app1014075;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote file, given its URL.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(TrackInfoApi api) {
        super(api);
    }

    /**
     * Only the first URL is read.
     */
    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be set is logged and the tags are still read, which leaves them
            // null; readTags also releases the retriever.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        readTags(retriever);
        return null;
    }
}
