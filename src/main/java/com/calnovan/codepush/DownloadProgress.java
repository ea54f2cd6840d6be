package com.calnovan.codepush;

/**
 * Bytes received of a package download, out of its total (-1 when unknown).
 */
public class DownloadProgress {
    private final long mTotalBytes;
    private final long mReceivedBytes;

    public DownloadProgress(long totalBytes, long receivedBytes) {
        mTotalBytes = totalBytes;
        mReceivedBytes = receivedBytes;
    }
}
