/*
 * Draws the player's overlay controls: a title bar and a control bar. The control bar holds a
 * compact seek row for the Small screen mode and a wider row with quality and danmu controls for
 * Full mode. Setters such as setScreenModeStatus, setAlivcVideoInfo, setVideoPosition and
 * setPlayState store a value and then call private update methods that recompute visibility,
 * icons, labels and seek ranges from the stored fields. Taps and drags are mostly handed to
 * listeners registered through the setOn methods, and a tap whose listener is null changes at most
 * local display state. Whenever the view becomes visible, a HideHandler message hides it again
 * after five seconds unless a seek drag is in progress. The status string in the video info passed
 * to setAlivcVideoInfo, "replay" or "livestart", decides whether the seek rows appear and how the
 * quality list is built.
 */
package com.calnovan.modules.aliyunplayer.view.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.utils.VcPlayerLog;
import com.calnovan.R;
import com.calnovan.modules.aliyunplayer.activity.AlivcVideoInfo;
import com.calnovan.modules.aliyunplayer.theme.ITheme;
import com.calnovan.modules.aliyunplayer.utils.TimeFormater;
import com.calnovan.modules.aliyunplayer.view.interfaces.ViewAction;
import com.calnovan.modules.aliyunplayer.view.quality.QualityInfo;
import com.calnovan.modules.aliyunplayer.view.quality.QualityItem;
import com.calnovan.modules.aliyunplayer.widget.AliyunScreenMode;
import com.calnovan.modules.aliyunplayer.widget.AliyunVodPlayerView;
import com.calnovan.utils.SkinUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import sharelibsrc.print.PrintButton;
import sharelibsrc.print.PrintView;

import timber.log.Timber;

/**
 * 控制栏
 */

public class ControlView extends RelativeLayout implements ViewAction, ITheme {

    /**
     * Milliseconds the overlay stays up before HideHandler hides it; the countdown starts when the
     * view becomes visible and again when a seek drag ends.
     */
    private static final int DELAY_TIME = 5000;
    /**
     * Only message code ever posted to mHideHandler; removeMessages with it cancels a pending
     * auto-hide.
     */
    private static final int WHAT_HIDE = 0;
    private static final String TAG = ControlView.class.getSimpleName();
    private View mTitleBar;
    private View mControlBar;

    private TextView mTitlebarText;
    private TextView mViewnumText;
    private ImageView mTitlebarBackBtn;
    private PrintButton mShareBtn;
    private PrintButton mScreenLockBtn;

    private View mLargeInfoBar;
    private TextView mLargePositionText;
    private TextView mLargeDurationText;
    private SeekBar mLargeSeekbar;
    private TextView mLargeChangeQualityBtn;
    private PrintView mLargeScreenModeBtn;

    private PrintView mSamllPlayerStateBtn;
    private TextView mSmallPositionText;
    private TextView mSmallDurationText;
    private SeekBar mSmallSeekbar;
    private PrintView mSmallScreenModeBtn;
    private PrintView mLargePlayerStateBtn;
    private PrintView mlargeDanmuSwitch;
    private TextView mlargeDanmuTextView;
    private View mDanmuManageBtn;

    /**
     * Combined with mScreenLocked in updateAllTitleBar and updateAllControlBar: a bar is shown
     * only when its flag is true and the screen is not locked.
     */
    private boolean mTitleBarCanShow = true;
    private boolean mControlBarCanShow = true;
    /**
     * Drives the play or pause icon on both seek rows; reset() puts it back to NotPlaying.
     */
    private PlayState mPlayState = PlayState.NotPlaying;
    private boolean mScreenLocked = false;

    private View mSmallInfoBar;
    private View mSmallDurationBar;
    private View mLargeDurationBar;
    private TextView mPlaybackText;

    /**
     * 竖屏全半屏
     */
    private AliyunScreenMode mAliyunScreenMode = AliyunScreenMode.Small;
    /**
     * Last playback position in milliseconds pushed through setVideoPosition; the update methods
     * copy it into the active seek bar and position text unless the user is dragging.
     */
    private int mVideoPosition = 0;
    private MediaInfo mAliyunMediaInfo;
    private boolean isMtsSource;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, the info bar
     * updates leave progress and position text alone so pushed positions do not fight the user's
     * thumb, and HideHandler skips hiding.
     */
    private boolean isSeekbarTouching = false;
    /**
     * Definition name such as "LD" or "HD". It starts empty so that initCurrentQuality picks a
     * default on the first setAlivcVideoInfo; reset() does not clear it.
     */
    private String mCurrentQuality = "";
    /**
     * Duration in milliseconds of the play info chosen by initCurrentQuality, taken from its
     * seconds string times 1000. It is the seek range instead of the media duration while
     * mIsNeedBuy is true.
     */
    private int mCurrentQualityDuration = 0;

    private boolean mForceQuality = false;
    /**
     * Why the view was last hidden; once it holds End, hide() keeps it until reset() or
     * setHideType changes it.
     */
    private HideType mHideType = null;
    /**
     * Danmu starts switched on and is toggled only by the full screen danmu switch.
     */
    private boolean mDanmuOpen = true;
    private AlivcVideoInfo mAlivcVideoInfo;
    /**
     * Status copied from the video info. "replay" turns on the seek rows, the playback hint and a
     * quality list built from play infos; "livestart" builds the quality list from live URLs
     * instead.
     */
    private String mPlayVideoStatus = "";
    /**
     * Buffered position drawn as the seek bars' secondary progress, skipped while the user drags.
     */
    private int mVideoBufferPosition;

    /**
     * 是不是需要购买
     */
    private boolean mIsNeedBuy = false;


    public enum PlayState {
        /**
         * 播放中
         */
        Playing,

        /**
         * 未播放、暂停
         */
        NotPlaying
    }

