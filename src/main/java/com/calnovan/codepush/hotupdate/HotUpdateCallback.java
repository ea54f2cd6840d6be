/*
 * Receives the end of a hot update check, with the isForce flag.
 */
package com.calnovan.codepush.hotupdate;

public interface HotUpdateCallback {
    void onComplete(boolean isForce);
}
