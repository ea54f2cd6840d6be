/*
 * Exercises the start-up update paths against a StubServer whose URL is passed through a system
 * property. ApkUpdate offers, downloads and installs an APK through dialogs, RNHotUpdate downloads
 * and unpacks a zipped JS bundle, and CodePush hands out a bundle path and a native module. Each
 * test publishes a package with putPackage, starts a sync, and watches the boolean callbacks
 * collected in mResults, the dialogs shown and the activities started. The await helper runs the
 * main looper between polls, because dialogs and callbacks are delivered there while downloads run
 * on other threads.
 */
package com.calnovan.codepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.core.content.FileProvider;

import com.calnovan.R;
import com.calnovan.codepush.hotupdate.ApkUpdate;
import com.calnovan.codepush.hotupdate.RNHotUpdate;
import com.calnovan.common.shareprefs.WbSharedUtil;
import com.calnovan.common.utils.WBStorageUtils;
import com.calnovan.stubserver.StubServer;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start-up update rules (ApkUpdate, RNHotUpdate, CodePush) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {
    private static final String MODULE = "calnovan";
    private static final String APK_PACKAGE = "android-calnovan-client";
    private static final String APK_FILE = "rtsrn_1.0.1_20261216.apk";
    private static final String BUNDLE_PACKAGE = "ANDROID-calnovan";
    private static final String BUNDLE_FILE = "index.ANDROID-calnovan.bundle";
    /**
     * Its content does not matter; it is only compared byte for byte with the downloaded file.
     */
    private static final byte[] APK = new byte[64 * 1024];

    private StubServer mServer;
    private Application mApp;
    private Activity mActivity;
    /**
     * Collects every value the sync callbacks pass; tests compare whole lists, so both the count
     * and the order of callbacks are checked.
     */
    private final List<Boolean> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically: those of an earlier test's temp folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Port 0 for both servers lets each pick a free port; the HTTP URL is then read back from
        // the running server.
        mServer = StubServer.start(0, 0);
        System.setProperty("calnovan.server", mServer.httpUrl());
        mApp = RuntimeEnvironment.getApplication();
        // A fully set-up activity hosts the update dialogs and is where the install intent is
        // started.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // ---- APK update ----

    @Test
    public void newerApkSureDownloadsWithProgressStartsInstallAndExits() throws Exception {
        // With the last two arguments at 0, the tests expect the plain upgrade offer, not the
        // forced or test-build dialog.
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 0, 0);
        syncApk(false);
        // Passing null as the previous dialog accepts whichever confirm dialog is shown first.
        AlertDialog offer = awaitDialog(null);
        assertEquals("检测到有新版本，是否升级？", message(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // getNextStartedActivity returns null until ApkUpdate starts the install, so await keeps
        // running the looper until the download has finished.
        Intent install = await(() -> shadowOf(mActivity).getNextStartedActivity());
        File apkFile = WBStorageUtils.getIndividualCacheFile(mActivity, APK_FILE);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install URI has to come from the FileProvider authority for the cached APK file, not
        // from a plain file URI.
        assertEquals(FileProvider.getUriForFile(mActivity, "com.calnovan.provider", apkFile), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apkFile.toPath())));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertTrue(progress.getProgress() > 0);
        // The preference key is APK_FILE without its last underscore-separated segment; it is
        // expected to hold a non-empty value once the download has finished.
        assertTrue(!WbSharedUtil.getComString(mActivity, "rtsrn_1.0.1.apk").isEmpty());
        // After the install starts, the app kills its process and finishes the activity; no
        // callback reaches mResults, because start-up does not go on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(mActivity.isFinishing());
        assertTrue(mResults.isEmpty());
    }

    @Test
    public void cancelCallsBackTrueAndForcedUpdateHasNoCancel() {
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 0, 0);
        syncApk(false);
        AlertDialog offer = awaitDialog(null);
        // Cancelling the optional update reports true, so start-up continues on the current
        // version.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of(true), mResults);

        // Setting the fourth argument to 1 makes the test expect the forced-update message and no
        // cancel option.
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 1, 0);
        syncApk(false);
        // Passing the cancelled offer makes sure the new dialog is picked up rather than the stale
        // one.
        AlertDialog forced = awaitDialog(offer);
        assertEquals("当前版本过低，请升级到最新版本！", message(forced));
        // Only "not VISIBLE" is required, so a button that is hidden or gone both pass.
        assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void testBuildIsOfferedOnlyToManualCheck() {
        // Setting the fifth argument to 1 marks a test build: an automatic check reports false
        // with no dialog, and only a manual check offers it.
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 0, 1);
        syncApk(false);
        // The lambda returns null while mResults is empty, so await waits for the first callback.
        await(() -> mResults.isEmpty() ? null : mResults);
        assertEquals(List.of(false), mResults);
        assertNull(ShadowDialog.getLatestDialog());

        syncApk(true);
        assertEquals("检测到有测试版本，是否升级？", message(awaitDialog(null)));
    }

    @Test
    public void failedDownloadOffersRetry() {
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 0, 0);
        syncApk(false);
        AlertDialog offer = awaitDialog(null);
        // Removing the package between the offer and the click makes the download fail after the
        // user has accepted.
        mServer.removePackage(APK_PACKAGE);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog retry = awaitDialog(offer);
        assertEquals(mActivity.getString(R.string.dlg_loadbundle_error), message(retry));
        assertEquals(mActivity.getString(R.string.dlg_retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Publishing the package again before the retry lets the second attempt reach the install
        // intent.
        mServer.putPackage(APK_PACKAGE, APK_FILE, APK, 0, 0);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, await(() -> shadowOf(mActivity).getNextStartedActivity()).getAction());
    }

    // ---- JS bundle update ----

    @Test
    public void newerBundleIsInstalledAndASecondStartDownloadsNothing() throws Exception {
        // A bundle zip published with the fourth argument at 1; the first sync is expected to
        // install it.
        mServer.putPackage(BUNDLE_PACKAGE, "bundle-2.zip", zip(BUNDLE_FILE, "// bundle 2"), 1, 0);
        RNHotUpdate first = new RNHotUpdate(mApp, MODULE);
        // Before any sync the path is the assets bundle; after a successful sync it has to point
        // at the unpacked file.
        String assetsBundle = first.getJSBundleFile();
        first.sync(mResults::add);
        await(() -> mResults.isEmpty() ? null : mResults);
        assertEquals(List.of(true), mResults);
        String bundle = first.getJSBundleFile();
        assertNotEquals(assetsBundle, bundle);
        assertEquals("// bundle 2", new String(Files.readAllBytes(new File(bundle).toPath()), StandardCharsets.UTF_8));

        // a fresh download would replace the package folder and drop this file
        File marker = new File(new File(bundle).getParentFile(), "marker");
        assertTrue(marker.createNewFile());
        // A new RNHotUpdate for the same module is expected to find the installed package, report
        // false because there is nothing new, and keep the same path.
        RNHotUpdate second = new RNHotUpdate(mApp, MODULE);
        second.sync(mResults::add);
        // The lambda stays null until a second callback arrives, so both syncs have reported
        // before the list is compared.
        await(() -> mResults.size() < 2 ? null : mResults);
        assertEquals(List.of(true, false), mResults);
        // The marker surviving shows that the second sync did not download the package folder
        // again.
        assertTrue(marker.exists());
        assertEquals(bundle, second.getJSBundleFile());
    }

    @Test
    public void bundlePackageThatIsNotAZipLeavesTheAssetsBundle() throws Exception {
        // Bytes that are not a zip: the sync must report false and keep the assets bundle rather
        // than switch to a broken path.
        mServer.putPackage(BUNDLE_PACKAGE, "bad.zip", "not a zip".getBytes(StandardCharsets.UTF_8), 1, 0);
        RNHotUpdate hotUpdate = new RNHotUpdate(mApp, MODULE);
        String assetsBundle = hotUpdate.getJSBundleFile();
        hotUpdate.sync(mResults::add);
        await(() -> mResults.isEmpty() ? null : mResults);
        assertEquals(List.of(false), mResults);
        assertEquals(assetsBundle, hotUpdate.getJSBundleFile());

        // Calling the manager directly checks the exception behind that failure. The progress
        // callback calls fail(), whose AssertionError would make assertThrows fail, so no progress
        // may be reported first.
        CodePushUpdateManager manager = new CodePushUpdateManager(mApp.getCacheDir().getPath(), BUNDLE_PACKAGE);
        assertThrows(CodePushInvalidUpdateException.class, () -> manager.downloadPackage(
                new JSONObject().put("md5", "abc"), progress -> fail()));
    }

    // ---- CodePush ----

    @Test
    public void codePushGivesAssetsBundleAndNativeModuleAndThrowsWhenNotMade() {
        CodePush codePush = new CodePush(mApp, MODULE);
        // The static getter gives the assets path built from the module name, as long as a
        // CodePush instance exists.
        assertEquals("assets://index.calnovan.bundle", CodePush.getJSBundleFile());
        List<NativeModule> modules = codePush.createNativeModules(new ReactApplicationContext(mApp));
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof CodePushNativeModule);
        assertEquals("CodePush", modules.get(0).getName());

        // After the current instance is invalidated, the static getter throws instead of returning
        // a path.
        codePush.invalidateCurrentInstance();
        assertThrows(CodePushNotInitializedException.class, CodePush::getJSBundleFile);
    }

    // ---- helpers ----

    private void syncApk(boolean isManualCheckUpdate) {
        // Starts an APK sync with the given manual-check flag; each callback result is added to
        // mResults.
        new ApkUpdate(mActivity, MODULE).sync(false, mResults::add, isManualCheckUpdate);
    }

    /** Runs the main looper until the supplier gives non-null, for up to 10 s. */
    private static <T> T await(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt becomes an AssertionError because Supplier-based callers declare
                // no checked exceptions.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next shown confirm dialog (not a ProgressDialog) other than previous. */
    private static AlertDialog awaitDialog(Dialog previous) {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded explicitly; only the latest
            // dialog is looked at, and it has to be showing and differ from previous.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && dialog != previous && dialog.isShowing() ? (AlertDialog) dialog : null;
        });
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the bytes are taken; without it the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