    /**
     * 屏幕锁定点击事件监听器
     */
    private OnScreenLockClickListener mOnScreenLockClickListener;

    /**
     * 分享按钮点击事件
     */
    private OnShareClickListener mOnShareClickListener;


    /**
     * 切换清晰度点击监听器
     */
    private OnQualityBtnClickListener mOnQualityBtnClickListener;

    /**
     * 播放/暂停点击监听器
     */
    private OnPlayStateClickListener mOnPlayStateClickListener;
    /**
     * 全屏按钮点击监听器
     */
    private OnScreenModeClickListener mOnScreenModeClickListener;

    /**
     * more点击监听器
     */
    private OnShowMoreClickListener mOnShowMoreClickListener;

    /**
     * 下载按钮点击监听器
     */
    private OnDownloadClickListener onDownloadClickListener;
    /**
     * 菜单按钮点击事件
     */
    private OnMenuClickListener mOnMenuClickListener;

    /**
     * 进度条拖拽监听
     */
    private OnSeekListener mOnSeekListener;

    /**
     * 返回键点击事件的监听器
     */
    private OnBackClickListener mOnBackClickListener;

    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * view.
     */
    private HideHandler mHideHandler = new HideHandler(this);
    private OnDanmuSwtichClickListener mOnDanmuSwtichClickListener;
    private OnDanmuInputClickListener mOnDanmuInputClickListener;
    private OnDanmuManageClickListener mOnDanmuManageClickListener;
    private OnScreenShotClickListener mOnScreenShotClickListener;
    private OnScreenRecoderClickListener mOnScreenRecoderClickListener;

