/*
 * Drives the replay player screen under Robolectric. It opens AliyunPlayerActivity through
 * UIHelper.startWbAction with an EnterLiveVideo action listing an LD and an SD address, then works
 * its controls and checks the MediaPlayer shadow and the shown labels. setUp starts a StubServer,
 * stores its address in the calnovan.server system property, makes every MediaPlayer report two
 * minutes and records each player created. Tests call open() before player() or assertPlays, since
 * only open() builds the controller that tearDown takes down. The error tests depend on answers
 * that arrive from the server off the main thread and are later posted to the main looper.
 */
package com.calnovan.modules.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnovan.R;
import com.calnovan.common.UIHelper;
import com.calnovan.modules.aliyunplayer.activity.AliyunPlayerActivity;
import com.calnovan.modules.aliyunplayer.activity.ShareMediaInfo;
import com.calnovan.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player screen, opened as React Native opens it, with a replay of an LD and an SD entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * These addresses only reach the MediaPlayer shadow, whose media info provider accepts any
     * source, so nothing has to serve them.
     */
    private static final String LD_URL = "http://localhost/launch/ld.mp4";
    private static final String SD_URL = "http://localhost/launch/sd.mp4";
    /**
     * LD is listed first, so the screen starts on LD, and the two entries give two rows in the
     * quality list; formatted fills the two %s in order, LD then SD.
     */
    private static final String ACTION = """
            {"action_type": "EnterLiveVideo", "title": "第一课 回放", "my_uid": "u1", "access_token": "t1",
             "nickname": "小明", "VideoBase": {"title": "base title", "VideoId": "video-1"},
             "PlayInfoList": {"PlayInfo": [
                {"Definition": "LD", "PlayURL": "%s", "Duration": "120", "Format": "mp4"},
                {"Definition": "SD", "PlayURL": "%s", "Duration": "120", "Format": "mp4"}]}}
            """.formatted(LD_URL, SD_URL);

    private StubServer mServer;
    /**
     * A new list per test, because JUnit builds a new instance for each test method.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Null until open(); a test that destroys the activity itself resets it to null so tearDown
     * does not destroy it twice.
     */
    private ActivityController<AliyunPlayerActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0, 0);
        System.setProperty("calnovan.server", mServer.httpUrl());
        // every address plays two minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The stub AliPlayer builds its MediaPlayer in a field initializer, so each AliPlayer adds
        // one entry here; player() therefore also proves the screen keeps a single player, even
        // across a quality switch.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Walks the activity back down from the resumed state that setup() left it in.
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; it does not move the clock,
        // so delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits on real time, up to 10 s, because answers from the server come from other threads and
     * reach the main looper only once posted there; each round drains the looper so those answers
     * get handled.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Fails with a clear message instead of letting the loop run out silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private AliyunPlayerActivity open(Activity host) {
        UIHelper.startWbAction(host, ACTION);
        // Robolectric records the start instead of launching the activity, so the intent is taken
        // from the host's shadow and the activity is built from it by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AliyunPlayerActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(AliyunPlayerActivity.class, intent).setup();
        // Lets callbacks posted during setup run, such as the asynchronous prepare, before the
        // caller checks for STARTED.
        idle();
        return mController.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        // Exactly one MediaPlayer may exist; a second one means the screen built another player.
        assertEquals(1, mPlayers.size());
        return mPlayers.get(0);
    }

    private void assertPlays(String url) {
        ShadowMediaPlayer shadow = shadowOf(player());
        // Both sides go through DataSource.toDataSource, the same form as the String overload the
        // stub AliPlayer passes its address to.
        assertEquals(DataSource.toDataSource(url), shadow.getDataSource());
        assertEquals(State.STARTED, shadow.getState());
    }

    @Test
    public void actionOpensReplayWhoseControlsWork() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Neither an OpenWeb action nor an empty string may start anything, so the next started
        // activity stays null.
        UIHelper.startWbAction(host, "{\"action_type\": \"OpenWeb\", \"url\": \"http://localhost/\"}");
        UIHelper.startWbAction(host, "");
        assertNull(shadowOf(host).getNextStartedActivity());

        AliyunPlayerActivity a = open(host);
        assertEquals("第一课 回放", text(a, R.id.alivc_title_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.alivc_title_playback).getVisibility());
        assertPlays(LD_URL);

        // position and duration
        assertEquals("/02:00", text(a, R.id.alivc_info_small_duration));
        // Moves the fake clock and, with it, the shadow's play position; the extra 200 ms leaves
        // slack so the label, which shows whole seconds, reads 00:05 and not 00:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        assertEquals("00:05", text(a, R.id.alivc_info_small_position));

        // pause and play
        a.findViewById(R.id.alivc_player_small_state).performClick();
        assertEquals(State.PAUSED, shadowOf(player()).getState());
        // The button's text switches between the wb_new_player_paly and wb_new_player_pause
        // strings as the state toggles.
        assertEquals(a.getString(R.string.wb_new_player_paly), text(a, R.id.alivc_player_small_state));
        a.findViewById(R.id.alivc_player_small_state).performClick();
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertEquals(a.getString(R.string.wb_new_player_pause), text(a, R.id.alivc_player_small_state));

        // a seek dragged on the bar
        SeekBar seekBar = a.findViewById(R.id.alivc_info_small_seekbar);
        // Calling the listener around setProgress imitates a finger drag; progress 60000 showing
        // as 01:00 means the bar counts milliseconds of the 120000 ms length.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60000);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At least 60000, because playback goes on after the seek lands.
        assertTrue(player().getCurrentPosition() >= 60000);
        assertEquals("01:00", text(a, R.id.alivc_info_small_position));

        // full screen, locked: back does nothing; unlocked: back returns to the small screen
        a.findViewById(R.id.alivc_info_small_screen_mode).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.alivc_info_large_bar).getVisibility());
        // The LD entry is labelled 标清 on the full-screen bar.
        assertEquals("标清", text(a, R.id.alivc_info_large_rate));
        a.findViewById(R.id.alivc_screen_lock).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.titlebar).getVisibility());
        // While locked, back is not consumed and the screen stays landscape.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        a.findViewById(R.id.alivc_screen_lock).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.titlebar).getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.alivc_info_large_bar).getVisibility());
        // Back in full screen only leaves full screen; it does not close the activity.
        assertFalse(a.isFinishing());

        // SD from the quality list plays on where LD was
        a.findViewById(R.id.alivc_info_small_screen_mode).performClick();
        a.findViewById(R.id.alivc_info_large_rate).performClick();
        LinearLayout qualities = a.findViewById(R.id.alivc_quality_view);
        // One row per PlayInfo entry; row 1 is the SD entry, labelled 高清.
        assertEquals(2, qualities.getChildCount());
        assertEquals("高清", ((TextView) qualities.getChildAt(1)).getText().toString());
        qualities.getChildAt(1).performClick();
        idle();
        assertPlays(SD_URL);
        // At 60000 or later, so the switch continues from the LD position instead of restarting at
        // 0.
        assertTrue(player().getCurrentPosition() >= 60000);
        assertEquals("高清", text(a, R.id.alivc_info_large_rate));
    }

    @Test
    public void playerErrorFetchesVideoInfoAgainAndPlaysItsSource() throws Exception {
        AliyunPlayerActivity a = open(Robolectric.buildActivity(Activity.class).setup().get());
        assertPlays(LD_URL);

        // The first video's first PlayInfo address in this resource is the one the screen is
        // expected to play after the error.
        JSONArray videos = new JSONArray(new String(getClass().getResourceAsStream("/stubserver/videos.json")
                .readAllBytes(), StandardCharsets.UTF_8));
        String serverLdUrl = videos.getJSONObject(0).getJSONObject("PlayInfoList").getJSONArray("PlayInfo")
                .getJSONObject(0).getString("PlayURL");

        // The stub AliPlayer clears its prepared flag and passes the error on to the screen as an
        // ErrorInfo.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        waitFor(() -> DataSource.toDataSource(serverLdUrl).equals(shadowOf(player()).getDataSource()));
        // Lets the new prepare finish so the player reaches STARTED.
        idle();
        assertPlays(serverLdUrl);
        // The label stays 标清, so the refetched entry keeps LD.
        assertEquals("标清", text(a, R.id.alivc_info_large_rate));
    }

    @Test
    public void videoInfoThatComesAfterTheScreenClosedIsDropped() throws Exception {
        open(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The activity is destroyed while the refetch started by the error is still pending.
        mController.pause().stop().destroy();
        mController = null;
        // the refetch's answer is posted to the main thread
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The posted answer must actually arrive within 5 s, so the test cannot pass without the
        // final idle having anything to run; that idle handles the answer after destroy and must
        // not throw.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        idle();
    }

    @Test
    public void shareInfoKeepsItsTopPicture() throws Exception {
        ShareMediaInfo info = ShareMediaInfo.getShareMediaInfo(
                new JSONObject("{\"code\": 0, \"data\": {\"title\": \"第一课\", \"top_pic_url\": \"http://localhost/top.png\"}}"));
        // The parsed data keeps top_pic_url as its top picture address.
        assertEquals("http://localhost/top.png", info.getData().getTopPicUrl());
    }
}
