/*
 * Hides or shows the soft keyboard through the input method service and logs each request; the
 * Activity overload finds a window token and defers to the Context overload, which skips the call
 * when the service or the token is null.
 */
package com.calnovan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import timber.log.Timber;

/**
 * 软键盘显示/隐藏
 */
public class KeyBoardUtil {

    public static void hideKeyBoard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            Timber.i("hideKeyBoard >>> ");
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyBoard(Activity activity) {
        // With no focused view the decor view still belongs to the activity's window, so its token
        // can still hide the keyboard.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyBoard(activity, view.getWindowToken());
    }

    public static void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            Timber.i("showSoftInput >>> ");
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
