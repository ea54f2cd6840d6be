package com.calnovan;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen, run by MainApplication's ReactNativeHost.
 */
public class MainReactActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return MainApplication.MODULE_NAME;
    }
}
