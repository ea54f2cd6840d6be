/*
 * Runs the app's network calls end to end against an in-process StubServer under Robolectric.
 * setUp points WeiBangApi at a fresh server through a system property; answer turns each callback
 * call into a returned JSONObject by polling the main looper, and join opens a danmu socket whose
 * Viewer queues every message. Tests change server state through the calls themselves or directly
 * with addDanmu and putPackage, then check what comes back. Each callback notes whether it ran on
 * the main thread, and tearDown fails the test if any did not.
 */
package com.calnovan.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnovan.api.https.HttpsClient;
import com.calnovan.api.https.ProgressCallBack;
import com.calnovan.modules.aliyunplayer.activity.AlivcVideoInfo;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListBean;
import com.calnovan.modules.aliyunplayer.commentlist.ErrorBean;
import com.calnovan.modules.aliyunplayer.commentlist.core.VideoDanmuManager;
import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsService;
import com.calnovan.stubserver.StubServer;
import com.calnovan.utils.URLUtils;
import com.calnovan.vo.RNCodePushDetail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app's server calls (VideoDanmuManager, WeiBangApi, HttpsClient, the danmu socket) against the
 * stand-in backend running in-process: each answer is what the server computed from its state.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiBangApiTest {
    private static final String CHANNEL = "video-1";
    private StubServer mServer;
    /**
     * Every socket join opens, kept so tearDown can disconnect them before stopping the server.
     */
    private final List<DanmuWsService> mSockets = new ArrayList<>();
    /**
     * Cleared by any callback off the main thread and asserted last in tearDown, after cleanup has
     * run.
     */
    private boolean mAllOnMain = true;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0, 0);
        System.setProperty(WeiBangApi.SERVER_PROPERTY, mServer.httpUrl());
    }

    @After
    public void tearDown() {
        for (DanmuWsService socket : mSockets) {
            socket.disconnect();
        }
        mServer.stop();
        // Clearing the property keeps later tests from reaching the stopped server.
        System.clearProperty(WeiBangApi.SERVER_PROPERTY);
        assertTrue("callbacks run on the main thread", mAllOnMain);
    }

    @Test
    public void danmuSocketCountAndPagesComeFromTheServersState() throws Exception {
        String wsUrl = data(answer(cb -> VideoDanmuManager.dispatch("u1", "t", CHANNEL, cb))).getString("danmuWsUrl");
        Viewer u1 = join(wsUrl, "u1", "张三");
        Viewer u2 = join(wsUrl, "u2", "李四");
        // The count of 2 is the two sockets just opened.
        assertEquals(2, data(answer(cb -> VideoDanmuManager.getChannelUsersCount("u1", "t", CHANNEL, cb))).getInt("count"));

        // The sender's echo carries the id the server assigned; the other viewer must get the same
        // id with the sender's uid and name.
        String sentId = bean(u1.send("第一条")).getId();
        AlivcCommentListBean first = bean(u2.await("第一条"));
        assertEquals(Arrays.asList(sentId, "u1", "张三"), Arrays.asList(first.getId(), first.getUid(), first.getName()));
        // 3000 repeated characters check that a long message passes whole in the other direction.
        String longText = new String(new char[3000]).replace('\0', '弹');
        u2.send(longText);
        assertEquals(longText, bean(u1.await(longText)).getText());
        for (int i = 0; i < 3; i++) {
            mServer.addDanmu(CHANNEL, "u3", "王五", "m" + i, i);
        }

        // addDanmu bypasses the sockets, yet the full history lists all five in the order stored.
        assertEquals(Arrays.asList("第一条", longText, "m0", "m1", "m2"), oldDanmuTexts());
        List<List<String>> pages = new ArrayList<>();
        String cursor = "";
        // Paging starts from the empty cursor, asks for two at a time and stops when the answer's
        // next cursor is empty.
        do {
            String pageCursor = cursor;
            JSONObject page = answer(cb -> VideoDanmuManager.getOldDanmuPage("u1", "t", CHANNEL, pageCursor, 2, true, cb));
            pages.add(texts(AlivcCommentListBean.getOldDanmu(true, page)));
            cursor = AlivcCommentListBean.getNextPageCursorId(page);
        } while (!cursor.isEmpty());
        // Pages run from the newest backwards, each in stored order: m1 and m2, then the long text
        // and m0, then the first message, then one empty page before the cursor ends.
        assertEquals(Arrays.asList(Arrays.asList("m1", "m2"), Arrays.asList(longText, "m0"),
                Arrays.asList("第一条"), Arrays.asList()), pages);
    }

    @Test
    public void bansForbidAndDeleteChangeWhatTheServerAccepts() throws Exception {
        String wsUrl = data(answer(cb -> VideoDanmuManager.dispatch("u1", "t", CHANNEL, cb))).getString("danmuWsUrl");
        Viewer u1 = join(wsUrl, "u1", "张三");
        Viewer u2 = join(wsUrl, "u2", "李四");
        // A channel ban makes u1 appear in the channel's ban list.
        assertTrue(data(answer(cb -> VideoDanmuManager.banUserChannel("admin", CHANNEL, true, false, "回放示例",
                "u1", "张三", "", 0L, "管理员", cb))).getBoolean("ok"));
        JSONArray banned = data(answer(cb -> VideoDanmuManager.getBanUserListChannel("admin", CHANNEL, cb))).getJSONArray("list");
        assertEquals("u1", banned.getJSONObject(0).getString("uid"));
        // The banned sender gets an error on its socket instead of an echo, a 403 with a short
        // toast notice, and nothing is stored.
        ErrorBean refused = ErrorBean.getErrorBean(u1.send("被禁"));
        assertEquals(403, refused.getCode());
        assertEquals("toastShort", refused.getNotifyType());
        assertEquals(Arrays.asList(), oldDanmuTexts());
        assertEquals("照常", bean(u2.send("照常")).getText());

        // The same call with false lifts the ban, empties the list and lets u1 post again.
        answer(cb -> VideoDanmuManager.banUserChannel("admin", CHANNEL, false, false, "", "u1", "张三", "", 0L, "管理员", cb));
        assertEquals(0, data(answer(cb -> VideoDanmuManager.getBanUserListChannel("admin", CHANNEL, cb))).getJSONArray("list").length());
        assertEquals("解禁", bean(u1.send("解禁")).getText());

        // This global ban also removes u1's earlier danmu from the history, leaving only u2's
        // message, and still refuses u1.
        answer(cb -> VideoDanmuManager.banUserGlobal("admin", true, true, "", "u1", "张三", "", 0L, "管理员", cb));
        assertEquals("u1", data(answer(cb -> VideoDanmuManager.getBanUserListGlobal("admin", cb))).getJSONArray("list").getJSONObject(0).getString("uid"));
        assertEquals(Arrays.asList("照常"), oldDanmuTexts());
        assertEquals(403, ErrorBean.getErrorBean(u1.send("仍被禁")).getCode());

        // A channel forbid shows in u2's status query and refuses even u2; the second call lifts
        // it.
        assertTrue(data(answer(cb -> VideoDanmuManager.forbidChannel("admin", CHANNEL, true, cb))).getBoolean("forbid"));
        assertTrue(data(answer(cb -> VideoDanmuManager.getChannelForbidStatus("u2", CHANNEL, cb))).getBoolean("forbid"));
        assertEquals(403, ErrorBean.getErrorBean(u2.send("频道禁言")).getCode());
        assertFalse(data(answer(cb -> VideoDanmuManager.forbidChannel("admin", CHANNEL, false, cb))).getBoolean("forbid"));

        // deleteRecord has no callback, so the test polls the paged history until the deleted text
        // is gone.
        VideoDanmuManager.deleteRecord("admin", bean(u2.send("待删")));
        waitFor(() -> !texts(AlivcCommentListBean.getOldDanmu(true,
                answer(cb -> VideoDanmuManager.getOldDanmuPage("u2", "t", CHANNEL, "", 20, true, cb)))).contains("待删"));
    }

    @Test
    public void updateCheckAndVideoInfoComeFromTheServersPackagesAndVideos() throws Exception {
        // The check sends the app version and each installed package's md5, and the answer lists
        // only packages the server offers: at first just the bundle, with a download address under
        // the server's files path.
        RNCodePushDetail bundle = detail("ANDROID-calnovan", "3c12692387fc6433ebed1f948bfb72466b9bd5eb");
        RNCodePushDetail apk = detail("android-calnovan-client", "1.0.0");
        JSONArray apps = data(answer(cb -> WeiBangApi.checkAndGetReactNativeCodeApi("1.0.0", Arrays.asList(bundle, apk), cb))).getJSONArray("apps");
        assertEquals(1, apps.length());
        JSONObject offer = apps.getJSONObject(0);
        assertEquals("ANDROID-calnovan", offer.getString("name"));
        assertEquals(1, offer.getInt("ischeckupdateateverytimeload"));
        assertTrue(offer.getString("gzip").startsWith(mServer.httpUrl() + "/files/"));

        // Adopting the offered md5 makes the bundle current; a new APK put on the server then
        // becomes the only offer, marked as forced.
        bundle.setMd5(offer.getString("md5"));
        mServer.putPackage("android-calnovan-client", "rtsrn_1.0.1_20261216.apk", new byte[]{1, 2, 3}, 1, 0);
        apps = data(answer(cb -> WeiBangApi.checkAndGetReactNativeCodeApi("1.0.0", Arrays.asList(bundle, apk), cb))).getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("android-calnovan-client", apps.getJSONObject(0).getString("name"));
        assertEquals(1, apps.getJSONObject(0).getInt("isforceupdate"));

        // Video info is converted from the answer's data; an unknown id gives a 404 error instead.
        AlivcVideoInfo video = AlivcVideoInfo.convertFromReactData(answer(cb -> WeiBangApi.apiGetReactVideoInfo(CHANNEL, cb)).optJSONObject("data"));
        assertEquals(CHANNEL, video.getData().getVideoStatusInfo().getAliVideoId());
        assertEquals("LD", video.getData().getVideoStatusInfo().getPlayInfos().get(0).getDefinition());
        assertEquals(404, ErrorBean.getErrorBean(answer(cb -> WeiBangApi.apiGetReactVideoInfo("nope", cb))).getCode());

        // Binding and closing a socket yields a local port with nothing listening; the failed
        // connection still reaches the callback, as an error with a toast notice and no data.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(WeiBangApi.SERVER_PROPERTY, "http://localhost:" + closed.getLocalPort());
        }
        JSONObject failed = answer(cb -> WeiBangApi.apiGetReactVideoInfo(CHANNEL, cb));
        assertEquals("toastShort", ErrorBean.getErrorBean(failed).getNotifyType());
        assertNull(failed.optJSONObject("data"));
    }

    @Test
    public void downloadWritesTheFileWithProgressOrReportsFailure() throws Exception {
        // A seeded 100,000-byte random body gives reproducible content large enough for several
        // progress events.
        byte[] content = new byte[100_000];
        new Random(1).nextBytes(content);
        mServer.putPackage("android-calnovan-client", "rtsrn_1.0.1_20261216.apk", content, 0, 0);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(cache, "apk/rtsrn_1.0.1_20261216.apk");
        List<String> events = download(mServer.httpUrl() + "/files/rtsrn_1.0.1_20261216.apk", file);
        // The events must end with full progress then success, number more than three, and the
        // file must hold exactly the served bytes.
        assertEquals("success", events.get(events.size() - 1));
        assertEquals("100000/100000", events.get(events.size() - 2));
        assertTrue(events.size() > 3);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        File missing = new File(cache, "apk/missing.apk");
        // A missing file gives a single failure event and leaves no file behind.
        assertEquals(Arrays.asList("failure"), download(mServer.httpUrl() + "/files/missing.apk", missing));
        assertFalse(missing.exists());
    }

    private List<String> download(String url, File file) {
        List<String> events = new ArrayList<>();
        HttpsClient.getInstance().uiFileDownloadHttpGet(url, file, new ProgressCallBack() {
            @Override
            public void onProgress(long progress, long total) {
                record(events, progress + "/" + total);
            }

            @Override
            public void onFailure() {
                record(events, "failure");
            }

            @Override
            public void onSuccess() {
                record(events, "success");
            }
        });
        // Progress events contain a slash and success or failure do not, so a last event without
        // one means the download ended.
        waitFor(() -> !events.isEmpty() && !events.get(events.size() - 1).contains("/"));
        return events;
    }

    private void record(List<String> events, String event) {
        mAllOnMain &= Looper.getMainLooper().isCurrentThread();
        events.add(event);
    }

    /**
     * The callback stores the JSON and the main looper is polled until it is set, so the callback
     * must be delivered through that looper.
     */
    private JSONObject answer(Consumer<DataCallBack> call) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        call.accept(json -> {
            mAllOnMain &= Looper.getMainLooper().isCurrentThread();
            answer.set(json);
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private List<String> oldDanmuTexts() {
        // The first argument of getOldDanmu matches the answer: false for this full history, true
        // for the paged answers above.
        return texts(AlivcCommentListBean.getOldDanmu(false, answer(cb -> VideoDanmuManager.getOldDanmu("u2", "t", CHANNEL, cb))));
    }

    private static AlivcCommentListBean bean(String message) {
        return AlivcCommentListBean.getAlivcCommentListBean(message);
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    private static RNCodePushDetail detail(String name, String md5) {
        RNCodePushDetail detail = new RNCodePushDetail();
        detail.setName(name);
        detail.setMd5(md5);
        return detail;
    }

    private static List<String> texts(List<AlivcCommentListBean> beans) {
        List<String> texts = new ArrayList<>();
        for (AlivcCommentListBean bean : beans) {
            texts.add(bean.getText());
        }
        return texts;
    }

    /**
     * Unlike a plain idle, idleFor advances the looper clock 10 ms each round so delayed posts
     * also run; it fails after ten seconds.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Viewer join(String wsUrl, String uid, String name) {
        Viewer viewer = new Viewer();
        viewer.mSocket = DanmuWsService.createInstance();
        // Only single-argument messages are queued; the channel-id variant and status changes are
        // ignored.
        viewer.mSocket.setCallback(new DanmuWsService.MessageHandler() {
            @Override
            public void handleMessage(String message) {
                viewer.mReceived.add(message);
            }

            @Override
            public void handleMessage(String message, int channelId) {
            }
        }, status -> { });
        // The name is URL-encoded since non-ASCII text cannot go raw in the query; the method
        // returns only once the socket reports connected.
        viewer.mSocket.connect(wsUrl + "?channelId=" + CHANNEL + "&uid=" + uid + "&token=t&name=" + URLUtils.encodeUrl(name));
        mSockets.add(viewer.mSocket);
        waitFor(viewer.mSocket::isConnected);
        return viewer;
    }

    private static class Viewer {
        DanmuWsService mSocket;
        final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

        /** Sends a danmu; returns its echo from the server, or the error sent instead. */
        String send(String text) throws Exception {
            // Each danmu is a JSON object of text, video time and type.
            mSocket.sendString(new JSONObject().put("text", text).put("videoTime", 1000).put("type", "db").toString());
            return await(text);
        }

        /** The next message with that text, or an error; others' danmu are passed over. */
        String await(String text) throws InterruptedException {
            while (true) {
                String message = mReceived.poll(10, TimeUnit.SECONDS);
                assertTrue("no danmu message", message != null);
                // A positive error code returns at once, so a refused send ends the wait instead
                // of timing out after ten seconds.
                if (ErrorBean.getErrorBean(message).getCode() > 0 || text.equals(bean(message).getText())) {
                    return message;
                }
            }
        }
    }
}
