/*
 * The start of the app in its host here: Robolectric stands in for the Android device, and the
 * stand-in backend (stubs/server) runs in the same process. It starts the launcher, then does
 * React Native's part (which can't run in a JVM): it opens the player screen with
 * UIHelper.startWbAction and an EnterLiveVideo action for the server's video, sends a danmu, and
 * prints what the screens show. Run it with the README's start command.
 */
package com.calnovan.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnovan.MainActivity;
import com.calnovan.MainApplication;
import com.calnovan.R;
import com.calnovan.api.WeiBangApi;
import com.calnovan.codepush.hotupdate.RNHotUpdate;
import com.calnovan.common.UIHelper;
import com.calnovan.modules.aliyunplayer.activity.AliyunPlayerActivity;
import com.calnovan.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, 0);
        System.setProperty("calnovan.server", server.httpUrl());
        try {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            print("== launcher (server " + server.httpUrl() + ")");
            Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent next = shadowOf(app).getNextStartedActivity();
            print("started: " + next.getComponent().getClassName());
            print("JS bundle: " + new RNHotUpdate(app, MainApplication.MODULE_NAME).getJSBundleFile());

            print("== React Native opens the player for video-1");
            AtomicReference<JSONObject> video = new AtomicReference<>();
            WeiBangApi.apiGetReactVideoInfo("video-1", message -> video.set(message.optJSONObject("data")));
            idleUntil(() -> video.get() != null);
            JSONObject action = new JSONObject(video.get().toString())
                    .put("action_type", "EnterLiveVideo").put("my_uid", "u-100")
                    .put("access_token", "token-100").put("nickname", "观众")
                    .put("title", video.get().getJSONObject("VideoBase").optString("title"));
            // the renderer: the platform player's shadow plays every address for 10 minutes
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
            Activity reactScreen = Robolectric.buildActivity(Activity.class).setup().get();
            UIHelper.startWbAction(reactScreen, action.toString());
            Intent playerIntent = shadowOf(reactScreen).getNextStartedActivity();
            print("started: " + playerIntent.getComponent().getClassName());

            AliyunPlayerActivity player = Robolectric.buildActivity(AliyunPlayerActivity.class, playerIntent).setup().get();
            EditText input = player.findViewById(R.id.comment_input_edittext);
            idleFor(1500);
            input.setText("你好");
            player.findViewById(R.id.comment_send_btn).performClick();
            idleFor(1500);
            View videoView = player.findViewById(R.id.video_view);
            if (!videoView.findViewById(R.id.controlbar).isShown()) {
                videoView.performClick(); // a tap on the video shows the control bar
            }
            idleFor(200);
            print("== player screen");
            dump(player.getWindow().getDecorView(), "");
            if (ShadowToast.getTextOfLatestToast() != null) {
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop();
        }
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(20);
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints the shown text views of a view tree, indented by depth. */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            print(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
