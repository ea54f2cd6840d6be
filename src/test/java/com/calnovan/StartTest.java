/*
 * Robolectric test of the launch flow against an in-process StubServer. Each test starts the
 * server and publishes its address as a system property, builds the launcher and polls until the
 * launcher starts another activity; it then checks the target and that the launcher is finishing,
 * and reads the React Native host's protected getters by reflection to see which bundle file and
 * packages it uses.
 */
package com.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
        // Set before any activity is built, so requests the launch makes go to this server.
        System.setProperty("calnovan.server", mServer.httpUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Polls for up to ten seconds, draining the main looper between 20 ms sleeps so both posted UI
     * work and network threads progress.
     */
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
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainReactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());

        // the host loads the bundle the update installed, and lists CodePush
        Method bundleFile = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        // The path must end with the bundle file name and equal what a fresh RNHotUpdate reports
        // for the same module name.
        bundleFile.setAccessible(true);
        String bundle = (String) bundleFile.invoke(app.getReactNativeHost());
        assertTrue(bundle, bundle.endsWith("index.ANDROID-calnovan.bundle"));
        assertEquals(bundle, new RNHotUpdate(app, MainApplication.MODULE_NAME).getJSBundleFile());
        Method packages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        packages.setAccessible(true);
        assertTrue(((List<?>) packages.invoke(app.getReactNativeHost())).stream().anyMatch(p -> p instanceof CodePush));
    }
}
