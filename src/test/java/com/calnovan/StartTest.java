package com.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.calnovan.codepush.CodePush;
import com.calnovan.codepush.hotupdate.RNHotUpdate;
import com.calnovan.stubserver.StubServer;
import com.facebook.react.ReactNativeHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: the launcher runs the APK update, then the JS bundle update, then hands over to the
 * React Native activity, which MainApplication's host runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0, 0);
        System.setProperty("calnovan.server", mServer.httpUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void launcherInstallsNewBundleThenOpensReactNative() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainReactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // the host loads the bundle the update installed, and lists CodePush
        Method bundleFile = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        bundleFile.setAccessible(true);
        String bundle = (String) bundleFile.invoke(app.getReactNativeHost());
        assertTrue(bundle, bundle.endsWith("index.ANDROID-calnovan.bundle"));
        assertEquals(bundle, new RNHotUpdate(app, MainApplication.MODULE_NAME).getJSBundleFile());
        Method packages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packages.setAccessible(true);
        assertTrue(((List<?>) packages.invoke(app.getReactNativeHost())).stream().anyMatch(p -> p instanceof CodePush));
    }

    @Test
    public void launcherOffersNewApkAndInstallsIt() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        mServer.putPackage("android-calnovan-client", "rtsrn_1.0.1_20261216.apk", new byte[64 * 1024], 0, 0);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calnovan.provider/cache/rtsrn_1.0.1_20261216.apk", install.getData().toString());
        assertTrue(launcher.get().isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
