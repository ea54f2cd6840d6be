/*
 * Hosts an AliPlayer that draws into a SurfaceView. Over it sit a danmaku layer, the control bar,
 * a quality list, an error tip and a buy panel, stacked in the order they are added, so each later
 * view covers the earlier ones. Control-bar callbacks drive private start, pause, seek,
 * screen-mode and quality methods. Player callbacks go to onPlayerPrepared, onPlayerCompletion and
 * onPlayerError, which update the bar and then call the screen's listeners. Every source passes
 * through prepareSource, while mResumePosition and mSwitchingQuality carry a pending seek and a
 * pending quality change over to the prepared or error callback. A main-looper runnable polls the
 * position while playing; onDestroy releases and nulls the player, so it has to be the last call.
 */
package com.calnovan.modules.aliyunplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.calnovan.R;
import com.calnovan.modules.aliyunplayer.activity.AlivcVideoInfo;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListBean;
import com.calnovan.modules.aliyunplayer.listener.OnChangeQualityListener;
import com.calnovan.modules.aliyunplayer.listener.OnStoppedListener;
import com.calnovan.modules.aliyunplayer.theme.ITheme;
import com.calnovan.modules.aliyunplayer.view.control.ControlView;
import com.calnovan.modules.aliyunplayer.view.input.InputDanmuDialog;
import com.calnovan.modules.aliyunplayer.view.interfaces.ViewAction;
import com.calnovan.modules.aliyunplayer.view.quality.QualityInfo;
import com.calnovan.modules.aliyunplayer.view.quality.QualityItem;
import com.calnovan.modules.aliyunplayer.view.tipsview.BuyView;
import com.calnovan.utils.SkinUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The video area of the player screen: the player's surface, the danmaku over it, the control bar,
 * the quality list and the tip views. It joins the control bar to the player and hands the
 * player's events on to the screen's listeners.
 */
public class AliyunVodPlayerView extends RelativeLayout implements ITheme {

    /**
     * Ms between two position updates while playing.
     */
    private static final int PROGRESS_INTERVAL = 500;
    /**
     * Ms a danmaku takes to cross the video.
     */
    private static final int DANMAKU_DURATION = 8000;
    /**
     * Danmaku take turns over this many lines from the top.
     */
    private static final int DANMAKU_LINES = 4;

    /**
     * Handed through setTheme to the control bar; Blue is its one value.
     */
    public enum Theme {
        Blue
    }

    public enum PlayViewType {
        /**
         * A tap on the video.
         */
        Video
    }

    private AliPlayer mAliPlayer;
    private ControlView mControlView;
    private FrameLayout mDanmakuView;
    private LinearLayout mQualityView;
    private TextView mErrorTipView;
    private BuyView mBuyView;
    private InputDanmuDialog mInputDanmuDialog;

    /**
     * The last source given to prepareSource, which reTry prepares again; it is null until a first
     * source is set.
     */
    private UrlSource mUrlSource;
    /**
     * One of IPlayer's states: idle while a source is preparing.
     */
    private int mPlayerState = IPlayer.idle;
    private boolean mAutoPlay = false;
    /**
     * Set when onStop paused playback, so onResume plays on.
     */
    private boolean mPausedByStop = false;
    /**
     * Where a new source goes on from once prepared; -1 plays it from the start.
     */
    private long mResumePosition = -1;
    /**
     * The quality being switched to, until its source is prepared or fails.
     */
    private String mSwitchingQuality;
    /**
     * Small or Full. It is flipped by the screen-mode button and by the back button or key, and
     * each change is reported to the orientation listener.
     */
    private AliyunScreenMode mScreenMode = AliyunScreenMode.Small;
    /**
     * Flipped by the lock button. While it is true, the back key in full screen keeps the view in
     * full screen.
     */
    private boolean mScreenLocked = false;
    /**
     * Mirrors the danmu switch. While it is false, addDanmaku drops both live text and stored
     * danmu.
     */
    private boolean mDanmuOpen = true;
    private int mScreenBrightness;
    /**
     * Scanned in full on every progress tick; null means there is nothing to show.
     */
    private List<AlivcCommentListBean> mOldDanmus;
    /**
     * Position of the last update; old danmu after it and up to the next one are shown.
     */
    private long mLastDanmuPosition = -1;
    /**
     * Grows with every danmaku added and is never reset; it is used only to pick the danmaku's
     * line.
     */
    private int mDanmakuCount = 0;

