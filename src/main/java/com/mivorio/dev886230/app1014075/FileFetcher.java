package com.mivorio.dev886230.app1014075;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI with an HTTP GET into a file, reporting progress to a {@link DownloadCallback}.
 * The body is written to a ".part" file beside the target and renamed when complete, so an error
 * or a stop leaves no partial file behind.
 */
final class FileFetcher {

    interface DownloadCallback {
        /**
         * Called every {@link #getProgressStep()} bytes and once at the end; returning true stops
         * the download.
         */
        boolean onProgress(long completedBytes);

        /**
         * Given the response's length before the body is read, 0 when it is not known.
         */
        void setTotalBytes(long totalBytes);

        int getProgressStep();
    }

    private FileFetcher() {
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are dropped, and the type is compared
                // without regard to case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // getContentLength() gives -1 when the length is unknown, so it is clamped to the 0
            // that setTotalBytes expects.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // A positive step makes nextReport always move past completed.
            int step = Math.max(callback.getProgressStep(), 1);

            long completed = 0;
            long nextReport = step;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    completed += read;
                    // Reports come at the first read that crosses the threshold. For example, with
                    // step 10000 and 8192-byte reads, the reports come at 16384 and 32768.
                    if (completed >= nextReport) {
                        nextReport = completed + step;
                        stopped = callback.onProgress(completed);
                    }
                }
            }
            // The final report can also stop the download. The part file replaces the target only
            // when nothing stopped it.
            if (!stopped && !callback.onProgress(completed)) {
                // && binds tighter than ||: an existing target that cannot be deleted fails, and
                // so does a failed rename.
                if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } finally {
            // After a successful rename the part file no longer exists, so this only removes what
            // an error or a stop left behind.
            partFile.delete();
            connection.disconnect();
        }
    }
}
