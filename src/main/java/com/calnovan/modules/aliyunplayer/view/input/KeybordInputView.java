/*
 * Provides an input bar that inflates the same input layout into itself and starts hidden. show
 * makes the bar visible, focuses the text field and requests the soft keyboard. A tap on the bar
 * itself, outside child views that handle their own clicks, hides it and closes the keyboard using
 * the field's window token.
 */
package com.calnovan.modules.aliyunplayer.view.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovan.R;
import com.calnovan.utils.KeyBoardUtil;

import timber.log.Timber;

/**
 * 键盘输入控件
 */
public class KeybordInputView extends RelativeLayout {

    private EditText mInputET;
    private TextView mSendBtn;

    public KeybordInputView(Context context) {
        super(context);
        init(context);
    }

    public KeybordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeybordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing this with true adds the inflated layout as children of this view, so
        // findViewById on this view can then find the field and the button.
        LayoutInflater.from(context).inflate(R.layout.alivc_view_input, this, true);
        findAllView();
        setViewListener();

        hide();
    }

    /**
     * 查找所有View
     */
    private void findAllView() {
        mInputET = findViewById(R.id.alivc_input_edittext);
        mSendBtn = findViewById(R.id.alivc_input_send_btn);

    }

    /**
     * 设置View的监听
     */
    private void setViewListener() {
        mSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.i("onClick >>> 空白区域");
                hide();
                // The window token comes from the field, which stays attached while the bar is
                // GONE, so the keyboard can still be closed after hide.
                KeyBoardUtil.hideKeyBoard(getContext(), mInputET.getWindowToken());
            }
        });
    }


    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        // The field takes focus before the keyboard is requested, so the keyboard opens for that
        // field.
        mInputET.requestFocus();
        KeyBoardUtil.showSoftInput(mInputET);
    }
}
