package com.mivorio.dev886230.app1014075;

/**
 * Told on the main thread when a track-info task has finished; the task holds what it read.
 */
interface TrackInfoApi {
    /**
     * Not called for a cancelled task, as AsyncTask then skips onPostExecute.
     */
    void onTrackInfoReceived(TrackInfoTask<?> task);
}