    public ControlView(Context context) {
        super(context);
        init();
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 视图初始化
     */
    private void init() {
        // attachToRoot is true, so the layout's views become children of this RelativeLayout,
        // which the findViewById calls in findAllViews depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.alivc_view_control, this, true);
        // Views must be bound before listeners are attached and before updateAllViews draws the
        // default state: Small mode, not playing, unlocked.
        findAllViews();
        setViewListener();
        updateAllViews();
    }

    /**
     * 绑定视图
     */
    private void findAllViews() {
        mTitleBar = findViewById(R.id.titlebar);
        mControlBar = findViewById(R.id.controlbar);

        mTitlebarBackBtn = findViewById(R.id.alivc_title_back);
        mTitlebarText = findViewById(R.id.alivc_title_title);
        mPlaybackText = findViewById(R.id.alivc_title_playback);
        mViewnumText = findViewById(R.id.alivc_title_viewnum);
        mDanmuManageBtn = findViewById(R.id.alivc_title_danmu_manage);
        mShareBtn = findViewById(R.id.alivc_screen_share);
        mScreenLockBtn = findViewById(R.id.alivc_screen_lock);
        View alivcScreenShareBg = findViewById(R.id.alivc_screen_share_bg );
        alivcScreenShareBg.setBackgroundResource(R.drawable.circle_shape);

        View alivcScreenLockBg = findViewById(R.id.alivc_screen_lock_bg);
        alivcScreenLockBg.setBackgroundResource(R.drawable.circle_shape);

        mLargeInfoBar = findViewById(R.id.alivc_info_large_bar);
        mLargePositionText = findViewById(R.id.alivc_info_large_position);
        mLargeDurationText = findViewById(R.id.alivc_info_large_duration);
        mLargeSeekbar = findViewById(R.id.alivc_info_large_seekbar);
        mLargeChangeQualityBtn = findViewById(R.id.alivc_info_large_rate);
        mLargeScreenModeBtn = findViewById(R.id.alivc_info_large_screen_mode);
        mLargePlayerStateBtn = findViewById(R.id.alivc_player_large_state);
        mlargeDanmuSwitch = findViewById(R.id.alivc_info_large_danmu_switch);
        mlargeDanmuTextView = findViewById(R.id.alivc_info_large_danmu_text);

        mSmallInfoBar = findViewById(R.id.alivc_info_small_bar);
        mSmallPositionText = findViewById(R.id.alivc_info_small_position);
        mSmallDurationText = findViewById(R.id.alivc_info_small_duration);
        mSmallSeekbar = findViewById(R.id.alivc_info_small_seekbar);
        mSamllPlayerStateBtn = findViewById(R.id.alivc_player_small_state);
        mSmallScreenModeBtn = findViewById(R.id.alivc_info_small_screen_mode);
        mSmallDurationBar = findViewById(R.id.alivc_info_small_duration_bar);
        mLargeDurationBar = findViewById(R.id.alivc_player_large_duration_bar);
    }

    /**
     * 设置是否是MTS源
     *
     * @param isMtsSource
     */
    public void setIsMtsSource(boolean isMtsSource) {
        // Only stored; the quality label picks it up the next time updateChangeQualityBtn runs,
        // for example through setCurrentQuality or setScreenModeStatus.
        this.isMtsSource = isMtsSource;
    }

    /**
     * 设置按钮点击监听
     */
    private void setViewListener() {
        // The listener receives true when the tap happens while the overlay is in Full mode, false
        // otherwise.
        mDanmuManageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDanmuManageClickListener != null) {
                    mOnDanmuManageClickListener.onClick(AliyunScreenMode.Full == mAliyunScreenMode);
                }
            }
        });

        /**
         * 顶部返回按钮点击
         */
        mTitlebarBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBackClickListener != null) {
                    mOnBackClickListener.onClick();
                }
            }
        });

        /**
         * 大进度条播放状态点击
         */
        mLargePlayerStateBtn.setOnClickListener(new OnClickListener() {
            // Both seek rows share one play or pause callback. The icon does not change on the tap
            // itself, only when setPlayState is later called.
            @Override
            public void onClick(View v) {
                if (mOnPlayStateClickListener != null) {
                    mOnPlayStateClickListener.onPlayStateClick();
                }
            }
        });
        /**
         * 小进度条播放状态点击
         */
        mSamllPlayerStateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPlayStateClickListener != null) {
                    mOnPlayStateClickListener.onPlayStateClick();
                }
            }
        });

        /**
         * 锁屏点击
         */
        mScreenLockBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnScreenLockClickListener != null) {
                    mOnScreenLockClickListener.onClick();
                }
            }
        });

        /**
         * 分享按钮点击
         */
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnShareClickListener != null) {
                    mOnShareClickListener.onClick();
                }
            }
        });

        /**
         * 全屏按钮点击
         */
        mLargeScreenModeBtn.setOnClickListener(new OnClickListener() {
            // Both screen mode buttons report the same click with no target mode. The icons change
            // only once setScreenModeStatus is called.
            @Override
            public void onClick(View v) {
                if (mOnScreenModeClickListener != null) {
                    mOnScreenModeClickListener.onClick();
                }
            }
        });

        /**
         * 小屏全屏按钮点击
         */
        mSmallScreenModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnScreenModeClickListener != null) {
                    mOnScreenModeClickListener.onClick();
                }
            }
        });


        // One listener object serves both seek bars; the position label it writes is chosen by the
        // current screen mode, not by which bar fired.
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by the update methods arrives with fromUser false and is ignored,
                // so only drags reach this block. Dragging to 90000 writes formatMs(90000) into
                // the active row's position label and forwards 90000, but mVideoPosition stays
                // unchanged.
                if (fromUser) {
                    if (mAliyunScreenMode == AliyunScreenMode.Full) {
                        mLargePositionText.setText(TimeFormater.formatMs(progress));
                    } else if (mAliyunScreenMode == AliyunScreenMode.Small) {
                        mSmallPositionText.setText(TimeFormater.formatMs(progress));
                    }
                    if (mOnSeekListener != null) {
                        mOnSeekListener.onProgressChanged(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling the pending hide keeps the overlay up for the whole drag, and the
                // flag keeps pushed positions from moving the thumb.
                isSeekbarTouching = true;
                mHideHandler.removeMessages(WHAT_HIDE);
                if (mOnSeekListener != null) {
                    mOnSeekListener.onSeekStart(seekBar.getProgress());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The end position is reported before the flag clears, so a position the listener
                // pushes back synchronously does not overwrite the bar.
                if (mOnSeekListener != null) {
                    mOnSeekListener.onSeekEnd(seekBar.getProgress());
                }
                isSeekbarTouching = false;
                // Restarts the five second auto-hide countdown from the moment of release.
                mHideHandler.removeMessages(WHAT_HIDE);
                mHideHandler.sendEmptyMessageDelayed(WHAT_HIDE, DELAY_TIME);
            }
        };

        mLargeSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mSmallSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        /**
         * 切换清晰度按钮
         */
        mLargeChangeQualityBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens until both a listener and video info are present. A list that
                // ends up empty also suppresses the callback.
                if (mOnQualityBtnClickListener != null && mAlivcVideoInfo != null) {

                    List<QualityInfo> qualityList = new ArrayList<QualityInfo>();

                    // For "replay", one entry is added per play info in list order, carrying its
                    // index, definition and URL.
                    if (TextUtils.equals(mPlayVideoStatus, "replay")) {
                        List<AlivcVideoInfo.DataBean.PlayInfo> playInfos = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayInfos();
                        for (int i = 0; i < playInfos.size(); i++) {
                            QualityInfo info = QualityInfo.newQualityInfo(i, playInfos.get(i).getDefinition(), playInfos.get(i).getPlayURL());
                            qualityList.add(info);
                        }
                    } else if (TextUtils.equals(mPlayVideoStatus, "livestart")) {
                        // For "livestart", up to four entries are checked in the fixed order LC,
                        // BQ, GQ, CQ and labelled "FD", "LD", "SD", "HD". An empty URL drops its
                        // entry, and every entry gets index 0. Any other status leaves the list
                        // empty.
                        String livePlayLCUrl = mAlivcVideoInfo.getData().getVideoStatusInfo().getLivePlayLCUrl();
                        if (!TextUtils.isEmpty(livePlayLCUrl)) {
                            QualityInfo info = QualityInfo.newQualityInfo(0, "FD", livePlayLCUrl);
                            qualityList.add(info);
                        }
                        String livePlayBQUrl = mAlivcVideoInfo.getData().getVideoStatusInfo().getLivePlayBQUrl();
                        if (!TextUtils.isEmpty(livePlayBQUrl)) {
                            QualityInfo info = QualityInfo.newQualityInfo(0, "LD", livePlayBQUrl);
                            qualityList.add(info);
                        }
                        String livePlayGQUrl = mAlivcVideoInfo.getData().getVideoStatusInfo().getLivePlayGQUrl();
                        if (!TextUtils.isEmpty(livePlayGQUrl)) {
                            QualityInfo info = QualityInfo.newQualityInfo(0, "SD", livePlayGQUrl);
                            qualityList.add(info);
                        }
                        String livePlayCQUrl = mAlivcVideoInfo.getData().getVideoStatusInfo().getLivePlayCQUrl();
                        if (!TextUtils.isEmpty(livePlayCQUrl)) {
                            QualityInfo info = QualityInfo.newQualityInfo(0, "HD", livePlayCQUrl);
                            qualityList.add(info);
                        }
                    }

                    if (qualityList.size() > 0) {
                        mOnQualityBtnClickListener.onQualityBtnClick(v, qualityList, mCurrentQuality);
                    }
                }
            }
        });

        /**
         * 全屏弹幕开关
         */
        mlargeDanmuSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first so the icon, the input visibility and the value sent to the
                // listener all reflect the new state; the toggle happens even when no listener is
                // set.
                mDanmuOpen = !mDanmuOpen;
                updateDanmuBtn();
                if (mOnDanmuSwtichClickListener != null) {
                    mOnDanmuSwtichClickListener.onClick(mDanmuOpen);
                }
            }
        });

        /**
         * 全屏弹幕输入框点击
         */
        mlargeDanmuTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay hides itself only when a listener exists to handle the input, so a
                // tap with no listener leaves the controls as they are.
                if (mOnDanmuInputClickListener != null) {
                    setVisibility(GONE);
                    mOnDanmuInputClickListener.onClick();
                }
            }
        });
    }

    /**
     * 设置当前码率
     *
     * @param currentQuality
     */
    public void setCurrentQuality(String currentQuality) {
        // Refreshes the large row and the quality label. mCurrentQualityDuration is not recomputed
        // here, so a needs-buy seek range stays at the duration picked by initCurrentQuality.
        this.mCurrentQuality = currentQuality;
        updateLargeInfoBar();
        updateChangeQualityBtn();
    }

    public String getCurrentQuality() {
        return this.mCurrentQuality;
    }

    /**
     * 设置强制码率
     *
     * @param forceQuality
     */
    public void setForceQuality(boolean forceQuality) {
        this.mForceQuality = forceQuality;
        updateChangeQualityBtn();
    }

    /**
     * 设置标题栏可否显示
     *
     * @param titleBarCanShow
     */
    public void setTitleBarCanShow(boolean titleBarCanShow) {
        this.mTitleBarCanShow = titleBarCanShow;
        updateAllTitleBar();
    }

    /**
     * 设置控制栏可否显示
     *
     * @param controlBarCanShow
     */
    public void setControlBarCanShow(boolean controlBarCanShow) {
        this.mControlBarCanShow = controlBarCanShow;
        updateAllControlBar();
    }

    @Override
    public void setScreenModeStatus(AliyunScreenMode mode) {
        // Stores the mode and then recomputes each element that depends on it: both seek rows, the
        // lock, screen mode and quality buttons, the control bar and the danmu controls.
        this.mAliyunScreenMode = mode;
        updateLargeInfoBar();
        updateSmallInfoBar();
        updateScreenLockBtn();
        updateScreenModeBtn();
        updateShowMoreBtn();
        updateScreenShotBtn();
        updateScreenRecorderBtn();
        updateDownloadBtn();
        updateShowShareBtn();
        updateChangeQualityBtn();
        updateAllControlBar();
        updateDanmuBtn();
    }

    private void updateShowShareBtn() {
        // Every refresh path that reaches this keeps the share button GONE, whatever the mode or
        // lock state.
        mShareBtn.setVisibility(View.GONE);
    }

    public void updateDownloadBtn() {

    }

    /**
     * 更新弹幕按钮视图
     */
    private void updateDanmuBtn() {
        // mDanmuOpen sets both the switch icon and whether the full screen danmu text input is
        // shown; the input disappears while danmu is off.
        if (mDanmuOpen) {
            mlargeDanmuTextView.setVisibility(VISIBLE);
            mlargeDanmuSwitch.setIconText(R.string.wb_new_barrage_on);
        } else {
            mlargeDanmuTextView.setVisibility(GONE);
            mlargeDanmuSwitch.setIconText(R.string.wb_new_barrage_off);
        }
    }

    @Override
    public void setTheme(AliyunVodPlayerView.Theme theme) {
        // Only the seek bar drawables respond to a theme change.
        updateSeekBarTheme(theme);
    }

    /**
     * 设置播放状态
     *
     * @param playState
     */
    public void setPlayState(PlayState playState) {
        // Only the icons on both seek rows change; no visibility or seek state is touched.
        this.mPlayState = playState;
        updatePlayStateBtn();
    }

    /**
     * 设置视频信息，包含码率，以及视频长度等
     *
     * @param aliyunMediaInfo
     * @param currentQuality
     */
    public void setMediaInfo(MediaInfo aliyunMediaInfo, String currentQuality) {
        // Only the large row is refreshed here. The small row picks up the new duration at its
        // next refresh, such as the next setVideoPosition.
        this.mAliyunMediaInfo = aliyunMediaInfo;
        updateLargeInfoBar();
    }

    /**
     * 保存当前视频播放的信息
     *
     * @param alivcVideoInfo
     */
    public void setAlivcVideoInfo(AlivcVideoInfo alivcVideoInfo) {
        mAlivcVideoInfo = alivcVideoInfo;
        // The status is read first because initCurrentQuality, the small row and the playback hint
        // all depend on it. The info, its data and its status info are dereferenced directly, so
        // all must be non-null.
        mPlayVideoStatus = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayVideoStatus();
        // The quality is settled before updateChangeQualityBtn so the label shows the chosen
        // value.
        initCurrentQuality();
        updateTitleView();
        updateChangeQualityBtn();
        updateSmallInfoBar();
        updatePlaybackText();
        updateDanmuManageBtn();
    }


    /**
     * 设置是不是需要购买，根据信息判断
     *
     * @param isNeedBuy 是不是需要购买
     */
    public void setIsNeedBuy(boolean isNeedBuy) {
        // Only stored; the seek ranges switch between mCurrentQualityDuration and the media
        // duration at the next info bar refresh.
        Timber.i("setIsNeedBuy >>> needBuy = " + isNeedBuy);
        mIsNeedBuy = isNeedBuy;
    }

    public boolean getIsNeedBuy() {
        return mIsNeedBuy;
    }

    /**
     * 更新顶部在线人数
     */
    public void setViewNums(boolean isLike, int personNum) {
        // The count appears only when isLike is true and personNum is above 0. For example, (true,
        // 0) or (false, 120) clears and hides the text, and (true, 35) shows "35 人观看".
        if (mViewnumText != null) {
            if (isLike) {
                if(personNum > 0){
                    mViewnumText.setText(personNum + " 人观看");
                    mViewnumText.setVisibility(View.VISIBLE);
                } else {
                    mViewnumText.setText("");
                    mViewnumText.setVisibility(View.GONE);
                }
            } else {
                mViewnumText.setText("");
                mViewnumText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化码率清晰度
     */
    private void initCurrentQuality() {
        // Runs only while mCurrentQuality is empty, so a quality set through setCurrentQuality or
        // kept from an earlier video survives later calls.
        if (TextUtils.isEmpty(mCurrentQuality)) {
            // The "LD" fallback remains when there are no play infos; mCurrentQualityDuration is
            // then left as it was.
            mCurrentQuality = "LD";
            List<AlivcVideoInfo.DataBean.PlayInfo> playInfos = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayInfos();
            if (playInfos != null && playInfos.size() > 0) {
                // A single play info wins whatever its definition. Definition "HD" with duration
                // "125.6" gives quality "HD" and 125 * 1000 = 125000 ms.
                if (playInfos.size() == 1) {
                    mCurrentQuality = playInfos.get(0).getDefinition();
                    mCurrentQualityDuration = parseIntSafe(playInfos.get(0).getDuration()) * 1000;
                    return;
                }
                // With several entries the quality stays "LD", and only the duration comes from
                // the first entry labelled "LD". If none is labelled "LD", the duration is left
                // unchanged.
                for (AlivcVideoInfo.DataBean.PlayInfo playInfo : playInfos) {
                    if (TextUtils.equals("LD", playInfo.getDefinition())) {
                        mCurrentQualityDuration = parseIntSafe(playInfo.getDuration()) * 1000;
                        break;
                    }
                }
            }
        }
    }

    private int parseIntSafe(String duration) {
        Timber.i("parseIntSafe >>> value = " + duration);
        // Decimal text is parsed and truncated toward zero, so "59.9" gives 59. Null or empty text
        // gives 0. Text that Double.parseDouble rejects throws its NumberFormatException to the
        // caller.
        if (!TextUtils.isEmpty(duration)) {
            Double duationInDouble = Double.parseDouble(duration);
            return duationInDouble.intValue();
        }
        return 0;
    }

    public void showPlaybackText() {
        mPlaybackText.setVisibility(View.VISIBLE);
    }

    public void hidePlaybackText() {
        mPlaybackText.setVisibility(View.GONE);
    }

    /**
     * 更新清晰度按钮
     */
    private void updateChangeQualityBtn() {
        if (mLargeChangeQualityBtn != null) {
            VcPlayerLog.d(TAG, "mCurrentQuality = " + mCurrentQuality);
            // The label text comes from QualityItem for the current quality and the MTS flag. The
            // button is shown only in Full mode, whatever the quality.
            QualityItem item = QualityItem.getItem(getContext(), mCurrentQuality, isMtsSource);
            mLargeChangeQualityBtn.setText(item.getName());
            if (mAliyunScreenMode == AliyunScreenMode.Full) {
                mLargeChangeQualityBtn.setVisibility(VISIBLE);
            } else {
                mLargeChangeQualityBtn.setVisibility(GONE);
            }
        }
    }

    /**
     * 设置seek区域颜色
     *
     * @param theme
     */
    private void updateSeekBarTheme(AliyunVodPlayerView.Theme theme) {
        Drawable smallBgDrawable = null;
        Drawable smallThumbDrawable = null;
        Drawable lardBgDrawable = null;
        Drawable largeThumbDrawable = null;

        // Each seek bar gets its own drawable instances from separate getDrawable calls, because
        // bounds and state belong to a single Drawable instance and are set by the SeekBar that
        // holds it.
        smallBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.alivc_info_seekbar_bg_blue);
        smallThumbDrawable = ContextCompat.getDrawable(getContext(), R.drawable.alivc_info_seekbar_thumb_red);

        mSmallSeekbar.setProgressDrawable(smallBgDrawable);
        mSmallSeekbar.setThumb(smallThumbDrawable);

        lardBgDrawable = ContextCompat.getDrawable(getContext(), R.drawable.alivc_info_seekbar_bg_blue);
        largeThumbDrawable = ContextCompat.getDrawable(getContext(), R.drawable.alivc_info_seekbar_thumb_red);
        mLargeSeekbar.setProgressDrawable(lardBgDrawable);
        mLargeSeekbar.setThumb(largeThumbDrawable);
    }

    /**
     * 设置锁屏状态
     *
     * @param screenLocked
     */
    public void setScreenLockStatus(boolean screenLocked) {
        // Locking turns the title and control bars INVISIBLE and swaps the lock icon. The lock
        // button's own visibility still follows the screen mode only.
        this.mScreenLocked = screenLocked;
        updateScreenLockBtn();
        updateAllTitleBar();
        updateAllControlBar();
        updateShowMoreBtn();
        updateScreenShotBtn();
        updateScreenRecorderBtn();
        updateDownloadBtn();
        updateShowShareBtn();
    }

    /**
     * 设置当前播放位置
     *
     * @param position
     */
    public void setVideoPosition(int position) {
        // Both rows are asked to redraw. Each draws only when its mode is active and the status is
        // "replay", and progress is skipped during a drag.
        mVideoPosition = position;
        updateSmallInfoBar();
        updateLargeInfoBar();
    }

    private boolean isVideoPositionInMiddle(int position) {

        return false;
    }

    public int getVideoPosition() {
        return mVideoPosition;
    }

    /**
     * Redraws everything derived from stored state except the danmu, title, playback hint and
     * danmu manage views. Those follow setAlivcVideoInfo or the danmu switch instead.
     */
    private void updateAllViews() {
        updateScreenLockBtn();
        updatePlayStateBtn();
        updateLargeInfoBar();
        updateSmallInfoBar();
        updateChangeQualityBtn();
        updateScreenModeBtn();
        updateAllTitleBar();
        updateAllControlBar();

        updateShowMoreBtn();
        updateScreenShotBtn();
        updateScreenRecorderBtn();
        updateDownloadBtn();
        updateShowShareBtn();
    }

    /**
     * 显示或隐藏所有标题栏
     */
    private void updateAllTitleBar() {

        // INVISIBLE rather than GONE keeps the bar's layout space while it is hidden.
        boolean show = mTitleBarCanShow && !mScreenLocked;
        if (mTitleBar != null) {
            mTitleBar.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * 显示或隐藏所有控制栏
     */
    private void updateAllControlBar() {
        boolean show = mControlBarCanShow && !mScreenLocked;
        if (mControlBar != null) {
            mControlBar.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    private void updateTitleView() {
        // Shows an empty title when there is no video info or its title is empty.
        if (mAlivcVideoInfo != null &&
                !TextUtils.isEmpty(mAlivcVideoInfo.getData().getTitle())) {
            mTitlebarText.setText(mAlivcVideoInfo.getData().getTitle());
        } else {
            mTitlebarText.setText("");
        }
    }

    /**
     * 竖屏模式下进度条显示状态
     */
    private void updateSmallInfoBar() {
        // In Full mode the small row is INVISIBLE. In Small mode the row stays visible, but only
        // "replay" shows its play button, seek bar and duration. A mode that is neither leaves the
        // row untouched.
        if (mAliyunScreenMode == AliyunScreenMode.Full) {
            mSmallInfoBar.setVisibility(INVISIBLE);
        } else if (mAliyunScreenMode == AliyunScreenMode.Small) {
            if (TextUtils.equals(mPlayVideoStatus, "replay")) {
                if (mAliyunMediaInfo != null) {

                    // While purchase is needed, the range comes from mCurrentQualityDuration. A
                    // play info duration of "300" gives a max of 300000 and the label "/" plus
                    // formatMs(300000), even when the media itself is longer. Without media info
                    // both rows fall back to a range of 0.
                    if (mIsNeedBuy) {
                        mSmallDurationText.setText("/" + TimeFormater.formatMs(mCurrentQualityDuration));
                        mSmallSeekbar.setMax(mCurrentQualityDuration);
                    } else {
                        mSmallDurationText.setText("/" + TimeFormater.formatMs(mAliyunMediaInfo.getDuration()));
                        mSmallSeekbar.setMax(mAliyunMediaInfo.getDuration());
                    }

                } else {
                    mSmallDurationText.setText("/" + TimeFormater.formatMs(0));
                    mSmallSeekbar.setMax(0);
                }
                if (!isSeekbarTouching) {
                    mSmallSeekbar.setSecondaryProgress(mVideoBufferPosition);
                    mSmallSeekbar.setProgress(mVideoPosition);
                    mSmallPositionText.setText(TimeFormater.formatMs(mVideoPosition));
                }
                mSamllPlayerStateBtn.setVisibility(VISIBLE);
                mSmallSeekbar.setVisibility(VISIBLE);
                mSmallDurationBar.setVisibility(VISIBLE);
            } else {
                mSamllPlayerStateBtn.setVisibility(INVISIBLE);
                mSmallSeekbar.setVisibility(INVISIBLE);
                mSmallDurationBar.setVisibility(INVISIBLE);
            }
            mSmallInfoBar.setVisibility(VISIBLE);
        }
    }

    /**
     * 横屏模式下进度条显示状态
     */
    private void updateLargeInfoBar() {
        // Mirrors updateSmallInfoBar for Full mode, but hides pieces with GONE so they release
        // their space, and hides the whole row in Small mode.
        if (mAliyunScreenMode == AliyunScreenMode.Small) {
            mLargeInfoBar.setVisibility(GONE);
        } else if (mAliyunScreenMode == AliyunScreenMode.Full) {
            if (TextUtils.equals(mPlayVideoStatus, "replay")) {
                if (mAliyunMediaInfo != null) {
                    if (mIsNeedBuy) {
                        mLargeDurationText.setText("/" + TimeFormater.formatMs(mCurrentQualityDuration));
                        mLargeSeekbar.setMax(mCurrentQualityDuration);
                    } else {
                        mLargeDurationText.setText("/" + TimeFormater.formatMs(mAliyunMediaInfo.getDuration()));
                        mLargeSeekbar.setMax(mAliyunMediaInfo.getDuration());
                    }
                } else {
                    mLargeDurationText.setText("/" + TimeFormater.formatMs(0));
                    mLargeSeekbar.setMax(0);
                }
                if (!isSeekbarTouching) {
                    mLargeSeekbar.setSecondaryProgress(mVideoBufferPosition);
                    mLargeSeekbar.setProgress(mVideoPosition);
                    mLargePositionText.setText(TimeFormater.formatMs(mVideoPosition));
                }
                mLargePlayerStateBtn.setVisibility(VISIBLE);
                mLargeSeekbar.setVisibility(VISIBLE);
                mLargeDurationBar.setVisibility(VISIBLE);
            } else {
                mLargePlayerStateBtn.setVisibility(GONE);
                mLargeSeekbar.setVisibility(GONE);
                mLargeDurationBar.setVisibility(GONE);
            }
            mLargeInfoBar.setVisibility(VISIBLE);
        }
    }


    /**
     * 更新全屏切换按钮
     */
    private void updateScreenModeBtn() {
        // Both screen mode buttons always carry the same icon: narrow in Full mode, amplification
        // in every other mode.
        if (mAliyunScreenMode == AliyunScreenMode.Full) {
            mLargeScreenModeBtn.setIconText(R.string.wb_narrow);
            mSmallScreenModeBtn.setIconText(R.string.wb_narrow);
        } else {
            mLargeScreenModeBtn.setIconText(R.string.wb_amplification);
            mSmallScreenModeBtn.setIconText(R.string.wb_amplification);
        }
    }

    /**
     * 屏幕锁定按钮
     */
    private void updateScreenLockBtn() {
        // Locked shows the lock icon in the skin's theme color, unlocked shows the unlock icon in
        // white. The button is visible only in Full mode.
        if (mScreenLocked) {
            mScreenLockBtn.setIconText(R.string.wb_lock);
            mScreenLockBtn.setIconColor(SkinUtil.getThemeColorId(getContext()));
        } else {
            mScreenLockBtn.setIconText(R.string.wb_unlock);
            mScreenLockBtn.setIconColor(R.color.white);
        }
        if (mAliyunScreenMode == AliyunScreenMode.Full) {
            mScreenLockBtn.setVisibility(VISIBLE);
        } else {
            mScreenLockBtn.setVisibility(GONE);
        }
    }

    /**
     * 更新播放或暂停按钮
     */
    private void updatePlayStateBtn() {
        // NotPlaying shows the play icon and Playing shows the pause icon, on both rows at once.
        if (mPlayState == PlayState.NotPlaying) {
            mLargePlayerStateBtn.setIconText(R.string.wb_new_player_paly);
            mSamllPlayerStateBtn.setIconText(R.string.wb_new_player_paly);
        } else if (mPlayState == PlayState.Playing) {
            mLargePlayerStateBtn.setIconText(R.string.wb_new_player_pause);
            mSamllPlayerStateBtn.setIconText(R.string.wb_new_player_pause);
        }
    }

    /**
     * 更新回看提示文本视图
     */
    private void updatePlaybackText() {
        // The hint is shown only for "replay". showPlaybackText and hidePlaybackText can override
        // it until the next setAlivcVideoInfo.
        if (TextUtils.equals(mPlayVideoStatus, "replay")) {
            mPlaybackText.setVisibility(VISIBLE);
        } else {
            mPlaybackText.setVisibility(GONE);
        }
    }

    public void setDanmuText(String target) {

    }

    /**
     * 更新弹幕管理按钮
     */
    private void updateDanmuManageBtn() {
        Timber.i("updateDanmuManageBtn >>> isOrgNamager = " + mAlivcVideoInfo.getData().isOrgNamager());
        // The manage button is visible only when the data reports isOrgNamager as true.
        if (mAlivcVideoInfo != null && mAlivcVideoInfo.getData().isOrgNamager()) {
            mDanmuManageBtn.setVisibility(VISIBLE);
        } else {
            mDanmuManageBtn.setVisibility(GONE);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged fires for changes on this view and on its ancestors. Becoming
        // visible through either path restarts the five second countdown; turning invisible does
        // not cancel a pending message.
        if (visibility == VISIBLE) {
            hideDelayed();
        }
    }

    public void setHideType(HideType hideType) {
        this.mHideType = hideType;
    }

    private void hideDelayed() {
        // Removing first keeps at most one hide message pending, so each call restarts the full
        // delay.
        mHideHandler.removeMessages(WHAT_HIDE);
        mHideHandler.sendEmptyMessageDelayed(WHAT_HIDE, DELAY_TIME);
    }

    @Override
    public void reset() {
        // Clears per-playback state and redraws. The quality, video info, status, buffer position,
        // lock state and screen mode are kept.
        mHideType = null;
        mAliyunMediaInfo = null;
        mVideoPosition = 0;
        isSeekbarTouching = false;
        mPlayState = PlayState.NotPlaying;
        updateAllViews();
    }

    @Override
    public void show() {
        // Redraws before becoming visible; the visibility change then schedules the auto-hide
        // through onVisibilityChanged.
        updateAllViews();
        setVisibility(VISIBLE);
    }

    @Override
    public void hide(HideType hideType) {
        // End is sticky: later hides keep End until reset() or setHideType replaces it. Every hide
        // also asks the quality listener to close its view.
        if (mHideType != HideType.End) {
            mHideType = hideType;
        }
        setVisibility(GONE);
        hideQualityDialog();
    }

    private void hideQualityDialog() {
        if (mOnQualityBtnClickListener != null) {
            mOnQualityBtnClickListener.onHideQualityView();
        }
    }

    /**
     * 设置缓冲进度
     *
     * @param position
     */
    public void setVideoBufferPosition(int position) {
        this.mVideoBufferPosition = position;
        updateSmallInfoBar();
        updateLargeInfoBar();
    }

    /**
     * Static with a weak reference, so a delayed hide message queued on the looper does not keep
     * the view reachable on its own.
     */
    private static class HideHandler extends Handler {
        private WeakReference<ControlView> controlViewWeakReference;

        public HideHandler(ControlView controlView) {
            this.controlViewWeakReference = new WeakReference<ControlView>(controlView);
        }

        @Override
        public void handleMessage(Message msg) {
            ControlView controlView = controlViewWeakReference.get();
            // The message code is not checked. Each delivered message hides the view with Normal,
            // unless the view has been collected or a drag is in progress.
            if (controlView != null && !controlView.isSeekbarTouching) {
                controlView.hide(HideType.Normal);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 菜单按钮点击事件
     *
     * @param l
     */
    public void setOnMenuClickListener(OnMenuClickListener l) {
        this.mOnMenuClickListener = l;
    }

    /**
     * 下载按钮点击事件
     *
     * @param onDownloadClickListener
     */
    public void setOnDownloadClickListener(OnDownloadClickListener onDownloadClickListener) {
        this.onDownloadClickListener = onDownloadClickListener;
    }

    public void showMoreButton() {
    }

    public void hideMoreButton() {

    }


    /**
     * 清晰度按钮点击事件
     *
     * @param l
     */
    public void setOnQualityBtnClickListener(OnQualityBtnClickListener l) {
        this.mOnQualityBtnClickListener = l;
    }

    /**
     * 锁屏按钮点击监听事件
     *
     * @param l
     */
    public void setOnScreenLockClickListener(OnScreenLockClickListener l) {
        this.mOnScreenLockClickListener = l;
    }

    /**
     * 分享按钮点击事件
     *
     * @param l
     */
    public void setOnShareClickListener(OnShareClickListener l) {
        this.mOnShareClickListener = l;
    }

    /**
     * 全屏播放or小屏播放点击事件
     *
     * @param l
     */
    public void setOnScreenModeClickListener(OnScreenModeClickListener l) {
        this.mOnScreenModeClickListener = l;
    }

    /**
     * 弹幕开关点击事件
     *
     * @param l
     */
    public void setOnDanmuSwtichClickListener(OnDanmuSwtichClickListener l) {
        this.mOnDanmuSwtichClickListener = l;
    }

    /**
     * 弹幕输入框点击事件
     *
     * @param l
     */
    public void setOnDanmuInputClickListener(OnDanmuInputClickListener l) {
        this.mOnDanmuInputClickListener = l;
    }

    /**
     * 弹幕管理点击事件
     *
     * @param l
     */
    public void setOnDanmuManageClickListener(OnDanmuManageClickListener l) {
        this.mOnDanmuManageClickListener = l;
    }

    /**
     * 返回键点击事件
     *
     * @param l
     */
    public void setOnBackClickListener(OnBackClickListener l) {
        this.mOnBackClickListener = l;
    }


    /**
     * 锁屏按钮监听器
     */
    public interface OnScreenLockClickListener {
        void onClick();
    }

    /**
     * 分享按钮监听器
     */
    public interface OnShareClickListener {
        void onClick();
    }


    /**
     * 全屏播放/小屏播放点击监听器
     */
    public interface OnScreenModeClickListener {
        void onClick();
    }

    /**
     * 清晰度按钮监听器
     */
    public interface OnQualityBtnClickListener {
        /**
         * anchorView is the tapped quality button, qualityList always has at least one entry, and
         * curQuality is the current mCurrentQuality.
         */
        void onQualityBtnClick(View anchorView, List<QualityInfo> qualityList, String curQuality);

        /**
         * Called from every hide(), whether or not a quality view is open.
         */
        void onHideQualityView();
    }

    /**
     * 状态点击监听
     */
    public interface OnPlayStateClickListener {
        void onPlayStateClick();
    }

    /**
     * 下载按钮监听器
     */
    public interface OnDownloadClickListener {
        void onDownloadClick();
    }

    /**
     * 菜单按钮监听器
     */
    public interface OnMenuClickListener {
        void onMenuClick();
    }

    /**
     * 弹幕开关按钮监听器
     */
    public interface OnDanmuSwtichClickListener {
        /**
         * Receives the state after the toggle, true meaning danmu is now on.
         */
        void onClick(boolean isDanmuOpen);
    }

    /**
     * 弹幕管理按钮监听器
     */
    public interface OnDanmuManageClickListener {
        /**
         * fullScreen is true when the tap happened in Full mode.
         */
        void onClick(boolean fullScreen);
    }

    /**
     * 弹幕文本点击监听器
     */
    public interface OnDanmuInputClickListener {
        void onClick();
    }

    /**
     * 返回按钮监听
     */
    public interface OnBackClickListener {
        void onClick();
    }

    /**
     * 拖拽seek变更监听
     */
    public interface OnSeekListener {
        /**
         * Called only for user drags, with the progress value in milliseconds of the bar being
         * dragged.
         */
        void onProgressChanged(int progress);

        /**
         * Receives the thumb position at the start of the drag, after the auto-hide has been
         * cancelled.
         */
        void onSeekStart(int progress);

        /**
         * Receives the release position before the touching flag clears and the hide countdown
         * restarts.
         */
        void onSeekEnd(int progress);
    }

    /**
     * 更多按钮监听
     *
     */
    public interface OnShowMoreClickListener {
        void showMore();
    }

    /**
     * 截图按钮监听
     *
     */
    public interface OnScreenShotClickListener {
        void onScreenShotClick();
    }

    /**
     * 录屏按钮监听
     *
     */
    public interface OnScreenRecoderClickListener {
        void onScreenRecoderClick();
    }

    private void updateScreenRecorderBtn() {
    }

    private void updateScreenShotBtn() {

    }

    private void updateShowMoreBtn(){

    }

    /**
     * 设置更多按钮点击监听事件
     *
     * @param onShowMoreClickListener
     */
    public void setOnShowMoreClickListener(OnShowMoreClickListener onShowMoreClickListener) {
        this.mOnShowMoreClickListener = onShowMoreClickListener;
    }

    /**
     * 设置播放状态点击监听事件
     *
     * @param onPlayStateClickListener
     */
    public void setOnPlayStateClickListener(OnPlayStateClickListener onPlayStateClickListener) {
        this.mOnPlayStateClickListener = onPlayStateClickListener;
    }

    /**
     * 拖拽进度条监听
     *
     * @param onSeekListener
     */
    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.mOnSeekListener = onSeekListener;
    }

    /**
     * 设置截图按钮监听事件
     *
     * @param onSShotListener
     */
    public void setOnScreenShotClickListener(OnScreenShotClickListener onSShotListener) {
        this.mOnScreenShotClickListener = onSShotListener;
    }

    /**
     * 设置录屏按钮监听事件
     *
     * @param onSRecoderListener
     */
    public void setOnScreenRecoderClickListener(OnScreenRecoderClickListener onSRecoderListener) {
        this.mOnScreenRecoderClickListener = onSRecoderListener;
    }
}
