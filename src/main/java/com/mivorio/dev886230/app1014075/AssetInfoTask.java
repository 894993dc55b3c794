package com.mivorio.dev886230.app1014075;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an asset track, given its opened descriptor, which it
 * closes when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoApi api) {
        super(api);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is used; any others are ignored.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (RuntimeException e) {
            // A failed setDataSource is only logged; readTags still runs on the retriever.
            e.printStackTrace();
        }
        readTags(retriever);
        try {
            // The descriptor is closed only after the tags have been read from it.
            asset.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
