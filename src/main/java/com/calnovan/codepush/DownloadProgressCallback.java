/*
 * Single-method callback that receives a DownloadProgress value during a download.
 */
package com.calnovan.codepush;

public interface DownloadProgressCallback {
    void call(DownloadProgress downloadProgress);
}
