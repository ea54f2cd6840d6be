/*
 * Supplies the ReactInstanceManager that CodePush.getReactInstanceManager returns once a holder is
 * set.
 */
package com.calnovan.codepush;

import com.facebook.react.ReactInstanceManager;

public interface ReactInstanceHolder {
    ReactInstanceManager getReactInstanceManager();
}
