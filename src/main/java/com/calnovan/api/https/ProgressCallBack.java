package com.calnovan.api.https;

/**
 * Download progress, then success or failure, all on the UI thread. total is -1 when the server
 * gives no length.
 */
public interface ProgressCallBack {
    void onProgress(long progress, long total);

    void onFailure();

    void onSuccess();
}
