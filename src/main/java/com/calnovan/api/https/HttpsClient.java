/*
 * A lazily created singleton whose download method starts one thread per call. That thread streams
 * the response body into the file and posts progress after each read, then posts one final success
 * or failure through the same main-looper Handler. A non-200 status and I/O errors share the
 * failure path.
 */
package com.calnovan.api.https;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class HttpsClient {
    private static final int TIMEOUT = 15 * 1000;
    private static HttpsClient sInstance;

    /**
     * Synchronized so that two threads calling at once still get a single instance.
     */
    public static synchronized HttpsClient getInstance() {
        if (sInstance == null) {
            sInstance = new HttpsClient();
        }
        return sInstance;
    }

    /**
     * Downloads url into file off the UI thread. Progress, then success or failure, reach the
     * callback on the UI thread. A failed download deletes what it wrote.
     */
    public void uiFileDownloadHttpGet(final String url, final File file, final ProgressCallBack callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Any status other than 200 is treated as a failure before the output file is
                // opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the server sends no length, and that value
                // reaches onProgress as total.
                final long total = connection.getContentLength();
                File parent = file.getParentFile();
                // The mkdirs result is not checked; a folder that can't be made shows up as the
                // FileOutputStream's IOException.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long progress = 0;
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        progress += n;
                        final long current = progress;
                        // One post per read, so a 1 MB file read through this 8 KB buffer posts at
                        // least 128 progress updates. current is a final copy for the lambda.
                        handler.post(() -> callBack.onProgress(current, total));
                    }
                }
                success = true;
            } catch (IOException e) {
                Timber.e(e, "uiFileDownloadHttpGet >>> url = %s", url);
                // Removes any partial file at the path after a failed transfer.
                file.delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final boolean done = success;
            // Posted on the same Handler after every progress post, so onSuccess or onFailure
            // arrives after the last onProgress.
            handler.post(() -> {
                if (done) {
                    callBack.onSuccess();
                } else {
                    callBack.onFailure();
                }
            });
        }).start();
    }
}
