/*
 * Checks the server for a newer native package for one module, asks the user whether to install
 * it, downloads it with a progress dialog and passes it to the system installer. `sync` decides
 * from stored config and the last check time whether to query at all, and `checkUpdate` builds the
 * request. The response then moves through `dlgUpdate`, `downloadUpdate` and `installUpdate`,
 * which starts the install intent and exits the app. Paths that stop short of installing report
 * through `completedCallback` to the callback saved by the latest `sync`. The context is cast to
 * an `Activity` so dialogs can run on its UI thread.
 */
package com.calnovan.codepush.hotupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.calnovan.MainApplication;
import com.calnovan.R;
import com.calnovan.api.WeiBangApi;
import com.calnovan.api.https.HttpsClient;
import com.calnovan.api.https.ProgressCallBack;
import com.calnovan.common.AppVersion;
import com.calnovan.common.shareprefs.WbSharedUtil;
import com.calnovan.common.utils.WBStorageUtils;
import com.calnovan.utils.DialogUtil;
import com.calnovan.utils.FileUtils;
import com.calnovan.utils.JSONUtils;
import com.calnovan.vo.RNCodePushDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ApkUpdate {
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Last percentage pushed to the dialog, used to throttle updates; each `sync` resets it to 0.
     */
    private int mDownloadProgress = 0;
    /**
     * Epoch milliseconds of the last recorded check, read from shared prefs under
     * "check_time_interval_name".
     */
    private long mLastCheckVersionInfoTime = 0;
    private String mModuleName = "";
    private boolean mRnOpenSyncEvery = true;
    /**
     * Held in milliseconds, unlike the seconds stored in the config JSON.
     */
    private long mRnOpenSyncInterval = CHECK_TIME_INTERVAL;
    /**
     * Test packages are offered only when this is true.
     */
    private boolean mIsManualCheckUpdate = false;
    private ApkUpdateCallback mApkUpdateCallback;
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    public static final long CHECK_TIME_INTERVAL = 30 * 60 * 1000;

    public ApkUpdate(Context context, String moduleName) {
        mContext = context;
        mModuleName = moduleName;
        initConfigData();
    }

    /**
     * Reads the module's stored config under "android-<module>-client" (module "shop" gives
     * "android-shop-client"). With no config or no "name", it checks on every load with a
     * 30-minute interval. Otherwise the seconds value is converted to milliseconds, so 600 becomes
     * 600,000.
     */
    private void initConfigData() {
        final String bundleKey = String.format("android-%s-client", mModuleName);
        JSONObject bundleObj = WbSharedUtil.getComJosn(mContext, bundleKey);
        Timber.i("initConfigData >>> bundleObj = %s", bundleObj);
        if(bundleObj == null || TextUtils.isEmpty(bundleObj.optString("name"))) {
            mRnOpenSyncEvery = true;
            mRnOpenSyncInterval = CHECK_TIME_INTERVAL;
        } else {
            // Only a value above zero turns on checking at every load.
            mRnOpenSyncEvery = JSONUtils.getInt(bundleObj, "ischeckupdateateverytimeload") > 0;
            mRnOpenSyncInterval = JSONUtils.getLong(bundleObj, "checkupdatetimesecond") * 1000;
        }
        Timber.i("initConfigData >>> checkUpdateAtEveryTimeload = %s, checkUpdateTimesecond = %s",
                mRnOpenSyncEvery, mRnOpenSyncInterval);
    }

    /**
     * Saves the callback and manual flag for the asynchronous steps that follow, then checks if
     * any of the three conditions allows a query. For example, with every-load off, a 1,800,000 ms
     * interval and a last check 10 minutes ago, the elapsed 600,000 is not greater, so it
     * completes with false without contacting the server.
     */
    public void sync(boolean isException, ApkUpdateCallback apkUpdateCallback, boolean isManualCheckUpdate) {
        Timber.i("sync >>> isException = %s, mRnOpenSyncEvery = %s, isManual = %s", isException, mRnOpenSyncEvery, isManualCheckUpdate);
        mIsManualCheckUpdate = isManualCheckUpdate;
        mApkUpdateCallback = apkUpdateCallback;
        mDownloadProgress = 0;
        mLastCheckVersionInfoTime = WbSharedUtil.getComLong(mContext, "check_time_interval_name");
        final long interval = System.currentTimeMillis() - mLastCheckVersionInfoTime;
        if(mRnOpenSyncEvery || isException || interval > mRnOpenSyncInterval) {
            checkUpdate();
        } else {
            Timber.i("sync >>> 间隔小于%s秒", (mRnOpenSyncInterval / 1000));
            completedCallback(false);
        }
    }

    /**
     * Sends the md5 stored for the current version name under "rtsrn_<versionName>.apk", the key
     * that `installUpdate` derives from the downloaded file name. When nothing has been stored,
     * the version name itself is sent as the md5.
     */
    private void checkUpdate() {
        final String name = String.format("android-%s-client", mModuleName);
        final String md5Key = String.format("rtsrn_%s.apk", AppVersion.getVersionName(mContext));
        String md5 = WbSharedUtil.getComString(mContext, md5Key);
        Timber.i("checkUpdate >>> appName = %s, md5Key = %s", name, md5Key);
        if(TextUtils.isEmpty(md5)) {
            md5 = AppVersion.getVersionName(mContext);
        }
        List<RNCodePushDetail> list = new ArrayList<>();
        RNCodePushDetail details = new RNCodePushDetail();
        details.setName(name);
        details.setMd5(md5);
        Timber.i("checkUpdate >>> name = %s, md5 = %s", details.getName(), details.getMd5());
        list.add(details);
        apiCheckAndGetReactNativeCode(list);
    }

    /**
     * Takes the first entry of data.apps as the update. An empty or missing list records the
     * current time, so the interval gate in `sync` applies to the next call.
     */
    private void apiCheckAndGetReactNativeCode(List<RNCodePushDetail> details) {
        WeiBangApi.checkAndGetReactNativeCodeApi(AppVersion.getVersionName(mContext), details, response -> {
            Timber.i("checkAndGetReactNativeCodeApi >>> message = %s", response);
            JSONObject data = JSONUtils.getJSONObject(response, "data");
            JSONArray appArray = JSONUtils.getJSONArray(data, "apps");
            if(appArray != null && appArray.length() > 0) {
                dlgUpdate(JSONUtils.getJSONObject(appArray, 0));
            } else {
                WbSharedUtil.setComLong(mContext, "check_time_interval_name", System.currentTimeMillis());
                completedCallback(false);
            }
        });
    }

    /**
     * Skips test packages unless the check was manual. The response may arrive off the main
     * thread, so the dialog is built inside `runOnUiThread`. Confirming starts the download, and
     * cancelling completes with true.
     */
    private void dlgUpdate(final JSONObject updatePackage) {
        Timber.i("dlgUpdate >>> updatePackage = " + updatePackage);
        if(updatePackage == null) {
            completedCallback(false);
            return;
        }
        final boolean isTest = JSONUtils.getInt(updatePackage, "istest") != 0;
        Timber.i("dlgUpdate: isTest = %s, mIsManualCheckUpdate = %s", isTest, mIsManualCheckUpdate);
        if(isTest && !mIsManualCheckUpdate) {
            completedCallback(false);
            return;
        }
        Activity activity = (Activity) mContext;
        if(activity != null) {
            activity.runOnUiThread(() -> {
                String message = isTest ? "检测到有测试版本，是否升级？" : "检测到有新版本，是否升级？";
                String cancelText = mContext.getString(R.string.dlg_cancel);
                boolean isForce = JSONUtils.getInt(updatePackage, "isforceupdate") != 0;
                // A forced update hides the cancel button and does not record the check time. A
                // normal prompt records it, so a declined offer is not shown again until the
                // interval passes, unless every-load checking is on.
                if(isForce) {
                    cancelText = "";
                    message = "当前版本过低，请升级到最新版本！";
                } else {
                    mLastCheckVersionInfoTime = System.currentTimeMillis();
                    WbSharedUtil.setComLong(mContext, "check_time_interval_name", mLastCheckVersionInfoTime);
                }
                DialogUtil.dlgConfirmText(activity, mContext.getString(R.string.dlg_title), message,
                        mContext.getString(R.string.dlg_sure), cancelText, false, true,
                        view -> downloadUpdate(updatePackage), view -> completedCallback(true));
            });
        }
    }

    /**
     * Downloads from the package's "gzip" URL into a cache file named after the URL path. A null
     * file or empty URL completes with false.
     */
    private void downloadUpdate(final JSONObject updatePackage) {
        final String downloadUrl = JSONUtils.getString(updatePackage, "gzip");
        Timber.i("downloadUpdate >>> downloadUrl = %s", downloadUrl);
        final String nameStr = FileUtils.getPathName(downloadUrl);
        final File downloadFile = WBStorageUtils.getIndividualCacheFile(mContext, nameStr);
        if(downloadFile != null && !TextUtils.isEmpty(downloadUrl)) {
            dlgProgress();
            HttpsClient.getInstance().uiFileDownloadHttpGet(downloadUrl, downloadFile,
                    new ProgressCallBack() {
                        @Override
                        public void onProgress(long progress, long total) {
                            // A percentage such as 512 of 2048 bytes gives 25. An unknown total of
                            // zero or less gives -1.
                            int downloadProgress = (int) (total > 0 ? (progress * 1.0 / total) * 100 : -1);
                            // Updates the dialog on the first report, or when progress climbs more
                            // than two points. With a last value of 10, a report of 12 is skipped
                            // and 13 is shown.
                            if (mDownloadProgress == 0 || downloadProgress - mDownloadProgress > 2) {
                                Timber.i("onProgress = %s", downloadProgress);
                                mDownloadProgress = downloadProgress;
                                setProgress((int) total, downloadProgress);
                            }
                        }

                        @Override
                        public void onFailure() {
                            dismissProgress();
                            dlgDownloadApkError(updatePackage);
                        }

                        @Override
                        public void onSuccess() {
                            dismissProgress();
                            installUpdate(updatePackage, downloadFile);
                        }
                    });
        } else {
            completedCallback(false);
        }
    }

    /**
     * Stores the package md5 under the key derived from the file name, so the next `checkUpdate`
     * sends it. It then launches the installer, saves the package JSON under its "name", and exits
     * the app to let the installer replace it.
     */
    private void installUpdate(final JSONObject updatePackage, final File downloadFile) {
        if(downloadFile != null && downloadFile.exists()) {
            final String name = JSONUtils.getString(updatePackage, "name");
            final String md5 = JSONUtils.getString(updatePackage, "md5");
            final String md5Key = getApkNameNoTime(downloadFile.getName());
            if(!TextUtils.isEmpty(md5Key)) {
                WbSharedUtil.setComString(mContext, md5Key, md5);
            }
            Timber.i("installUpdate >>> downloadPath = %s, md5Key = %s, md5 = %s",
                    downloadFile.getAbsolutePath(), md5Key, md5);
            installIntent(downloadFile);
            WbSharedUtil.setComJosn(mContext, name, updatePackage);
            MainApplication.exit();
        }
    }

    private void installIntent(File downloadFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", downloadFile)
                : Uri.fromFile(downloadFile);
        if(contentUri != null) {
            Timber.i("installIntent >>> contentUri = %s", contentUri);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive"); // 设置URi路径及Type类型
            mContext.startActivity(intent);
        }
    }

    /**
     * For example, "rtsrn_2.1_77.apk" splits into "rtsrn", "2.1" and "77.apk", giving
     * "rtsrn_2.1.apk". A name with no "_" comes back unchanged, and an empty name gives "".
     */
    private String getApkNameNoTime(String name) {
        // keeps only the first two "_"-separated parts of the file name
        Timber.i("getApkNameNoTime >>> enter name = %s", name);
        if(TextUtils.isEmpty(name)) return "";
        String[] names = name.split("_");
        if(names != null && names.length > 1) {
            name = names[0] + "_" + names[1] + ".apk";
        }
        Timber.i("getApkNameNoTime >>> name = %s", name);
        return name;
    }

    /**
     * Builds the dialog once and reuses it on retries. It cannot be cancelled, so the user cannot
     * dismiss it during the download. The maximum of 100 matches the percentage from `onProgress`,
     * and the null percent format hides the percent text. `Context.getDrawable(int)` needs API 21,
     * hence the Lollipop check.
     */
    private void dlgProgress() {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setTitle("正在下载");
            mProgressDialog.setMax(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = mContext.getDrawable(R.drawable.progressbar_bg);
                mProgressDialog.setProgressDrawable(drawable);
            }
            mProgressDialog.setProgressPercentFormat(null);
        }
        mProgressDialog.show();
    }

    /**
     * Progress arriving after the dialog was dismissed is dropped.
     */
    private void setProgress(int total, int progress) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgress(progress);
        }
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Retry calls `downloadUpdate` again with the same package. Cancel exits the app for a forced
     * update and otherwise completes with true.
     */
    private void dlgDownloadApkError(final JSONObject updatePackage) {
        Activity activity = (Activity) mContext;
        if(activity != null) {
            activity.runOnUiThread(() -> {
                String message = mContext.getString(R.string.dlg_loadbundle_error);
                DialogUtil.dlgConfirmText(activity, mContext.getString(R.string.dlg_title), message,
                        mContext.getString(R.string.dlg_retry), mContext.getString(R.string.dlg_cancel), false, true,
                        view -> downloadUpdate(updatePackage), view -> {
                            final boolean isForce = JSONUtils.getInt(updatePackage, "isforceupdate") != 0;
                            if(isForce) {
                                MainApplication.exit();
                            } else {
                                completedCallback(true);
                            }
                        });
            });
        }
    }

    /**
     * Receives true after the user declined a prompt, and false when no prompt was shown or the
     * check was skipped.
     */
    private void completedCallback(boolean isCompleted) {
        Timber.i("completedCallback >>> ");
        if(mApkUpdateCallback != null) {
            mApkUpdateCallback.onCompleted(isCompleted);
        }
    }

    public interface ApkUpdateCallback {
        void onCompleted(boolean result);
    }
}
