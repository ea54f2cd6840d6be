// Stand-in for the app's backend, which is not available here: a small working replacement on loopback.
package com.calnovan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's backend. HTTP: POST /api/react (the danmu routes, by the last part of
 * "route"), POST /api/checkAndGetReactNativeCode, GET /api/videoInfo?videoId=, GET /files/<name>.
 * The danmu websocket: ws://localhost:<wsPort>/danmu?channelId=&uid=&token=&name=. Every answer
 * comes from the state below, which starts from stubserver/videos.json and stubserver/packages.json.
 * Frames of 2048 characters or more travel as GZIP of their UTF-8 bytes, both ways.
 */
public class StubServer {
    private static final int COMPRESS_SIZE = 2048;

    private final HttpServer mHttp;
    private final DanmuServer mWs;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final ScheduledExecutorService mFlusher = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, JSONObject> mVideos = new HashMap<>();
    private final Map<String, JSONObject> mPackages = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, List<JSONObject>> mDanmus = new HashMap<>();
    private final Map<String, Map<String, String>> mChannelBans = new HashMap<>();
    private final Map<String, String> mGlobalBans = new LinkedHashMap<>();
    private final Set<String> mForbidden = new HashSet<>();
    private long mLastId = 0;

    private StubServer(int httpPort, int wsPort) throws IOException {
        try {
            JSONArray videos = new JSONArray(resource("videos.json"));
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                mVideos.put(video.getJSONObject("VideoBase").getString("VideoId"), video);
            }
            JSONArray packages = new JSONArray(resource("packages.json"));
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                offer(pkg, resourceBytes(pkg.getString("file")));
            }
        } catch (JSONException e) {
            throw new IOException("bad stubserver data", e);
        }
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/api/react", ex -> answer(ex, () -> react(body(ex))));
        mHttp.createContext("/api/checkAndGetReactNativeCode", ex -> answer(ex, () -> checkCode(body(ex))));
        mHttp.createContext("/api/videoInfo", ex -> answer(ex, () -> video(query(ex.getRequestURI().getRawQuery()).get("videoId"))));
        mHttp.createContext("/files/", this::file);
        mWs = new DanmuServer(wsPort);
    }

    public static StubServer start(int httpPort, int wsPort) throws IOException {
        StubServer server = new StubServer(httpPort, wsPort);
        server.mHttp.start();
        server.mWs.start();
        try {
            if (!server.mWs.mStarted.await(10, TimeUnit.SECONDS) || server.mWs.mFailure != null) {
                server.stop();
                throw new IOException("danmu websocket did not start", server.mWs.mFailure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        server.mFlusher.scheduleWithFixedDelay(server::flush, 50, 50, TimeUnit.MILLISECONDS);
        return server;
    }

    public String httpUrl() {
        return "http://localhost:" + mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        mFlusher.shutdownNow();
        try {
            mWs.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stores one danmu and sends it to the channel's sockets, as if sent on the socket. */
    public void addDanmu(String channelId, String uid, String name, String text, long videoTime) {
        broadcast(store(channelId, uid, name, text, videoTime, "db"));
    }

    public synchronized void putPackage(String name, String fileName, byte[] content, int isforceupdate, int istest) {
        removePackage(name);
        offer(obj("name", name, "file", fileName, "isforceupdate", isforceupdate, "istest", istest,
                "ischeckupdateateverytimeload", 1, "checkupdatetimesecond", 1800), content);
    }

    public synchronized void removePackage(String name) {
        JSONObject pkg = mPackages.remove(name);
        if (pkg != null) {
            mFiles.remove(pkg.optString("file"));
        }
    }

    public void closeClients() {
        for (WebSocket conn : mWs.getConnections()) {
            conn.close();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(8321, 8322);
        System.out.println("stand-in backend on " + server.httpUrl() + ", danmu on ws://localhost:8322/danmu");
    }

    // ---- routes

    private synchronized JSONObject react(JSONObject request) {
        String route = request.optString("route");
        JSONObject p = request.has("dicParam") ? request.optJSONObject("dicParam") : new JSONObject();
        String channel = p.optString("channelId");
        switch (route.substring(route.lastIndexOf('/') + 1)) {
            case "dispatch":
                return obj("danmuWsUrl", "ws://localhost:" + mWs.getPort() + "/danmu");
            case "getOldDanmu":
                return obj("list", new JSONArray(danmus(channel)));
            case "getOldDanmuPage":
                return page(danmus(channel), p.optString("cursorId"), p.optInt("size", 20), p.optBoolean("reverse"));
            case "getChannelUsersCount":
                return obj("count", sockets(channel).size());
            case "getBanUserListChannel":
                return obj("list", banList(bans(channel)));
            case "getBanUserListGlobal":
                return obj("list", banList(mGlobalBans));
            case "forbidChannel":
                if (p.optBoolean("forbid")) {
                    mForbidden.add(channel);
                } else {
                    mForbidden.remove(channel);
                }
                // the answer is the new status
            case "getChannelForbidStatus":
                return obj("forbid", mForbidden.contains(channel));
            case "banUserChannel":
                return ban(bans(channel), p, channel);
            case "banUserGlobal":
                return ban(mGlobalBans, p, null);
            case "deleteRecord":
                String id = p.optString("id");
                return obj("ok", removeDanmus(null, d -> id.equals(d.optString("id"))));
            default:
                throw new Refusal(404, "unknown route " + route, "请求失败");
        }
    }

    /** reverse: newest first. cursorId: the oldest danmu of the page. */
    private JSONObject page(List<JSONObject> all, String cursorId, int size, boolean reverse) {
        int end = all.size();
        if (!cursorId.isEmpty()) {
            long cursor = Long.parseLong(cursorId);
            end = 0;
            while (end < all.size() && all.get(end).optLong("id") < cursor) {
                end++;
            }
        }
        List<JSONObject> page = new ArrayList<>(all.subList(Math.max(0, end - size), end));
        String oldest = page.isEmpty() ? "" : page.get(0).optString("id");
        if (reverse) {
            Collections.reverse(page);
        }
        return obj("list", new JSONArray(page), "cursorId", oldest);
    }

    /** channel null: clean everywhere. */
    private JSONObject ban(Map<String, String> bans, JSONObject p, String channel) {
        String uid = p.optString("uid");
        if (uid.isEmpty()) {
            throw new Refusal(400, "no uid", "请求失败");
        }
        if (p.optBoolean("ban")) {
            bans.put(uid, p.optString("name"));
        } else {
            bans.remove(uid);
        }
        if (p.optBoolean("clean")) {
            removeDanmus(channel, d -> uid.equals(d.optString("uid")));
        }
        return obj("ok", true);
    }

    private synchronized JSONObject checkCode(JSONObject request) throws JSONException {
        JSONArray asked = request.optJSONArray("apps");
        JSONArray apps = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject app = asked.getJSONObject(i);
            JSONObject pkg = mPackages.get(app.optString("name"));
            if (pkg != null && !pkg.optString("md5").equals(app.optString("md5"))) {
                JSONObject offer = new JSONObject(pkg.toString());
                offer.put("gzip", httpUrl() + "/files/" + offer.remove("file"));
                apps.put(offer);
            }
        }
        return obj("apps", apps);
    }

    private synchronized JSONObject video(String videoId) {
        JSONObject video = mVideos.get(videoId);
        if (video == null) {
            throw new Refusal(404, "no video " + videoId, "视频不存在");
        }
        return video;
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] content;
        synchronized (this) {
            content = mFiles.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (content == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", content);
        }
    }

    // ---- state

    private void offer(JSONObject pkg, byte[] content) {
        try {
            pkg.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mPackages.put(pkg.optString("name"), pkg);
        mFiles.put(pkg.optString("file"), content);
    }

    private synchronized JSONObject store(String channel, String uid, String name, String text, long videoTime, String type) {
        JSONObject danmu = obj("id", String.valueOf(++mLastId), "uid", uid, "name", name, "text", text,
                "videoTime", videoTime, "time", System.currentTimeMillis(), "type", type, "channelId", channel);
        danmus(channel).add(danmu);
        return danmu;
    }

    private List<JSONObject> danmus(String channel) {
        return mDanmus.computeIfAbsent(channel, c -> new ArrayList<>());
    }

    private Map<String, String> bans(String channel) {
        return mChannelBans.computeIfAbsent(channel, c -> new LinkedHashMap<>());
    }

    private static JSONArray banList(Map<String, String> bans) {
        JSONArray list = new JSONArray();
        bans.forEach((uid, name) -> list.put(obj("uid", uid, "name", name)));
        return list;
    }

    /** channel null: every channel. */
    private boolean removeDanmus(String channel, Predicate<JSONObject> which) {
        boolean removed = false;
        for (Map.Entry<String, List<JSONObject>> entry : mDanmus.entrySet()) {
            if (channel == null || channel.equals(entry.getKey())) {
                removed |= entry.getValue().removeIf(which);
            }
        }
        return removed;
    }

    private List<WebSocket> sockets(String channel) {
        List<WebSocket> sockets = new ArrayList<>();
        for (WebSocket conn : mWs.getConnections()) {
            Map<String, String> who = conn.getAttachment();
            if (conn.isOpen() && who != null && channel.equals(who.get("channelId"))) {
                sockets.add(conn);
            }
        }
        return sockets;
    }

    // ---- the danmu websocket

    private class DanmuServer extends WebSocketServer {
        final CountDownLatch mStarted = new CountDownLatch(1);
        volatile Exception mFailure;

        DanmuServer(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> who = query(URI.create(handshake.getResourceDescriptor()).getRawQuery());
            who.putIfAbsent("channelId", "");
            conn.setAttachment(who);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            receive(conn, message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                receive(conn, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                send(conn, error(400, e.toString(), "消息无法解析"));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                mFailure = ex;
                mStarted.countDown();
            }
        }

        @Override
        public void onStart() {
            mStarted.countDown();
        }
    }

    /** A client's {text, videoTime, type}: stored and sent to the channel, or refused to the sender alone. */
    private void receive(WebSocket conn, String message) {
        Map<String, String> who = conn.getAttachment();
        String channel = who.get("channelId");
        String uid = who.get("uid");
        JSONObject refusal = null;
        synchronized (this) {
            if (mForbidden.contains(channel)) {
                refusal = error(403, "channel forbidden", "当前频道已禁言");
            } else if (mGlobalBans.containsKey(uid) || bans(channel).containsKey(uid)) {
                refusal = error(403, "user banned", "您已被禁言");
            }
        }
        if (refusal != null) {
            send(conn, refusal);
            return;
        }
        try {
            JSONObject sent = new JSONObject(message);
            broadcast(store(channel, uid, who.get("name"), sent.optString("text"), sent.optLong("videoTime"), sent.optString("type")));
        } catch (JSONException e) {
            send(conn, error(400, e.toString(), "消息无法解析"));
        }
    }

    /**
     * Java-WebSocket's selector thread can set a socket back to read-only just after a worker queued
     * a frame for it, and the frame then waits for the next one. Every 50 ms, a socket that still
     * holds frames is asked to write again.
     */
    private void flush() {
        for (WebSocket conn : mWs.getConnections()) {
            if (conn.hasBufferedData()) {
                mWs.onWriteDemand(conn);
            }
        }
    }

    private void broadcast(JSONObject danmu) {
        List<WebSocket> sockets;
        synchronized (this) {
            sockets = sockets(danmu.optString("channelId"));
        }
        for (WebSocket conn : sockets) {
            send(conn, danmu);
        }
    }

    private static void send(WebSocket conn, JSONObject message) {
        String text = message.toString();
        if (text.length() < COMPRESS_SIZE) {
            conn.send(text);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        conn.send(bytes.toByteArray());
    }

    // ---- HTTP and JSON helpers

    private static final class Refusal extends RuntimeException {
        final int mCode;
        final String mDisplay;

        Refusal(int code, String message, String display) {
            super(message);
            mCode = code;
            mDisplay = display;
        }
    }

    private void answer(HttpExchange exchange, Callable<JSONObject> route) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = obj("data", route.call());
        } catch (Refusal e) {
            status = e.mCode;
            answer = error(e.mCode, e.getMessage(), e.mDisplay);
        } catch (Exception e) {
            status = 400;
            answer = error(400, e.toString(), "请求失败");
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject error(int code, String message, String display) {
        return obj("error", obj("code", code, "message", message, "display_message", display, "notify_type", "toastShort"));
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String resource(String name) throws IOException {
        return new String(resourceBytes(name), StandardCharsets.UTF_8);
    }

    private static byte[] resourceBytes(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IOException("missing stubserver/" + name);
            }
            return in.readAllBytes();
        }
    }
}
