/*
 * Acts as the app's Application and React Native host. The host lists the stock React package and
 * a CodePush keyed "ANDROID-" plus the module name, and builds a fresh RNHotUpdate each time it
 * asks for the bundle file path. onCreate stores the static instance, plants a debug Timber tree
 * only when none exists, and registers lifecycle callbacks that track live activities. exit()
 * reaches that list through the static instance, so it can finish activities only after onCreate
 * has run.
 */
package com.calnovan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import com.calnovan.codepush.CodePush;
import com.calnovan.codepush.hotupdate.RNHotUpdate;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * The React Native application: its host lists CodePush and loads the JS bundle RNHotUpdate gives.
 * It also keeps the signed-in user of the player screen and the open activities, for exit().
 */
public class MainApplication extends Application implements ReactApplication {
    public static final String MODULE_NAME = "calnovan";
    /**
     * Plain static fields with no synchronization; they start empty until some caller assigns
     * them.
     */
    public static String MY_UID = "";
    public static String ACCESS_TOKEN = "";

    /**
     * Set in onCreate; while it is still null, exit() skips finishing activities and only kills
     * the process.
     */
    private static MainApplication sInstance;
    /**
     * Added on create and removed on destroy, so it holds the activities created and not yet
     * destroyed.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host loads the bundle named by getJSBundleFile
            // rather than one from a packager server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(),
                    new CodePush(MainApplication.this, "ANDROID-" + MODULE_NAME));
        }

        @Override
        protected String getJSBundleFile() {
            return new RNHotUpdate(MainApplication.this, MODULE_NAME).getJSBundleFile();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Plants only when no tree exists, so a tree planted earlier is not joined by a second one
        // that would log every line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Finishes every open activity, then ends the app's process.
     */
    public static void exit() {
        Timber.i("exit >>> ");
        if (sInstance != null) {
            // Iterates a copy so that removals made by onActivityDestroyed cannot disturb the
            // loop.
            for (Activity activity : new ArrayList<>(sInstance.mActivities)) {
                activity.finish();
            }
        }
        // Kills the process right after asking the activities to finish, without waiting for them
        // to be destroyed.
        Process.killProcess(Process.myPid());
    }
}
