/*
 * Each public call builds a path and an optional JSON body and hands them to request. request
 * starts a new thread for every call. On that thread, execute does the blocking HTTP exchange and
 * parses the whole reply as one JSON object. I/O and JSON failures are turned by errorResponse
 * into the error shape. Whichever object results is posted to the callback through a main-looper
 * Handler.
 */
package com.calnovan.api;

import android.os.Handler;
import android.os.Looper;

import com.calnovan.utils.URLUtils;
import com.calnovan.vo.RNCodePushDetail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The app's calls to its server, whose address is the system property "calnovan.server", read on
 * every call. Requests run off the UI thread; the callback gets the server's answer on the UI
 * thread, or, when the request fails, an "error" object of the same shape, never null.
 */
public class WeiBangApi {
    public static final String SERVER_PROPERTY = "calnovan.server";
    public static final String DEFAULT_SERVER = "http://localhost:8321";
    /**
     * 15 seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Posts a route envelope {route, type, dicParam}; with withUid the uid goes along as header
     * "uid".
     */
    public static void reactRequestApi(String uid, boolean withUid, JSONObject request, DataCallBack callBack) {
        // When withUid is false, the uid is replaced by null, which execute takes as "send no uid
        // header".
        request("POST", "/api/react", request, withUid ? uid : null, callBack);
    }

    /**
     * Sends {versionName, apps:[{name, md5}, ...]}. A JSON error is only printed, and the request
     * still goes out with whatever had been put before it.
     */
    public static void checkAndGetReactNativeCodeApi(String versionName, List<RNCodePushDetail> details, DataCallBack callBack) {
        JSONObject request = new JSONObject();
        try {
            JSONArray apps = new JSONArray();
            for (RNCodePushDetail detail : details) {
                apps.put(new JSONObject().put("name", detail.getName()).put("md5", detail.getMd5()));
            }
            request.put("versionName", versionName);
            request.put("apps", apps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request("POST", "/api/checkAndGetReactNativeCode", request, null, callBack);
    }

    public static void apiGetReactVideoInfo(String videoId, DataCallBack callBack) {
        // A GET with no body, so execute sets no content type and writes nothing.
        request("GET", "/api/videoInfo?videoId=" + URLUtils.encodeUrl(videoId), null, null, callBack);
    }

    private static void request(final String method, String path, final JSONObject body, final String uid, final DataCallBack callBack) {
        // The property is read at each request, so changing it affects later calls. For example,
        // with it unset, the react call goes to DEFAULT_SERVER followed by "/api/react".
        final String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path;
        new Thread(() -> {
            JSONObject response;
            try {
                response = execute(method, url, body, uid);
            } catch (IOException | JSONException e) {
                Timber.e(e, "request >>> url = %s", url);
                // Both I/O failures and unparsable replies end up in the same error shape the
                // callback receives.
                response = errorResponse(e);
            }
            // Copied into a final local because the lambda cannot capture the reassigned response.
            final JSONObject answer = response;
            // A new main-looper Handler per request moves the answer to the UI thread; a null
            // callback simply drops it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callBack != null) {
                    callBack.responseData(answer);
                }
            });
        }).start();
    }

    private static JSONObject execute(String method, String url, JSONObject body, String uid) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The uid header is set only when one is given.
            if (uid != null) {
                connection.setRequestProperty("uid", uid);
            }
            if (body != null) {
                // Output is enabled only when there is a body to write.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the error stream is read, so a JSON error body from the
            // server still reaches the callback as parsed JSON. For example, a 404 carrying
            // {"error":...} is passed on as is.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                // A status with no readable stream becomes an IOException, and therefore an
                // errorResponse.
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole body is decoded as UTF-8 and must be a JSON object; a JSON array or an
            // HTML page throws JSONException.
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject errorResponse(Exception e) {
        JSONObject response = new JSONObject();
        try {
            // Code -1 marks these errors as built locally in this class; message carries the
            // exception's text.
            response.put("error", new JSONObject().put("code", -1).put("message", e.toString())
                    .put("display_message", "网络连接失败，请稍后重试").put("notify_type", "toastShort"));
        } catch (JSONException ignored) {
        }
        return response;
    }
}
