package com.mivorio.dev886230.app1014075;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a call with no path throws.
        File file = new File(paths[0]);
        // A file that was already missing also counts as gone, so the callback gets true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
