package com.calnovan;

import android.content.Intent;
import android.os.Bundle;

import com.calnovan.codepush.hotupdate.ApkUpdate;
import com.calnovan.codepush.hotupdate.RNHotUpdate;
import com.calnovan.ui.base.BaseActivity;

import timber.log.Timber;

/**
 * The launcher: checks for a newer APK, then for a newer JS bundle, then hands over to React
 * Native.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ApkUpdate(this, MainApplication.MODULE_NAME).sync(false, result -> {
            Timber.i("ApkUpdate onCompleted >>> result = %s", result);
            new RNHotUpdate(this, MainApplication.MODULE_NAME).sync(isForce -> startReactNative());
        }, false);
    }

    private void startReactNative() {
        startActivity(new Intent(this, MainReactActivity.class));
        finish();
    }
}
