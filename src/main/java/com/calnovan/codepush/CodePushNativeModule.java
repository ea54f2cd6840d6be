/*
 * A React Native module that JS sees under the name "CodePush". It holds the CodePush and the
 * update manager it was built with.
 */
package com.calnovan.codepush;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class CodePushNativeModule extends ReactContextBaseJavaModule {
    private CodePush mCodePush;
    private CodePushUpdateManager mUpdateManager;

    public CodePushNativeModule(ReactApplicationContext reactContext, CodePush codePush, CodePushUpdateManager updateManager) {
        super(reactContext);
        mCodePush = codePush;
        mUpdateManager = updateManager;
    }

    @Override
    public String getName() {
        return "CodePush";
    }
}
