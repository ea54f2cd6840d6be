/*
 * Packages go through a set order. downloadPackage fetches the zip into destDir/<md5>/download.zip
 * on a worker thread and unpacks it in place. installPackage then records the package JSON under
 * this manager's name in the status file. getCurrentPackageBundlePath resolves a bundle file
 * inside the recorded package's folder, so a package is used only once it has been both downloaded
 * and installed. Managers with different names can share one destDir, because the status file is a
 * JSON object keyed by name.
 */
package com.calnovan.codepush;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Downloads update packages (zips) into folders of destDir named by their md5, and keeps the
 * current package of each name in destDir/codepush.json.
 */
public class CodePushUpdateManager {
    private static final String STATUS_FILE_NAME = "codepush.json";
    private static final String DOWNLOAD_FILE_NAME = "download.zip";

    private String mDestDir;
    private String mName;

    public CodePushUpdateManager(String destDir, String name) {
        mDestDir = destDir;
        mName = name;
    }

    public JSONObject getCurrentPackage() {
        // Null when the status has no entry for this name, which includes a status file that is
        // missing or unreadable.
        return readStatus().optJSONObject(mName);
    }

    public String getPackageFolderPath(String md5) {
        return new File(mDestDir, md5).getAbsolutePath();
    }

    /**
     * Null when there is no current package or it holds no such file.
     */
    public String getCurrentPackageBundlePath(String bundleFileName) {
        JSONObject currentPackage = getCurrentPackage();
        if (currentPackage == null) {
            return null;
        }
        File bundleFile = new File(getPackageFolderPath(currentPackage.optString("md5")), bundleFileName);
        // Checked on disk, so a package that was recorded but never downloaded, or was later
        // deleted, yields null.
        return bundleFile.exists() ? bundleFile.getAbsolutePath() : null;
    }

    public void clearUpdates() {
        Timber.i("clearUpdates >>> mDestDir = %s", mDestDir);
        // listFiles is null when destDir is missing or is not a folder, and then nothing is
        // cleared. The status file lives in destDir, so it is deleted along with the packages.
        File[] children = new File(mDestDir).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Downloads and unpacks on a worker thread and waits for it, so the callback runs once the
     * package is ready and failures reach the caller.
     */
    public void downloadPackage(JSONObject updatePackage, DownloadProgressCallback progressCallback)
            throws IOException, MalformedURLException, CodePushInvalidUpdateException, CodePushUnknownException {
        // The "gzip" key holds the download address.
        final String downloadUrl = updatePackage.optString("gzip");
        final String md5 = updatePackage.optString("md5");
        // Rejected before any thread or file work starts.
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(md5)) {
            throw new CodePushInvalidUpdateException("Update package has no download address or md5: " + updatePackage);
        }
        // A malformed address throws MalformedURLException here, on the caller's thread.
        final URL url = new URL(downloadUrl);
        final File packageFolder = new File(getPackageFolderPath(md5));
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // bytes[0] holds the total and bytes[1] the bytes received; download fills them, and they
        // are read after join, which makes the worker's writes visible.
        final long[] bytes = new long[2];
        Thread worker = new Thread(() -> {
            try {
                // Clears any earlier copy under the same md5, so leftovers from an older attempt
                // don't mix into the new unpack.
                deleteRecursively(packageFolder);
                File zipFile = new File(packageFolder, DOWNLOAD_FILE_NAME);
                download(url, zipFile, bytes);
                unzip(zipFile, packageFolder);
                // The zip is removed after unpacking, leaving only the package contents in the
                // folder.
                zipFile.delete();
            } catch (Throwable e) {
                // Catching Throwable also covers runtime errors. The folder is removed so no
                // half-unpacked package stays under that md5, and the failure is stored for the
                // caller.
                deleteRecursively(packageFolder);
                failure.set(e);
            }
        }, "CodePushDownload");
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption; the worker itself
            // keeps running.
            Thread.currentThread().interrupt();
            throw new CodePushUnknownException("Interrupted while downloading " + downloadUrl, e);
        }
        Throwable e = failure.get();
        // Rethrows the worker's failure by type: I/O and invalid-package errors as themselves,
        // anything else wrapped in CodePushUnknownException.
        if (e instanceof IOException) {
            throw (IOException) e;
        } else if (e instanceof CodePushInvalidUpdateException) {
            throw (CodePushInvalidUpdateException) e;
        } else if (e != null) {
            throw new CodePushUnknownException("Downloading " + downloadUrl + " failed", e);
        }
        Timber.i("downloadPackage >>> %s unpacked into %s", downloadUrl, packageFolder);
        // Called once, at the end, with the final totals. For example, a 2 MB zip sent with a
        // length header gives DownloadProgress(2097152, 2097152).
        progressCallback.call(new DownloadProgress(bytes[0], bytes[1]));
    }

    public void installPackage(JSONObject updatePackage) throws CodePushUnknownException {
        try {
            // A read-modify-write of the status: other names' entries are kept and this name's
            // entry is replaced. An unreadable file starts from an empty object, which drops the
            // other entries.
            JSONObject status = readStatus();
            status.put(mName, updatePackage);
            // Writes directly over codepush.json; a JSON or write failure surfaces as
            // CodePushUnknownException.
            try (OutputStream out = new FileOutputStream(new File(mDestDir, STATUS_FILE_NAME))) {
                out.write(status.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            throw new CodePushUnknownException("Installing " + mName + " failed", e);
        }
    }

    private JSONObject readStatus() {
        File statusFile = new File(mDestDir, STATUS_FILE_NAME);
        if (statusFile.exists()) {
            try (InputStream in = new FileInputStream(statusFile)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(in, bytes);
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                Timber.e(e, "readStatus >>> %s", statusFile);
            }
        }
        return new JSONObject();
    }

    /**
     * bytes[0] gets the total (-1 when unknown), bytes[1] the bytes received.
     */
    private static void download(URL url, File file, long[] bytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            bytes[0] = connection.getContentLength();
            // Recreates the package folder, which the worker has just deleted.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                bytes[1] = copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void unzip(File zipFile, File folder) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry is placed at its name resolved against folder; directory entries only
                // create folders.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are made for file entries too, since a zip need not list a directory
                // before the files inside it.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
        } catch (ZipException e) {
            // Turns ZipException into CodePushInvalidUpdateException; other I/O errors pass on as
            // IOException.
            throw new CodePushInvalidUpdateException("Update package is not a valid zip: " + e.getMessage());
        }
    }

    /**
     * Returns the number of bytes copied and leaves both streams open for the caller to close.
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    /**
     * Works depth-first, deleting children before their folder, because File.delete fails on a
     * non-empty folder; a missing file is skipped quietly.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