    /**
     * Bound to the main looper, so the runnable touches the views on the UI thread.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every PROGRESS_INTERVAL until it is removed. start removes it before posting,
     * so at most one chain runs at a time.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            long position = mAliPlayer.getCurrentPosition();
            mControlView.setVideoPosition((int) position);
            // Passes the window since the previous tick, so while playing forward each stored
            // danmu falls in exactly one window. With ticks at 1000 and 1500, a danmu at 1500
            // shows on the second tick and one at 1000 does not. The start value of -1 lets a
            // danmu at time 0 show on the first tick.
            showOldDanmus(mLastDanmuPosition, position);
            mLastDanmuPosition = position;
            mProgressHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * The screen's listeners. Each is called after this view has handled the same event, and a
     * null one is skipped.
     */
    private IPlayer.OnPreparedListener mOnPreparedListener;
    private IPlayer.OnCompletionListener mOnCompletionListener;
    private IPlayer.OnErrorListener mOnErrorListener;
    private OnChangeQualityListener mOnChangeQualityListener;
    private OnStoppedListener mOnStoppedListener;
    private OnPlayerViewClickListener mOnPlayerViewClickListener;
    private OnOrientationChangeListener mOnOrientationChangeListener;
    private OnPlayStateBtnClickListener mOnPlayStateBtnClickListener;
    private OnSeekStartListener mOnSeekStartListener;
    private InputDanmuDialog.OnTextSendListener mOnTextSendListener;
    /**
     * Kept for the screen; a URL source has no play credential to expire (an expired address
     * comes as a player error), there is no brightness gesture, and no network watch here, so
     * these three are not called from this view.
     */
    private OnTimeExpiredErrorListener mOnTimeExpiredErrorListener;
    private OnScreenBrightnessListener mOnScreenBrightnessListener;
    private NetConnectedListener mNetConnectedListener;

    /**
     * Used when the view is inflated from XML; init builds every child in code.
     */
    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        initAliPlayer();
        initSurfaceView();

