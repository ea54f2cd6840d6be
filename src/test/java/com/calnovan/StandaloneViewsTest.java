/*
 * Robolectric tests for three self-contained views and the file storage helpers. Each view test
 * puts the view in a plain activity, drives it through its public methods and touch events, and
 * checks the drawn text, visibility or keyboard state, polling with waitFor because the views
 * update from timed or posted callbacks. The storage test clears FileProvider's static cache, then
 * checks the content URIs and cache paths chosen with storage permission denied and then granted.
 */
package com.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.calnovan.common.utils.WBFileUtils;
import com.calnovan.common.utils.WBStorageUtils;
import com.calnovan.modules.aliyunplayer.view.input.KeybordInputView;
import com.calnovan.modules.aliyunplayer.view.visualizer.AudioMusicView;
import com.calnovan.modules.live.LiveTimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The stand-alone views placed in an activity, and the storage helpers. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneViewsTest {

    private static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls for up to five seconds, idling the main looper so posted work runs and sleeping 20 ms
     * so background threads move on; the final assert fails on a timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The text a view draws. */
    private static String drawn(View view) {
        StringBuilder text = new StringBuilder();
        // Records rather than paints: each drawText(String, float, float, Paint) call during one
        // draw into a 400 by 100 bitmap appends its string, so the result is all such text in draw
        // order.
        view.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }

    @Test
    public void liveTimeViewCountsSecondsAndKeepsThemOverPause() throws Exception {
        Activity activity = newActivity();
        LiveTimeView view = new LiveTimeView(activity);
        activity.setContentView(view);
        view.startTimer();
        waitFor(() -> drawn(view).equals("00:00:01"));
        // Clearing the flag makes the next wait prove that the following tick invalidated the view
        // itself.
        shadowOf(view).clearWasInvalidated();
        // each tick asks the UI thread to redraw
        waitFor(() -> shadowOf(view).wasInvalidated() && drawn(view).equals("00:00:02"));
        // While paused for 1.5 seconds the text must not advance from 00:00:02.
        view.pauseTimer();
        Thread.sleep(1500);
        assertEquals("00:00:02", drawn(view));
        // Half a second after the restart it still shows 00:00:02, so the restart continues the
        // kept count, and only later reaches 00:00:03.
        view.reStartTimer();
        Thread.sleep(500);
        assertEquals("00:00:02", drawn(view));
        waitFor(() -> drawn(view).equals("00:00:03"));
        view.pauseTimer();
    }

    @Test
    public void audioMusicViewShowsItsGifAndHidesWithItsButton() throws Exception {
        Activity activity = newActivity();
        AudioMusicView view = new AudioMusicView(activity);
        // it sets RelativeLayout params on itself, as the player's RelativeLayout holds it
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(view);
        activity.setContentView(parent);
        // The view starts hidden; setMusicVisibility shows it, the GIF arrives later from an
        // asynchronous load, and the button hides the whole view again.
        assertEquals(View.GONE, view.getVisibility());
        view.setMusicVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, view.getVisibility());
        ImageView music = view.findViewById(R.id.img_music);
        waitFor(() -> music.getDrawable() instanceof GifDrawable);
        view.findViewById(R.id.btn_music).performClick();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void keybordInputViewShowsWithKeyboardAndHidesOnTapOutsideField() {
        Activity activity = newActivity();
        KeybordInputView view = new KeybordInputView(activity);
        activity.setContentView(view);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertEquals(View.GONE, view.getVisibility());
        // show must make the view visible, focus the input field and raise the soft keyboard, as
        // the shadow input manager reports.
        view.show();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.findViewById(R.id.alivc_input_edittext).hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // a tap below the input bar, outside the field
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets layout run so getHeight is real; the bottom pixel row is asserted to
        // lie below the input bar.
        float y = view.getHeight() - 1;
        assertTrue(y > view.findViewById(R.id.alivc_input_bar).getBottom());
        long now = SystemClock.uptimeMillis();
        // A down and up pair at that point must hide both the view and the keyboard once queued
        // work has run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void fileUrisAndStorageFilesAreUnderTheAppCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots statically: those of an earlier test's temp folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The map is private, so reflection opens it; clearing it makes the provider rebuild its
        // roots from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A file in the internal cache maps under the cache root, and a null file gives null.
        Uri uri = WBFileUtils.getUriForFile(app, new File(app.getCacheDir(), "note.txt"));
        assertEquals("content://com.calnovan.provider/cache/note.txt", uri.toString());
        assertNull(WBFileUtils.getUriForFile(app, null));

        // With write permission denied, individual files go straight into the internal cache and
        // downloads into its Downloads folder, which must exist after the call.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(new File(app.getCacheDir(), "a.jpg"), WBStorageUtils.getIndividualCacheFile(app, "a.jpg"));
        File download = WBStorageUtils.getDownloadsCacheFile(app, "b.apk");
        assertEquals(new File(app.getCacheDir(), "Downloads/b.apk"), download);
        assertTrue(download.getParentFile().isDirectory());

        // External storage mounted and writable: the external cache, which the provider also serves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download = WBStorageUtils.getDownloadsCacheFile(app, "c.apk");
        // Once storage is mounted and permission granted, downloads move to the external cache,
        // under the external_cache root of the URI.
        assertEquals(new File(app.getExternalCacheDir(), "Downloads/c.apk"), download);
        assertEquals("content://com.calnovan.provider/external_cache/Downloads/c.apk",
                WBFileUtils.getUriForFile(app, download).toString());

        // no folder can be made under a plain file: no file, not one in the working folder
        File plain = new File(app.getCacheDir(), "plain");
        assertTrue(plain.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(plain.toPath());
        assertNull(WBStorageUtils.getExternalCacheFile("d.jpg"));
    }
}
