/*
 * Builds in code a black panel that covers the video, with a centred white tip above a buy button
 * in the theme colour. Both the tip and the button pass their taps to one OnBuyClickListener. The
 * owner sets the text with setTipText and the listener with setOnBuyClickListener, in either order
 * and at any time. Each tap looks up the listener when it happens, and a tap is ignored while no
 * listener is set.
 */
package com.calnovan.modules.aliyunplayer.view.tipsview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnovan.R;
import com.calnovan.utils.SkinUtil;

/**
 * Covers the video when the viewer must buy: a tip and a buy button.
 */
public class BuyView extends LinearLayout {

    private TextView mTipText;
    private OnBuyClickListener mOnBuyClickListener;

    public BuyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        // Taps stop here instead of reaching the video below.
        setClickable(true);

        mTipText = new TextView(context);
        mTipText.setTextColor(Color.WHITE);
        mTipText.setGravity(Gravity.CENTER);
        // Tapping the tip itself is reported separately from the button, through onTipClick.
        mTipText.setOnClickListener(v -> {
            if (mOnBuyClickListener != null) {
                mOnBuyClickListener.onTipClick();
            }
        });
        addView(mTipText);

        TextView buyBtn = new TextView(context);
        // Converts 8 dp to pixels. The button gets twice that sideways and once that vertically,
        // and sits twice that below the tip. At density 2.0, padding is 16 px, so the button is
        // padded 32 by 16 and its top margin is 32.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        buyBtn.setPadding(padding * 2, padding, padding * 2, padding);
        buyBtn.setText(R.string.alivc_buy);
        buyBtn.setTextColor(Color.WHITE);
        // The colour string is parsed on every construction; Color.parseColor throws
        // IllegalArgumentException for a string it cannot read as a colour.
        buyBtn.setBackgroundColor(Color.parseColor(SkinUtil.getThemeColorString(context)));
        buyBtn.setOnClickListener(v -> {
            if (mOnBuyClickListener != null) {
                mOnBuyClickListener.onBuy();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding * 2;
        addView(buyBtn, params);
    }

    public void setTipText(String tip) {
        mTipText.setText(tip);
    }

    public void setOnBuyClickListener(OnBuyClickListener l) {
        mOnBuyClickListener = l;
    }

    public interface OnBuyClickListener {
        void onBuy();

        void onTipClick();
    }
}