        // Added after the surface and before the control bar, so danmaku draw over the video but
        // under the controls.
        mDanmakuView = new FrameLayout(getContext());
        mDanmakuView.setId(R.id.alivc_danmaku_view);
        addView(mDanmakuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mControlView = new ControlView(getContext());
        addView(mControlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initControlView();

        // A full-height column on the right, hidden until the quality button fills it.
        mQualityView = new LinearLayout(getContext());
        mQualityView.setId(R.id.alivc_quality_view);
        mQualityView.setOrientation(LinearLayout.VERTICAL);
        mQualityView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alivc_player_cover));
        mQualityView.setVisibility(GONE);
        LayoutParams qualityParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        qualityParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mQualityView, qualityParams);

        mErrorTipView = new TextView(getContext());
        mErrorTipView.setTextColor(Color.WHITE);
        mErrorTipView.setGravity(Gravity.CENTER);
        mErrorTipView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.alivc_player_cover));
        mErrorTipView.setVisibility(GONE);
        addView(mErrorTipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added last, so it covers everything. Its clickable root takes taps that would otherwise
        // reach the controls.
        mBuyView = new BuyView(getContext());
        mBuyView.setVisibility(GONE);
        addView(mBuyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A tap that no control takes shows or hides the control bar.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes by the bar's own visibility, so a bar hidden anywhere else shows again on
                // the next tap.
                if (mControlView.getVisibility() == VISIBLE) {
                    mControlView.hide(ViewAction.HideType.Normal);
                } else {
                    mControlView.show();
                }
                if (mOnPlayerViewClickListener != null) {
                    mOnPlayerViewClickListener.onClick(mScreenMode, PlayViewType.Video);
                }
            }
        });
    }

    private void initAliPlayer() {
        mAliPlayer = AliPlayerFactory.createAliPlayer(getContext().getApplicationContext());
        // These three player events go to private handlers here. Other player listeners are set
        // straight on the player by the setters further down.
        mAliPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                onPlayerPrepared();
            }
        });
        mAliPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                onPlayerCompletion();
            }
        });
        mAliPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                onPlayerError(errorInfo);
            }
        });
    }

    private void initSurfaceView() {
        SurfaceView surfaceView = new SurfaceView(getContext());
        // The player gets the surface when it is created and drops it when it is destroyed, so a
        // source can be prepared before any surface exists. The null checks cover callbacks that
        // arrive after onDestroy.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mAliPlayer != null) {
                    mAliPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mAliPlayer != null) {
                    mAliPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void initControlView() {
        mControlView.setOnPlayStateClickListener(new ControlView.OnPlayStateClickListener() {
            @Override
            public void onPlayStateClick() {
                switchPlayerState();
            }
        });
        mControlView.setOnSeekListener(new ControlView.OnSeekListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onSeekStart(int progress) {
            }

            // Only the end of a drag seeks; progress and start events do nothing here.
            @Override
            public void onSeekEnd(int progress) {
                seekTo(progress);
            }
        });
        mControlView.setOnScreenModeClickListener(new ControlView.OnScreenModeClickListener() {
            @Override
            public void onClick() {
                changeScreenMode(mScreenMode == AliyunScreenMode.Small ? AliyunScreenMode.Full : AliyunScreenMode.Small);
            }
        });
        mControlView.setOnScreenLockClickListener(new ControlView.OnScreenLockClickListener() {
            @Override
            public void onClick() {
                mScreenLocked = !mScreenLocked;
                mControlView.setScreenLockStatus(mScreenLocked);
            }
        });
        mControlView.setOnQualityBtnClickListener(new ControlView.OnQualityBtnClickListener() {
            @Override
            public void onQualityBtnClick(View anchorView, List<QualityInfo> qualityList, String curQuality) {
                showQualityView(qualityList, curQuality);
            }

            @Override
            public void onHideQualityView() {
                mQualityView.setVisibility(GONE);
            }
        });
        mControlView.setOnBackClickListener(new ControlView.OnBackClickListener() {
            @Override
            public void onClick() {
                // In full screen, back returns to the small screen. In the small screen it
                // finishes the host, but only when the context is an Activity.
                if (mScreenMode == AliyunScreenMode.Full) {
                    changeScreenMode(AliyunScreenMode.Small);
                } else if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        mControlView.setOnDanmuSwtichClickListener(new ControlView.OnDanmuSwtichClickListener() {
            @Override
            public void onClick(boolean isDanmuOpen) {
                mDanmuOpen = isDanmuOpen;
                // Hides the whole layer, so danmaku already crossing are hidden rather than
                // removed, and their animations still run.
                mDanmakuView.setVisibility(isDanmuOpen ? VISIBLE : GONE);
            }
        });
        mControlView.setOnDanmuInputClickListener(new ControlView.OnDanmuInputClickListener() {
            @Override
            public void onClick() {
                // The dialog is made once and reused. The send listener is set on every open, so a
                // listener given after the first open still takes effect.
                if (mInputDanmuDialog == null) {
                    mInputDanmuDialog = new InputDanmuDialog(getContext());
                }
                mInputDanmuDialog.setOnTextSendListener(mOnTextSendListener);
                mInputDanmuDialog.showDialog();
            }
        });
    }

    /**
     * Pauses while playing, plays when prepared, paused or at the end, and after a stop or an
     * error prepares the source again.
     */
    private void switchPlayerState() {
        // The state is read once, before acting, so the listener gets the state the click found.
        // While idle (preparing), the click changes nothing but is still reported.
        int playerState = mPlayerState;
        if (playerState == IPlayer.started) {
            pause();
        } else if (playerState == IPlayer.prepared || playerState == IPlayer.paused || playerState == IPlayer.completion) {
            start();
        } else if (playerState == IPlayer.stopped || playerState == IPlayer.error) {
            reTry();
        }
        if (mOnPlayStateBtnClickListener != null) {
            mOnPlayStateBtnClickListener.onPlayBtnClick(playerState);
        }
    }

    private void start() {
        mAliPlayer.start();
        mPlayerState = IPlayer.started;
        // Clearing this stops a later onResume from starting playback after an explicit start or
        // pause.
        mPausedByStop = false;
        mControlView.setPlayState(ControlView.PlayState.Playing);
        // Removing before posting keeps a single progress chain even if start runs twice in a row.
        mProgressHandler.removeCallbacks(mProgressRunnable);
        mProgressHandler.post(mProgressRunnable);
    }

    private void pause() {
        mAliPlayer.pause();
        mPlayerState = IPlayer.paused;
        mControlView.setPlayState(ControlView.PlayState.NotPlaying);
        mProgressHandler.removeCallbacks(mProgressRunnable);
    }

    /**
     * Used by the error tip and the buy panel. The stopped state lets the play button prepare the
     * source again through reTry.
     */
    private void stopPlayer() {
        mAliPlayer.stop();
        mPlayerState = IPlayer.stopped;
        mControlView.setPlayState(ControlView.PlayState.NotPlaying);
        mProgressHandler.removeCallbacks(mProgressRunnable);
        if (mOnStoppedListener != null) {
            mOnStoppedListener.onStop();
        }
    }

    private void seekTo(int position) {
        // Seeks only once a source is prepared; a seek made while idle, stopped or after an error
        // is dropped.
        if (mPlayerState == IPlayer.idle || mPlayerState == IPlayer.stopped || mPlayerState == IPlayer.error) {
            return;
        }
        mAliPlayer.seekTo(position);
        // Moving the danmu window to the target skips the danmu in between. After a jump from
        // 10000 to 60000, the next tick scans only from 60000 on.
        mLastDanmuPosition = position;
        mControlView.setVideoPosition(position);
        if (mOnSeekStartListener != null) {
            mOnSeekStartListener.onSeekStart(position);
        }
    }

    private void changeScreenMode(AliyunScreenMode mode) {
        // The old mode is kept so the listener learns whether the change left the small screen.
        AliyunScreenMode fromMode = mScreenMode;
        mScreenMode = mode;
        mControlView.setScreenModeStatus(mode);
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(mode == AliyunScreenMode.Full
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (mOnOrientationChangeListener != null) {
            mOnOrientationChangeListener.orientationChange(fromMode == AliyunScreenMode.Small, mode);
        }
    }

    /**
     * One line a quality, named as the quality button names it; the current one in the theme
     * colour.
     */
    private void showQualityView(List<QualityInfo> qualityList, String curQuality) {
        // Rebuilt on each open, so the highlight follows the quality that is current at that
        // moment.
        mQualityView.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final QualityInfo qualityInfo : qualityList) {
            TextView item = new TextView(getContext());
            // Named through QualityItem with isMts false; a definition outside FD, LD, SD, HD and
            // OD shows as given.
            item.setText(QualityItem.getItem(getContext(), qualityInfo.getDefinition(), false).getName());
            item.setTextColor(TextUtils.equals(curQuality, qualityInfo.getDefinition())
                    ? Color.parseColor(SkinUtil.getThemeColorString(getContext())) : Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding * 2, padding, padding * 2, padding);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQualityView.setVisibility(GONE);
                    changeQuality(qualityInfo);
                }
            });
            mQualityView.addView(item);
        }
        mQualityView.setVisibility(VISIBLE);
    }

    private void changeQuality(QualityInfo qualityInfo) {
        // Choosing the quality already current does nothing, and no listener is told.
        if (TextUtils.equals(qualityInfo.getDefinition(), getCurrentQuality())) {
            return;
        }
        Timber.i("changeQuality >>> quality = %s", qualityInfo.getDefinition());
        // The bar shows the new quality before its source is ready. getCurrentQuality reads it
        // back from the bar, so onPlayerPrepared hands this quality to setMediaInfo.
        mControlView.setCurrentQuality(qualityInfo.getDefinition());
        mSwitchingQuality = qualityInfo.getDefinition();
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(qualityInfo.getUrl());
        // Resumes from the position the bar shows, which can trail the player by up to one tick,
        // that is 500 ms.
        mResumePosition = mControlView.getVideoPosition();
        prepareSource(urlSource);
    }

    /**
     * Every source goes through here. It stops the progress chain, hides the error tip and sets
     * the state to idle, so play clicks and seeks are ignored until the prepared or error
     * callback.
     */
    private void prepareSource(UrlSource urlSource) {
        Timber.i("prepareSource >>> url = %s", urlSource.getUri());
        mUrlSource = urlSource;
        mProgressHandler.removeCallbacks(mProgressRunnable);
        mErrorTipView.setVisibility(GONE);
        mPlayerState = IPlayer.idle;
        mControlView.setPlayState(ControlView.PlayState.NotPlaying);
        mAliPlayer.setDataSource(urlSource);
        mAliPlayer.prepare();
    }

    private void onPlayerPrepared() {
        mPlayerState = IPlayer.prepared;
        mControlView.setMediaInfo(mAliPlayer.getMediaInfo(), getCurrentQuality());
        // The seek comes before start, so auto-play begins at the resume point; a value of 0 or -1
        // seeks nowhere.
        if (mResumePosition > 0) {
            mAliPlayer.seekTo(mResumePosition);
            mLastDanmuPosition = mResumePosition;
        }
        // Reset on every prepare, so a later reTry or a new source does not reuse an old position.
        mResumePosition = -1;
        if (mAutoPlay) {
            start();
        }
        if (mSwitchingQuality != null) {
            // The field is cleared before the listener runs, so a quality change that the listener
            // itself starts keeps its own pending value.
            String quality = mSwitchingQuality;
            mSwitchingQuality = null;
            if (mOnChangeQualityListener != null) {
                mOnChangeQualityListener.onChangeQualitySuccess(quality);
            }
        }
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    private void onPlayerCompletion() {
        mPlayerState = IPlayer.completion;
        mProgressHandler.removeCallbacks(mProgressRunnable);
        // Moves the bar to the full duration, since the last tick may have stopped short of it.
        // The completion state then lets the play button start again.
        mControlView.setVideoPosition((int) mAliPlayer.getDuration());
        mControlView.setPlayState(ControlView.PlayState.NotPlaying);
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion();
        }
    }

    private void onPlayerError(ErrorInfo errorInfo) {
        Timber.i("onPlayerError >>> code = %s, msg = %s", errorInfo.getCode(), errorInfo.getMsg());
        mPlayerState = IPlayer.error;
        mProgressHandler.removeCallbacks(mProgressRunnable);
        mControlView.setPlayState(ControlView.PlayState.NotPlaying);
        mErrorTipView.setText(R.string.alivc_play_error);
        mErrorTipView.setVisibility(VISIBLE);
        // Any player error ends a pending quality switch, which is reported as failed with the
        // player's code and message.
        if (mSwitchingQuality != null) {
            mSwitchingQuality = null;
            if (mOnChangeQualityListener != null) {
                mOnChangeQualityListener.onChangeQualityFail(errorInfo.getCode(), errorInfo.getMsg());
            }
        }
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(errorInfo);
        }
    }

    /**
     * Shows the old danmu whose video time lies after from and up to to.
     */
    private void showOldDanmus(long from, long to) {
        // With no stored list, nothing shows.
        if (mOldDanmus == null) {
            return;
        }
        for (AlivcCommentListBean bean : mOldDanmus) {
            if (bean.getVideoTime() > from && bean.getVideoTime() <= to) {
                addDanmaku(bean.getText());
            }
        }
    }

    /**
     * The text crosses the video from right to left on one of the top lines, unless the danmu
     * switch is off.
     */
    public void addDanmaku(String text) {
        if (!mDanmuOpen || TextUtils.isEmpty(text)) {
            return;
        }
        final TextView danmaku = new TextView(getContext());
        danmaku.setText(text);
        danmaku.setTextColor(Color.WHITE);
        danmaku.setShadowLayer(2, 1, 1, Color.BLACK);
        danmaku.setSingleLine(true);
        // Measuring with UNSPECIFIED gives the text's natural size before layout; both the line
        // offset and the end point of the slide need it.
        danmaku.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Lines cycle through one to four text heights from the top, and the band above the first
        // line stays empty. With a height of 40 px, successive danmaku sit at 40, 80, 120, 160 and
        // then 40 again.
        params.topMargin = danmaku.getMeasuredHeight() * (1 + mDanmakuCount++ % DANMAKU_LINES);
        // Starts just beyond the right edge and ends once fully past the left. A layer that has
        // not been laid out yet has width 0, so the danmaku then starts at the left edge.
        danmaku.setTranslationX(mDanmakuView.getWidth());
        mDanmakuView.addView(danmaku, params);
        danmaku.animate()
                .translationX(-danmaku.getMeasuredWidth())
                .setDuration(DANMAKU_DURATION)
                .setInterpolator(new LinearInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Each danmaku removes itself when its slide ends, so the layer does not
                        // keep old views.
                        mDanmakuView.removeView(danmaku);
                    }
                });
    }

    /**
     * Keeps the channel's old danmu; each shows when playback passes its video time.
     */
    public void setAllOldDanmus(List<AlivcCommentListBean> danmus) {
        // Replaces the list; showOldDanmus reads whatever list is set on each tick.
        mOldDanmus = danmus;
    }

    public void setAlivcVideoInfo(AlivcVideoInfo alivcVideoInfo) {
        mControlView.setAlivcVideoInfo(alivcVideoInfo);
    }

    public String getCurrentQuality() {
        return mControlView.getCurrentQuality();
    }

    /**
     * Plays a source from the start.
     */
    public void setLocalSource(UrlSource urlSource) {
        // Clears the resume point, the pending quality and the danmu window, so nothing carries
        // over from the previous source. With a window start of -1, danmu at time 0 show on the
        // first tick.
        mResumePosition = -1;
        mSwitchingQuality = null;
        mLastDanmuPosition = -1;
        mControlView.reset();
        prepareSource(urlSource);
    }

    /**
     * A new address of the current quality: plays on from where the old one was.
     */
    public void setQualityUrlSource(UrlSource urlSource) {
        // Uses the bar position as changeQuality does, but no quality change is reported.
        mResumePosition = mControlView.getVideoPosition();
        prepareSource(urlSource);
    }

    /**
     * Prepares the current source again, from the start.
     */
    public void reTry() {
        // Does nothing before a first source has been set.
        if (mUrlSource != null) {
            mResumePosition = -1;
            prepareSource(mUrlSource);
        }
    }

    /**
     * Stops playback and shows the message over the video until a source is set or tried again.
     */
    public void showErrorTipView(int errorCode, String errorEvent, String errorMsg) {
        Timber.i("showErrorTipView >>> code = %s, event = %s, msg = %s", errorCode, errorEvent, errorMsg);
        // Stopping first also ends the progress chain and tells the stopped listener, before the
        // text is shown.
        stopPlayer();
        mErrorTipView.setText(errorMsg);
        mErrorTipView.setVisibility(VISIBLE);
    }

    /**
     * Stops playback and covers the video with the tip and a buy button.
     */
    public void showBuyView(String tip) {
        stopPlayer();
        mBuyView.setTipText(tip);
        mBuyView.setVisibility(VISIBLE);
    }

    public void setViewNums(boolean isShow, int personNum) {
        mControlView.setViewNums(isShow, personNum);
    }

    public PlayerConfig getPlayerConfig() {
        return mAliPlayer.getConfig();
    }

    public void setPlayerConfig(PlayerConfig config) {
        mAliPlayer.setConfig(config);
    }

    /**
     * In ms.
     */
    public long getCurrentPosition() {
        return mAliPlayer.getCurrentPosition();
    }

    /**
     * The player here keeps no cache, so this only logs the wish.
     */
    public void setPlayingCache(boolean enable, String saveDir, int maxDuration, long maxSize) {
        Timber.i("setPlayingCache >>> enable = %s, saveDir = %s", enable, saveDir);
    }

    @Override
    public void setTheme(Theme theme) {
        mControlView.setTheme(theme);
    }

    /**
     * Whether a prepared source starts by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setScreenBrightness(int screenBrightness) {
        mScreenBrightness = screenBrightness;
    }

    /**
     * The player here writes no native log.
     */
    public void disableNativeLog() {
    }

    /**
     * The player here measures no start-up timings, so the map is empty.
     */
    public Map<String, String> getAllDebugInfo() {
        return new HashMap<>();
    }

    /**
     * Plays on what onStop paused, or a source prepared while auto-play was off.
     */
    public void onResume() {
        // Also starts a source that was prepared while auto-play was off.
        if (mPausedByStop || mPlayerState == IPlayer.prepared) {
            start();
        }
    }

    public void onStop() {
        // Only a playing source is paused and flagged, so a pause the user made is not undone by
        // onResume.
        if (mPlayerState == IPlayer.started) {
            pause();
            mPausedByStop = true;
        }
    }

    public void onDestroy() {
        // The progress chain is removed first, because its runnable reads the player that is
        // released next.
        mProgressHandler.removeCallbacks(mProgressRunnable);
        if (mInputDanmuDialog != null && mInputDanmuDialog.isShowing()) {
            mInputDanmuDialog.dismiss();
        }
        mAliPlayer.release();
        // Any call after this that uses the player reaches null.
        mAliPlayer = null;
    }

    /**
     * Back in full screen returns to the small screen, or does nothing while the screen is locked;
     * false then tells the screen the key is used up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mScreenMode == AliyunScreenMode.Full) {
            if (!mScreenLocked) {
                changeScreenMode(AliyunScreenMode.Small);
            }
            return false;
        }
        return true;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnFirstFrameStartListener(IPlayer.OnRenderingStartListener l) {
        // These three go straight to the player, with no handling in this view.
        mAliPlayer.setOnRenderingStartListener(l);
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener l) {
        mAliPlayer.setOnSeekCompleteListener(l);
    }

    public void setSeiDataListener(IPlayer.OnSeiDataListener l) {
        mAliPlayer.setOnSeiDataListener(l);
    }

    public void setOnChangeQualityListener(OnChangeQualityListener l) {
        mOnChangeQualityListener = l;
    }

    public void setOnStoppedListener(OnStoppedListener l) {
        mOnStoppedListener = l;
    }

    public void setmOnPlayerViewClickListener(OnPlayerViewClickListener l) {
        mOnPlayerViewClickListener = l;
    }

    public void setOrientationChangeListener(OnOrientationChangeListener l) {
        mOnOrientationChangeListener = l;
    }

    public void setOnPlayStateBtnClickListener(OnPlayStateBtnClickListener l) {
        mOnPlayStateBtnClickListener = l;
    }

    public void setOnSeekStartListener(OnSeekStartListener l) {
        mOnSeekStartListener = l;
    }

    public void setOnTimeExpiredErrorListener(OnTimeExpiredErrorListener l) {
        mOnTimeExpiredErrorListener = l;
    }

    public void setOnScreenBrightness(OnScreenBrightnessListener l) {
        mOnScreenBrightnessListener = l;
    }

    public void setNetConnectedListener(NetConnectedListener l) {
        mNetConnectedListener = l;
    }

    public void setOnShareListener(ControlView.OnShareClickListener l) {
        // Share and danmu-manage taps are handled by the control bar, which calls these listeners
        // directly.
        mControlView.setOnShareClickListener(l);
    }

    public void setOnDanmuManageClickListener(ControlView.OnDanmuManageClickListener l) {
        mControlView.setOnDanmuManageClickListener(l);
    }

    /**
     * Gets the text of the danmu input.
     */
    public void setOnTextSendListener(InputDanmuDialog.OnTextSendListener l) {
        mOnTextSendListener = l;
    }

    public void setOnBuyClickListener(BuyView.OnBuyClickListener l) {
        // The buy panel calls this listener for both its button and its tip.
        mBuyView.setOnBuyClickListener(l);
    }

    public interface NetConnectedListener {
        void onReNetConnected(boolean isReconnect);

        void onNetUnConnected();
    }

    public interface OnPlayerViewClickListener {
        void onClick(AliyunScreenMode screenMode, PlayViewType viewType);
    }

    /**
     * Called after the mode field has changed, so currentMode is the new mode.
     */
    public interface OnOrientationChangeListener {
        /**
         * fromPort is true when the change leaves the small screen.
         */
        void orientationChange(boolean fromPort, AliyunScreenMode currentMode);
    }

    public interface OnTimeExpiredErrorListener {
        void onTimeExpiredError();
    }

    public interface OnPlayStateBtnClickListener {
        /**
         * playerState is the IPlayer state the click found.
         */
        void onPlayBtnClick(int playerState);
    }

    public interface OnSeekStartListener {
        void onSeekStart(int position);
    }

    public interface OnScreenBrightnessListener {
        void onScreenBrightness(int brightness);
    }
}
