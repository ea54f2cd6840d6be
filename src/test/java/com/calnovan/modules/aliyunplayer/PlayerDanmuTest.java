/*
 * Opens the player screen the way the calling screen does, with an EnterLiveVideo action, against
 * a StubServer holding 25 danmu for video-1. It checks the comment list, pulling to load older
 * pages, sending danmu from the input box and from the dialog, danmu arriving from another
 * websocket client, the input limits and the banned-user toast. setUp waits until the first page
 * of 20 is listed and the shared DanmuWsService is connected. waitFor moves the Robolectric clock
 * one frame at a time so animations and posted work advance, and item binds a fresh view holder to
 * read any row's text.
 */
package com.calnovan.modules.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovan.R;
import com.calnovan.common.UIHelper;
import com.calnovan.modules.aliyunplayer.activity.AliyunPlayerActivity;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListAdapter;
import com.calnovan.modules.aliyunplayer.commentlist.core.VideoDanmuManager;
import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsService;
import com.calnovan.stubserver.StubServer;
import com.calnovan.utils.JSONUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Comments and live danmu on the player screen, against the stand-in server with 25 danmu stored
 * on the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDanmuTest {
    /**
     * uid u-100 is the user the ban test targets, and VideoId video-1 matches the channel seeded
     * in setUp; one PlayInfo entry gives the player a source.
     */
    private static final String ACTION = "{\"action_type\": \"EnterLiveVideo\", \"title\": \"回放\", \"my_uid\": \"u-100\","
            + " \"access_token\": \"t-100\", \"nickname\": \"小明\", \"VideoBase\": {\"title\": \"回放\", \"VideoId\": \"video-1\"},"
            + " \"PlayInfoList\": {\"PlayInfo\": [{\"Definition\": \"LD\", \"PlayURL\": \"http://localhost/v/ld.mp4\"}]}}";

    private StubServer mServer;
    private ActivityController<AliyunPlayerActivity> mController;
    private AliyunPlayerActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0, 0);
        System.setProperty("calnovan.server", mServer.httpUrl());
        // Danmu i is stored with a video time of i × 1000 ms, so the 25th is at 25000 ms and the
        // order is fixed.
        for (int i = 1; i <= 25; i++) {
            mServer.addDanmu("video-1", "u-" + i, "观众" + i, "弹幕" + i, i * 1000L);
        }
        // Every media source reports a 120000 ms duration and no preparation delay, so the player
        // can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        Activity reactScreen = Robolectric.buildActivity(Activity.class).setup().get();
        UIHelper.startWbAction(reactScreen, ACTION);
        // The intent started by startWbAction is captured from the calling activity and used to
        // build the player, whose setup() runs create, start and resume.
        mController = Robolectric.buildActivity(AliyunPlayerActivity.class, shadowOf(reactScreen).getNextStartedActivity()).setup();
        mActivity = mController.get();
        mList = mActivity.findViewById(R.id.ptr_recyclerView);
        // A page holds 20 items, so waiting for exactly 20 also waits for the first history load.
        waitFor(() -> mList.getAdapter().getItemCount() == 20 && DanmuWsService.getInstance().isConnected());
    }

    @After
    public void tearDown() {
        // The activity is torn down before the server stops, so its socket closes while the server
        // is still there.
        mController.pause().stop().destroy();
        mServer.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // a frame at a time: the pull's scroller re-posts itself until the clock moves on
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 100 tasks are run per frame, so a task that keeps re-posting itself cannot
            // hold the loop; the short sleep lets network threads deliver.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String item(int position) {
        // Binding a new holder directly reads any position, including rows that are off-screen.
        RecyclerView.ViewHolder holder = mList.getAdapter().createViewHolder(mList, 0);
        ((AlivcCommentListAdapter) mList.getAdapter()).onBindViewHolder((AlivcCommentListAdapter.ViewHolder) holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_comment_content)).getText().toString();
    }

    private String lastItem() {
        return item(mList.getAdapter().getItemCount() - 1);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean onVideo(String text) {
        // Danmu on the video appear as TextViews somewhere under the video view.
        return shows(mActivity.findViewById(R.id.video_view), text);
    }

    @Test
    public void listShowsNewestPageAndPullLoadsOlderOnes() throws Exception {
        // The newest page of 20 out of 25 is items 6 to 25, oldest first.
        assertEquals("弹幕6", item(0));
        assertEquals("弹幕25", lastItem());
        assertEquals(View.GONE, mActivity.findViewById(R.id.comment_empty_text).getVisibility());

        in.srain.cube.views.ptr.PtrFrameLayout ptr = mActivity.findViewById(R.id.ptr_recyclerView_frame);
        // The pull loads the 5 older items: 20 + 5 = 25, with items 1 to 5 put in front, so item 6
        // moves to index 5.
        ptr.autoRefresh();
        // done once the header has closed again
        waitFor(() -> mList.getAdapter().getItemCount() == 25 && !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        assertEquals("弹幕1", item(0));
        assertEquals("弹幕6", item(5));
        // The toast says there is nothing older left to load.
        assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());

        // The reset lets the next wait see only a toast raised by the second pull.
        ShadowToast.reset();
        ptr.autoRefresh();
        waitFor(() -> "已加载全部".equals(ShadowToast.getTextOfLatestToast()) && !ptr.isRefreshing());
        assertEquals(25, mList.getAdapter().getItemCount());
    }

    @Test
    public void danmuGoesBothWaysThroughTheServer() throws Exception {
        AtomicReference<String> wsUrl = new AtomicReference<>();
        // Asks the server for the channel's websocket URL, which the callback reads from
        // data.danmuWsUrl.
        VideoDanmuManager.dispatch("u-7", "t-7", "video-1",
                message -> wsUrl.set(JSONUtils.getString(JSONUtils.getJSONObject(message, "data"), "danmuWsUrl")));
        waitFor(() -> wsUrl.get() != null);
        List<String> received = new CopyOnWriteArrayList<>();
        // A second client on the same channel records the text field of every message, to prove
        // that sends from the screen go through the server.
        WebSocketClient other = new WebSocketClient(URI.create(wsUrl.get() + "?channelId=video-1&uid=u-7&token=t-7&name=other")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { received.add(JSONUtils.getString(JSONUtils.getJSONObject(message), "text")); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        assertTrue(other.connectBlocking());

        EditText input = mActivity.findViewById(R.id.comment_input_edittext);
        View sendBtn = mActivity.findViewById(R.id.comment_send_btn);
        input.setText("来自输入框");
        sendBtn.performClick();
        // The text must reach three places: the last list row, the video overlay and the other
        // client.
        waitFor(() -> "来自输入框".equals(lastItem()) && onVideo("来自输入框") && received.contains("来自输入框"));
        // A successful send clears the input box.
        assertEquals("", input.getText().toString());

        // This button opens the danmu input dialog; sending from it also closes it.
        mActivity.findViewById(R.id.alivc_info_large_danmu_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.alivc_input_edittext)).setText("来自对话框");
        dialog.findViewById(R.id.alivc_input_send_btn).performClick();
        waitFor(() -> "来自对话框".equals(lastItem()) && onVideo("来自对话框") && received.contains("来自对话框"));
        assertFalse(dialog.isShowing());

        // A message from the other client must reach both the list and the overlay on the player.
        other.send("{\"text\": \"来自别人\", \"videoTime\": 0, \"type\": \"db\"}");
        waitFor(() -> "来自别人".equals(lastItem()) && onVideo("来自别人"));
        other.closeBlocking();

        int count = mList.getAdapter().getItemCount();
        // Three runs of ten characters plus one make 31, one over the 30 the toast names, so the
        // send is refused with a toast.
        input.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        sendBtn.performClick();
        assertEquals("弹幕字数最多30字", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Empty input must add nothing and show no toast; the sleep and idle give any stray send
        // time to show up before the count is compared.
        input.setText("");
        sendBtn.performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, mList.getAdapter().getItemCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void bannedUserGetsTheServersToast() throws Exception {
        AtomicReference<org.json.JSONObject> banned = new AtomicReference<>();
        // Bans u-100, the player's own user, on video-1; the callback receives the server's JSON
        // reply.
        VideoDanmuManager.banUserChannel("admin", "video-1", true, false, "回放", "u-100", "小明", "", 0L, "管理员", banned::set);
        waitFor(() -> banned.get() != null);

        EditText input = mActivity.findViewById(R.id.comment_input_edittext);
        input.setText("还能发吗");
        mActivity.findViewById(R.id.comment_send_btn).performClick();
        // The toast text comes from the server's reply to the send.
        waitFor(() -> "您已被禁言".equals(ShadowToast.getTextOfLatestToast()));
        // The last row is still the newest seeded danmu, so the banned text was never added.
        assertEquals("弹幕25", lastItem());
    }
}
