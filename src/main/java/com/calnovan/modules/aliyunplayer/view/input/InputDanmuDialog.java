/*
 * Shows a full-width dialog pinned to the bottom of the screen for typing a short danmu message,
 * and passes the trimmed text to a registered OnTextSendListener. Text is sent either by the send
 * button or by the keyboard's done or enter action. Each path checks length and emptiness, clears
 * the field, hides the soft keyboard and dismisses. A layout listener on the input bar infers the
 * keyboard height from the visible window frame and dismisses once the keyboard closes. showDialog
 * sizes and places the window before showing it.
 */
package com.calnovan.modules.aliyunplayer.view.input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnovan.R;
import com.calnovan.utils.ScreenUtils;
import com.calnovan.utils.ToastUtils;

import timber.log.Timber;

public class InputDanmuDialog extends Dialog {

    private OnTextSendListener mOnTextSendListener;
    private Context mContext;
    private TextView mConfirmBtn;
    private EditText mMessageTextView;
    /**
     * Keyboard height measured in the previous layout pass. A drop from a positive value to zero
     * or less means the keyboard just closed.
     */
    private int mLastDiff = 0;
    private InputMethodManager imm;

    public InputDanmuDialog(Context context) {
        super(context);
        mContext = context;
        // The content view must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.alivc_view_input);
        mMessageTextView = findViewById(R.id.alivc_input_edittext);
        mMessageTextView.setInputType(InputType.TYPE_CLASS_TEXT);

        mConfirmBtn = findViewById(R.id.alivc_input_send_btn);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = mMessageTextView.getText().toString().trim();
                // The button path allows up to 30 trimmed characters. Longer text shows a toast
                // and keeps the field untouched so the user can edit it.
                if (msg.length() > 30) {
                    ToastUtils.show(getContext(), "弹幕字数最多30字");
                    return;
                }
                // Only non-empty text reaches the listener. Text that is only whitespace trims to
                // empty and gets the "empty input" toast instead.
                if (!TextUtils.isEmpty(msg)) {
                    if (mOnTextSendListener != null) {
                        mOnTextSendListener.onTextSend(msg);
                    }
                    //隐藏软键盘
                    imm.hideSoftInputFromWindow(mMessageTextView.getWindowToken(), 0);
                    mMessageTextView.setText("");
                    dismiss();
                } else {
                    ToastUtils.show(mContext, "输入不能为空！");
                }
                mMessageTextView.setText("");
            }
        });

        mMessageTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Timber.i("onEditorAction >>> keyCode = " + actionId);
                //TextView.OnEditorActionListener.actionId属性来区分按了什么按键。
                if (actionId == KeyEvent.KEYCODE_BACK
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == KeyEvent.KEYCODE_ENTER) {
                    String msg = mMessageTextView.getText().toString().trim();
                    // The keyboard-action path allows up to 20 trimmed characters. Returning true
                    // consumes the action, so the field is not cleared and the dialog stays open.
                    if (msg.length() > 20) {
                        ToastUtils.show(getContext(), "弹幕字数大于20");
                        return true;
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        if (mOnTextSendListener != null) {
                            mOnTextSendListener.onTextSend(msg);
                        }
                        // 隐藏软键盘
                        mMessageTextView.setText("");
                        imm.hideSoftInputFromWindow(mMessageTextView.getWindowToken(), 0);
                        dismiss();
                    } else {
                        ToastUtils.show(mContext, "输入不能为空！");
                    }
                    // Every matched action is consumed, even when the text is rejected as empty.
                    return true;
                }
                return false;
            }
        });
        mMessageTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event to the default handling of the EditText.
                return false;
            }
        });
        LinearLayout root = findViewById(R.id.alivc_input_bar);

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 可见区域不含软键盘，高度差即软键盘高度；软键盘收起时关闭对话框
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                Log.d("InputDanmuDialog", "screenHeight=" + screenHeight);
                // The root view height minus the bottom of the visible frame approximates the
                // keyboard height. For example, with a root of 1920 and r.bottom of 1200, the
                // difference is 720 while the keyboard is open, and 0 once r.bottom returns to
                // 1920.
                int heightDifference = screenHeight - r.bottom;
                Log.d("InputDanmuDialog", "r.bottom=" + r.bottom + "heightDifference=" + heightDifference);
                // This dismisses only on the transition from open to closed. A layout with no
                // keyboard and no earlier positive value does nothing, so the dialog is not closed
                // before the keyboard first appears.
                if (heightDifference <= 0 && mLastDiff > 0) {
                    dismiss();
                }
                mLastDiff = heightDifference;
            }
        });
        // Clicks on the bar that no child consumes close the keyboard and the dialog.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(mMessageTextView.getWindowToken(), 0);
                dismiss();
            }
        });
    }

    private void showSoft() {
        if (imm != null && mMessageTextView != null) {
            Timber.i("showSoft >>> ");
            imm.showSoftInput(mMessageTextView, 0);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resetting to 0 makes the next showing start fresh, so a later layout without the
        // keyboard cannot trigger a dismiss left over from the last session.
        mLastDiff = 0;
    }

    public void showDialog() {
        Window dialogWindow = this.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Widens the window to the screen width so the bar spans the whole bottom edge.
        lp.width = ScreenUtils.getScreenWidth(mContext);
        Timber.i("showDialog >>> lp.width = " + lp.width);
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);

        // Asks the system to show the soft keyboard when the window gets focus, which in turn
        // gives the layout listener a positive height to track.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        this.setCancelable(true);

        show();
    }


    /**
     * Set this before the user sends. While it is null, valid text is still cleared and the dialog
     * still dismisses, but the text is dropped.
     */
    public void setOnTextSendListener(OnTextSendListener onTextSendListener) {
        this.mOnTextSendListener = onTextSendListener;
    }

    public interface OnTextSendListener {
        void onTextSend(String msg);
    }
}
