/*
 * Chooses the JavaScript bundle a React Native app loads and provides a native module that handles
 * updates. The constructor keeps the application context, builds a CodePushUpdateManager rooted in
 * an external cache folder named after the app package plus "CodePush", records the app version
 * name, and registers itself as the static current instance. The static getJSBundleFile delegates
 * to that instance, so a CodePush must be constructed before it is called; otherwise it throws
 * CodePushNotInitializedException. The bundle path is the bundle of a downloaded package when the
 * update manager has one, and the copy in the APK assets otherwise.
 */
package com.calnovan.codepush;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.calnovan.common.AppVersion;
import com.calnovan.common.utils.WBStorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class CodePush implements ReactPackage {

    /**
     * Static, so each newly constructed instance overwrites the version name that every instance
     * reports.
     */
    private static String mAppVersion = "";
    private static ReactInstanceHolder mReactInstanceHolder;

    private static CodePush mCurrentInstance;
    private static boolean mIsRunningBinaryVersion;


    private String mAssetsBundleFileName = "";

    private Context mContext;
    private CodePushUpdateManager mUpdateManager;

    private String mMoudleName = "";


    public CodePush(Context context, String moudleName) {
        mContext = context.getApplicationContext();
        // getDestDirPath reads mContext, so the context must be assigned first; if the cache
        // folder is unavailable, the manager gets an empty root path.
        mUpdateManager = new CodePushUpdateManager(getDestDirPath(), moudleName);
        mMoudleName = moudleName;

        mAppVersion = AppVersion.getVersionName(context);
        mCurrentInstance = this;
    }

    public static String getJSBundleFile() {
        if (mCurrentInstance == null) {
            throw new CodePushNotInitializedException("A CodePush instance has not been created yet. Have you added it to your app's list of ReactPackages?");
        }
        return mCurrentInstance.getJSBundleFileInternal();
    }

    private String getDestDirPath() {
        File dir = WBStorageUtils.getExternalCacheDir(mContext.getPackageName() + File.separator + "CodePush");
        if (dir != null) {
            return dir.getAbsolutePath();
        }
        return "";
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Stays empty until getJSBundleFileInternal runs, because only that method sets it.
     */
    public String getAssetsBundleFileName() {
        return mAssetsBundleFileName;
    }

    /**
     * After this, getJSBundleFile throws until another CodePush is constructed.
     */
    void invalidateCurrentInstance() {
        mCurrentInstance = null;
    }

    public String getPackageFolder() {
        JSONObject currentPackage = mUpdateManager.getCurrentPackage();
        if (currentPackage == null) {
            return null;
        }
        // Each package has its own folder, keyed by the package's "md5" field.
        return mUpdateManager.getPackageFolderPath(currentPackage.optString("md5"));
    }

    public Context getContext() {
        return mContext;
    }

    public String getJSBundleFileInternal() {
        Timber.i("getJSBundleFileInternal >>> mMoudleName = %s", mMoudleName);
        mAssetsBundleFileName = String.format("index.%s.bundle", mMoudleName);
        String assetsBundleUrl = "assets://" + mAssetsBundleFileName;
        String jsBundleFile = mUpdateManager.getCurrentPackageBundlePath(mAssetsBundleFileName);
        if (jsBundleFile == null) {
            // No downloaded update; fall back to the bundle shipped in the APK assets
            CodePushUtils.logBundleUrl(assetsBundleUrl);
            return assetsBundleUrl;
        } else {
            mUpdateManager.getCurrentPackage();
            CodePushUtils.logBundleUrl(jsBundleFile);
            return jsBundleFile;
        }
    }


    static ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceHolder == null) {
            return null;
        }
        return mReactInstanceHolder.getReactInstanceManager();
    }


    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // The native module shares this package's update manager, so both see the same current
        // package.
        CodePushNativeModule codePushNativeModule = new CodePushNativeModule(reactApplicationContext, this, mUpdateManager);
        List<NativeModule> list = new ArrayList<>();
        list.add(codePushNativeModule);
        return list;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return new ArrayList<>();
    }
}
