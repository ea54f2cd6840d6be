/*
 * Logs, at info level through Timber, the path a JS bundle is loaded from.
 */
package com.calnovan.codepush;

import timber.log.Timber;

public class CodePushUtils {

    public static void logBundleUrl(String path) {
        Timber.i("Loading JS bundle from \"%s\"", path);
    }
}
