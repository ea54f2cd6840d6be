/*
 * A view that draws an elapsed-time readout: a dot that blinks red on alternate seconds, followed
 * by the time as HH:MM:SS. A java.util.Timer ticks once per second on a background thread,
 * increments the shared counter and posts invalidate to the UI thread, where onDraw renders the
 * current count. startTimer begins from zero, pauseTimer stops ticking, and reStartTimer resumes
 * from the kept count with a new timer.
 */
package com.calnovan.modules.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;
import com.calnovan.utils.PixelUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LiveTimeView extends View {
    private Timer timer;
    /**
     * Elapsed seconds, written by the timer thread and read in onDraw.
     */
    private int time = 0;
    private Paint mPaint = null;
    private int radius = 0;
    /**
     * Padding and textSize are raw pixels; only radius is converted from dp.
     */
    private int padding = 10;
    private Context mContext;
    private boolean isPause = false;
    private int textSize = 40;
    // 参数初始化
    public LiveTimeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LiveTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The flag is set first, so a tick that has not yet checked it skips its increment; then the
     * timer is cancelled, and the count is kept for reStartTimer.
     */
    public void pauseTimer() {
        isPause = true;
        if (null != timer) {
            timer.cancel();
            timer.purge();
        }
    }
    private void init() {
        mPaint = new Paint();
        radius = PixelUtil.dp2px(4.0f, mContext);
    }

    public LiveTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public void initTimer() {

    }

    public void startTimer() {
        time = 0;
        isPause = false;
        // The first tick runs with delay 0, so the display shows 1 almost at once after starting.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (!isPause) {
                    time = time + 1;
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    public void reStartTimer() {
        isPause = false;
        // Unlike startTimer, the count is not reset and the first tick waits a full second, so
        // resuming at 65 shows 66 one second later.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (!isPause) {
                    time = time + 1;
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-content sides fall back to 200 pixels; when neither side is AT_MOST, the size set
        // by super.onMeasure stands.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(200, 200);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(200, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, 200);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Even seconds draw a fully transparent circle and odd seconds a red one, which gives a
        // one-second blink.
        if (time % 2 == 0) {
            mPaint.setColor(Color.parseColor("#00000000"));
        } else {
            mPaint.setColor(Color.parseColor("#FF0000"));
        }
        // The circle's left edge sits at padding, and its centre is half a radius below the
        // vertical middle.
        canvas.drawCircle(radius + padding, this.getHeight() / 2 + radius / 2, radius, mPaint);

        mPaint.setColor(Color.parseColor("#FFFFFF"));
        mPaint.setTextSize(textSize);
        String tempStr;
        // For time 3725: hours 1, minutes 125/60 = 2, seconds 125%60 = 5, drawn as 01:02:05; hours
        // above 99 show three digits.
        int hHour = time / 3600;
        tempStr = String.valueOf(hHour);
        if (hHour < 10) {
            tempStr = "0" + tempStr;
        }
        String hour = tempStr;

        int hMinute = (time % 3600) / 60;
        tempStr = String.valueOf(hMinute);
        if (hMinute < 10) {
            tempStr = "0" + tempStr;
        }
        String minute = tempStr;

        int hs = ((time % 3600) % 60);
        tempStr = String.valueOf(hs);
        if (hs < 10) {
            tempStr = "0" + tempStr;
        }
        String second = tempStr;

        // The text starts one padding to the right of the circle, with its baseline half the text
        // size below the middle.
        canvas.drawText(hour + ":" + minute + ":" + second, radius * 2 + padding * 2, this.getHeight() / 2 + textSize / 2, mPaint);
    }

}
