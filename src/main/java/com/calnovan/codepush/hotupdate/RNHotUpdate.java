/*
 * Manages downloaded React Native JS bundles for one module through `CodePushUpdateManager`, kept
 * in an external cache "CodePush" directory. The constructor first clears downloaded updates if
 * the native version code rose, then loads the check config, so a cleared install falls back to
 * defaults. `getJSBundleFile` returns the installed bundle when its file exists and otherwise the
 * packaged asset bundle. `sync` and `exceptionSync` send the stored name and md5 to the server,
 * download and install the first package returned, save its metadata, and report whether it was a
 * forced update.
 */
package com.calnovan.codepush.hotupdate;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.calnovan.api.WeiBangApi;
import com.calnovan.codepush.CodePushInvalidUpdateException;
import com.calnovan.codepush.CodePushUnknownException;
import com.calnovan.codepush.CodePushUpdateManager;
import com.calnovan.codepush.CodePushUtils;
import com.calnovan.common.AppVersion;
import com.calnovan.common.shareprefs.WbSharedUtil;
import com.calnovan.common.utils.WBStorageUtils;
import com.calnovan.utils.FileUtils;
import com.calnovan.utils.JSONUtils;
import com.calnovan.vo.RNCodePushDetail;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class RNHotUpdate {
    private Context mContext;
    private CodePushUpdateManager mUpdateManager;
    /**
     * "ANDROID-<module>" (module "home" gives "ANDROID-home"). It names the bundle and is also the
     * prefs key of the stored package metadata.
     */
    private String mBundleFileName = "";
    private String mModuleName = "";
    private HotUpdateCallback mHotUpdateCallback;
    private boolean mRnOpenSyncEvery = true;
    /**
     * Held in seconds, unlike `ApkUpdate`, which keeps milliseconds.
     */
    private long mRnOpenSyncInterval = CHECK_UPDATE_INTERVAL;
    public static final boolean CHECK_UPDATE_EVERY = true;// 是否每次启动都检查更新
    /**
     * 12 * 60 * 60 = 43,200 seconds.
     */
    public static final long CHECK_UPDATE_INTERVAL = 12 * 60 * 60;// 检查更新时间间隔（S）
    /**
     * Appended to the module name, so module "home" uses the key "home_lastCheckUpdateTime".
     */
    public static final String LAST_CHECK_UPDATE_TIME = "_lastCheckUpdateTime";


    /**
     * The bundle name must be set before the manager is built, because the manager takes it.
     * `versionCodeUpgrade` runs before `initConfigData` so config erased by a clear is read back
     * as defaults.
     */
    public RNHotUpdate(Context context, String moduleName) {
        mContext = context;
        mModuleName = moduleName;
        mBundleFileName = getBundleFileName(moduleName);
        mUpdateManager = new CodePushUpdateManager(getDestDirPath(), mBundleFileName);
        Timber.i("RNHotUpdate >>> moduleName = %s, mBundleFileName = %s", moduleName, mBundleFileName);
        versionCodeUpgrade();
        initConfigData();
    }

    /**
     * With no metadata or no "name", it checks on every load with a 1800-second interval.
     * `installUpdate` calls this again so a newly saved package's settings take effect.
     */
    private void initConfigData() {
        JSONObject bundleObj = WbSharedUtil.getComJosn(mContext, mBundleFileName);
        Timber.i("initConfigData >>> bundleObj = %s", bundleObj);
        if(bundleObj == null || TextUtils.isEmpty(bundleObj.optString("name"))) {
            mRnOpenSyncEvery = CHECK_UPDATE_EVERY;
            mRnOpenSyncInterval = 1800L;
        } else {
            mRnOpenSyncEvery = JSONUtils.getInt(bundleObj, "ischeckupdateateverytimeload") > 0;
            mRnOpenSyncInterval = JSONUtils.getLong(bundleObj, "checkupdatetimesecond");
        }
        Timber.i("initConfigData >>> checkUpdateAtEveryTimeload = %s, checkUpdateTimesecond = %s",
                mRnOpenSyncEvery, mRnOpenSyncInterval);

    }

    /**
     * For "ANDROID-home" the asset is "index.ANDROID-home.bundle", and the asset path becomes ""
     * when that file is not at the assets root. If no installed bundle file exists, updates and
     * metadata are cleared before falling back, so the next check sends the default name and md5.
     */
    public String getJSBundleFile() {
        final String assetsBundleFileName = String.format("index.%s.bundle", mBundleFileName);
        String assetsBundlePath = "assets://" + assetsBundleFileName;
        if(!isAssetsFileExists(assetsBundleFileName)) {
            assetsBundlePath = "";
        }
        final String bundleFilePath = mUpdateManager.getCurrentPackageBundlePath(assetsBundleFileName);

        if (!TextUtils.isEmpty(bundleFilePath) && FileUtils.checkFilePathExists(bundleFilePath)) {
            Timber.i("Loading JS bundle from \"" + bundleFilePath + "\"");
            return bundleFilePath;
        }
        CodePushUtils.logBundleUrl(assetsBundlePath);
        clearUpdates();

        Timber.i("Loading JS bundle from \"" + assetsBundlePath + "\"");
        return assetsBundlePath;
    }

    /**
     * Clears only when the code grew and a previous code was stored. Old 4 and new 5 clears, while
     * old 0 on a first launch does not. The current code is saved either way.
     */
    public void versionCodeUpgrade() {
        final int nativeCode = AppVersion.getVersionCode(mContext);
        final int oldVersion = WbSharedUtil.getComInt(mContext, "app_version_code");
        Timber.i("versionCodeUpgrade >>> nativeCode = %s, oldVersion = %s", nativeCode, oldVersion);
        if(nativeCode > oldVersion && oldVersion > 0) {
            clearUpdates();
        }
        WbSharedUtil.setComInt(mContext, "app_version_code", nativeCode);
    }

    /**
     * Deleting the files and nulling the metadata together keeps `checkUpdate` from sending the
     * md5 of a bundle that is gone.
     */
    public void clearUpdates() {
        Timber.i("clearUpdates >>> ");
        mUpdateManager.clearUpdates();
        WbSharedUtil.setComJosn(mContext, mBundleFileName, null);
    }

    /**
     * Returns "" when no external cache directory is available.
     */
    private String getDestDirPath() {
        String destDirPath = "";
        File cacheDir = WBStorageUtils.getExternalCacheDir(mContext, "CodePush");
        if (cacheDir != null) {
            destDirPath = cacheDir.getAbsolutePath();
        }
        return destDirPath;
    }

    private String getBundleFileName(String moudleName) {
        return String.format("ANDROID-%s", moudleName);
    }

    /**
     * Lists only the top level of assets. An `IOException` yields false.
     */
    private boolean isAssetsFileExists(String assetsBundleFileName) {
        try {
            AssetManager assets = mContext.getResources().getAssets();
            String[] assetsFile = assets.list("");
            List<String> list = Arrays.asList(assetsFile);
            return list.contains(assetsBundleFileName);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The interval is in seconds and is multiplied by 1000 to compare with milliseconds. With 1800
     * seconds and a last check 20 minutes ago, 1,200,000 is not greater than 1,800,000, so it
     * completes with false.
     */
    public void sync(HotUpdateCallback hotUpdateCallback) {
        Timber.i("sync >>> ");
        mHotUpdateCallback = hotUpdateCallback;
        if(mRnOpenSyncEvery) {
            checkUpdate("force to update");
        } else {
            long lastCheckTime = WbSharedUtil.getComLong(mContext, mModuleName + RNHotUpdate.LAST_CHECK_UPDATE_TIME);
            final long interval = System.currentTimeMillis() - lastCheckTime;
            if(interval > mRnOpenSyncInterval * 1000) {
                checkUpdate("time to update");
            } else {
                Timber.i("sync >>> wait time");
                onCompleteCallback(false);
            }
        }
    }

    /**
     * Bypasses both the every-load flag and the interval, and always queries the server.
     */
    public void exceptionSync(HotUpdateCallback hotUpdateCallback) {
        mHotUpdateCallback = hotUpdateCallback;
        checkUpdate("exception to update");
    }

    /**
     * Uses the stored metadata's name and md5 when a name is present. Otherwise it sends the
     * bundle file name with a fixed md5 literal.
     */
    private void checkUpdate(String checkDesc) {
        Timber.i("checkUpdate >>> %s", checkDesc);
        List<RNCodePushDetail> list = new ArrayList<>();
        RNCodePushDetail details = new RNCodePushDetail();
        JSONObject bundleObj = WbSharedUtil.getComJosn(mContext, mBundleFileName);
        final String name = JSONUtils.getString(bundleObj, "name");
        if(!TextUtils.isEmpty(name)) {
            details.setName(name);
            details.setMd5(JSONUtils.getString(bundleObj, "md5"));
        } else {
            details.setName(mBundleFileName);
            details.setMd5("3c12692387fc6433ebed1f948bfb72466b9bd5eb");
        }
        Timber.i("checkUpdate >>> name = %s, md5 = %s", details.getName(), details.getMd5());
        list.add(details);
        apiCheckAndGetReactNativeCode(list);
    }

    /**
     * Downloads only the first entry of data.apps. With none, it reports false and records the
     * check time for the interval gate.
     */
    private void apiCheckAndGetReactNativeCode(List<RNCodePushDetail> details) {
        WeiBangApi.checkAndGetReactNativeCodeApi(AppVersion.getVersionName(mContext), details, response -> {
            Timber.i("checkAndGetReactNativeCodeApi >>> message = %s", response);
            JSONObject data = JSONUtils.getJSONObject(response, "data");
            JSONArray appArray = JSONUtils.getJSONArray(data, "apps");
            if(appArray != null && appArray.length() > 0) {
                downloadUpdate(JSONUtils.getJSONObject(appArray, 0));
            } else {
                onCompleteCallback(false);
                WbSharedUtil.setComLong(mContext, mModuleName + RNHotUpdate.LAST_CHECK_UPDATE_TIME, System.currentTimeMillis());
            }
        });
    }

    /**
     * `installUpdate` runs from the callback passed to `downloadPackage`. Each listed exception
     * reports false.
     */
    private void downloadUpdate(final JSONObject updatePackage) {
        Timber.i("downloadUpdate >>> updatePackage = %s", updatePackage);
        if(updatePackage == null) {
            onCompleteCallback(false);
            return;
        }
        try {
            mUpdateManager.downloadPackage(updatePackage, progress -> installUpdate(updatePackage));
        } catch (MalformedURLException
                | CodePushInvalidUpdateException
                | CodePushUnknownException e) {
            e.printStackTrace();
            onCompleteCallback(false);
        } catch (IOException e) {
            e.printStackTrace();
            onCompleteCallback(false);
        }
    }

    /**
     * Metadata is saved and config reloaded only after `installPackage` succeeds. The callback
     * then receives the package's "isforceupdate" flag, and any exception reports false.
     */
    private void installUpdate(JSONObject updatePackage) {
        Timber.i("installUpdate >>> ");
        try {
            mUpdateManager.installPackage(updatePackage);
            saveUpdate(updatePackage);
            initConfigData();
            final boolean isForce = updatePackage.optInt("isforceupdate") != 0;
            onCompleteCallback(isForce);
        } catch (Exception e) {
            e.printStackTrace();
            onCompleteCallback(false);
        }
    }

    /**
     * Records the check time first, on every call. The metadata under the package "name" is
     * rewritten only when its md5 differs from the stored one.
     */
    private void saveUpdate(JSONObject packageMetadata) {
        Timber.i("saveUpdate >>> packageMetadata");
        WbSharedUtil.setComLong(mContext, mModuleName + RNHotUpdate.LAST_CHECK_UPDATE_TIME, System.currentTimeMillis());
        if (packageMetadata != null) {
            String name = JSONUtils.getString(packageMetadata, "name");
            JSONObject nativeInfo = WbSharedUtil.getComJosn(mContext, name);
            if(nativeInfo != null && TextUtils.equals(JSONUtils.getString(nativeInfo, "md5"),
                    JSONUtils.getString(packageMetadata, "md5"))) {
                Timber.i("saveUpdate >>> 本地已是最新版本");
            } else {
                WbSharedUtil.setComJosn(mContext, name, packageMetadata);
            }
        }
    }

    /**
     * True only after an installed update marked "isforceupdate".
     */
    private void onCompleteCallback(boolean isForce) {
        if(mHotUpdateCallback != null) {
            mHotUpdateCallback.onComplete(isForce);
        }
    }
}
