/*
 * Plays one video in the player view, shows a pull-to-refresh list of danmu comments, and sends
 * and receives danmu over the shared DanmuWsService socket. onCreate builds the views and
 * listeners, then reactStartVideo reads the JSON launch extra, stores the user id and token in
 * MainApplication statics, and starts playback only for the replay status. checkMaxViewerCount
 * runs next and opens the socket only when the viewer limit is not reached. Player callbacks come
 * through the nested listener classes and drive a throttled refetch of video info, a live-status
 * retry timer with a growing delay, and the buy view. The play URL travels through the static
 * PlayParameter.PLAY_PARAM_URL, so each path writes it before calling setPlaySource or building a
 * quality source.
 */
package com.calnovan.modules.aliyunplayer.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.calnovan.MainApplication;
import com.calnovan.R;
import com.calnovan.api.DataCallBack;
import com.calnovan.api.WeiBangApi;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListAdapter;
import com.calnovan.modules.aliyunplayer.commentlist.AlivcCommentListBean;
import com.calnovan.modules.aliyunplayer.commentlist.ErrorBean;
import com.calnovan.modules.aliyunplayer.commentlist.core.VideoDanmuManager;
import com.calnovan.modules.aliyunplayer.commentlist.core.websocket.DanmuWsService;
import com.calnovan.modules.aliyunplayer.constants.PlayParameter;
import com.calnovan.modules.aliyunplayer.listener.OnChangeQualityListener;
import com.calnovan.modules.aliyunplayer.listener.OnStoppedListener;
import com.calnovan.modules.aliyunplayer.utils.FixedToastUtils;
import com.calnovan.modules.aliyunplayer.utils.ScreenUtils;
import com.calnovan.modules.aliyunplayer.view.control.ControlView;
import com.calnovan.modules.aliyunplayer.view.gesturedialog.BrightnessDialog;
import com.calnovan.modules.aliyunplayer.view.input.InputDanmuDialog;
import com.calnovan.modules.aliyunplayer.view.tipsview.BuyView;
import com.calnovan.modules.aliyunplayer.view.tipsview.ErrorInfo;
import com.calnovan.modules.aliyunplayer.widget.AliyunScreenMode;
import com.calnovan.modules.aliyunplayer.widget.AliyunVodPlayerView;
import com.calnovan.ui.base.BaseActivity;
import com.calnovan.utils.DialogUtil;
import com.calnovan.utils.JSONUtils;
import com.calnovan.utils.KeyBoardUtil;
import com.calnovan.utils.ToastUtils;
import com.calnovan.utils.URLUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import timber.log.Timber;

public class AliyunPlayerActivity extends BaseActivity{

    public static final String TAG = AliyunPlayerActivity.class.getSimpleName();
    private AliyunVodPlayerView mAliyunVodPlayerView = null;
    private AlivcVideoInfo mAlivcVideoInfo = null;
    /**
     * Written by onNetUnConnected and onReNetConnected, Normal after a reconnect and
     * UnConnectInternet after a loss.
     */
    private ErrorInfo mCurrentError = ErrorInfo.Normal;
    /**
     * Time of the last click that isQuickClicks accepted; starting at 0 lets the first click pass.
     */
    private long oldTime = 0;
    private boolean mIsTimeExpired = false;
    private boolean mIsInBackground = false;
    private static final String DEFAULT_URL = "";
    /**
     * Starts empty, so no danmu or viewer request carries a real channel id until launch data or a
     * refetch supplies one.
     */
    private String mVideoId = DEFAULT_URL;
    private String mOrgId = "";
    /**
     * Last known play status; the values compared in this class are liveready, livestart,
     * clipvideonow and replay. The retry runnable and sendDanmu read it, so it must be updated
     * before either runs.
     */
    private String mPlayVideoStatus = "";
    private String mNickName ="";
    /**
     * Time of the last accepted refetch, used by apiGetReactVideoInfo to drop calls closer than
     * 1000 ms apart.
     */
    private long mLastapiGetReactVideoInfoTime = 0;
    //评论区
    private PtrClassicFrameLayout flCommentViewHeader;
    private RecyclerView recyclerView;
    private AlivcCommentListAdapter alivcCommentListAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private View mEmptyText;

    private LinearLayout llCommentInput;
    /**
     * Paging cursor for older danmu. While empty, getRecentDanmu treats a reply as the first page
     * (scroll to bottom, no completion toast) and refreshBegin treats a pull as having nothing
     * more to load.
     */
    private String mNextPageCursorId="";
    /**
     * Item count taken when a pull starts; onRefreshComplete subtracts it from the new count to
     * keep the previous top item in view.
     */
    private int mRefreshBeforeCount = 0 ;
    private ShareMediaInfo mShareMediaInfo;

    /**
     * Built during construction, so it posts to the main thread's looper; onDestroy sets it to
     * null after removing the pending runnable.
     */
    Handler mChannelUsersCountHandler = new Handler();
    Runnable mViewCountRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.i("mChannelUsersCountHandler run >>> ");
            // Reschedules itself after each run, so one post keeps the viewer count refreshing
            // every 180000 ms (3 minutes) until onDestroy clears the handler.
            getChannelUsersCount();
            // This null check stops the repost once onDestroy has set the handler to null.
            if (mChannelUsersCountHandler != null && mViewCountRunnable != null) {
                mChannelUsersCountHandler.postDelayed(mViewCountRunnable, 180000);
            }
        }
    };

    /**
     * True only while a delayed retry is pending; startRetryTimer returns early while it is set,
     * so at most one delayed retry is queued.
     */
    private boolean mRetryTimerRuning = false;
    /**
     * Delay for the next retry: 0 means fire at once, 1 marks that the immediate retry was used,
     * and later values grow by 10000 ms up to 60000 ms.
     */
    private int mRetryDelayMillis = 0;
    private Handler mRetryHandler = new Handler();
    private Runnable mRetryRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Cleared before the request so that a callback from it can call startRetryTimer and
            // queue the next attempt.
            mRetryTimerRuning = false;
            // Live waiting states ask again with their own status as the type; every other status
            // asks as video_end.
            if(TextUtils.equals(mPlayVideoStatus, "liveready") || TextUtils.equals(mPlayVideoStatus, "clipvideonow"))
            {
                getLiveVideoEndInfo(mPlayVideoStatus);
            }
            else
            {
                getLiveVideoEndInfo("video_end");
            }
        }
    };
    /**
     * Number of player errors since the last successful prepare; onError stops refetching once it
     * passes 5.
     */
    private int mVideoPlayErrorTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 特殊机型不主动设置Theme
        if (!isStrangePhone()) {
            setTheme(R.style.NoActionTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_layout);
        // The view and adapter must exist before reactStartVideo, which hands info to the player
        // and whose danmu callbacks add to the adapter.
        initAliyunPlayerView();
        initCommentListView();
        initInputView();
        // Callbacks are registered here, before checkMaxViewerCount can lead to danmuDispatch and
        // the socket connect, so the first CONNECTED status and messages have a handler.
        initDanmuService();
        reactStartVideo();
        // Runs after reactStartVideo so the count request uses the video id read from the launch
        // data.
        checkMaxViewerCount();
    }

    /**
     * Both getters read the MainApplication statics that reactStartVideo overwrites, so calls made
     * before it use whatever values those statics held.
     */
    private String getMyUid()
    {
        return MainApplication.MY_UID;
    }
    private String getAccessToken()
    {
        return MainApplication.ACCESS_TOKEN;
    }

    private void reactStartVideo()
    {
        // A missing or unparsable extra yields null and leaves the screen with no source and no
        // danmu requests.
        JSONObject videoInfoObj = JSONUtils.getJSONObject(getIntent().getStringExtra("videoInfo"));
        if(videoInfoObj == null)
            return;

        // User id and token are stored globally before the video id check, so they change even
        // when the method returns early below.
        MainApplication.MY_UID = videoInfoObj.optString("my_uid");
        MainApplication.ACCESS_TOKEN = videoInfoObj.optString("access_token");
        mNickName = videoInfoObj.optString("nickname");

        mAlivcVideoInfo = AlivcVideoInfo.convertFromReactData(videoInfoObj);
        // No video id means nothing can be played or queried, so the title, player info and danmu
        // loads are skipped.
        if(TextUtils.isEmpty(mAlivcVideoInfo.getData().getVideoStatusInfo().getAliVideoId()))
            return;
        // The launch title is put into the info object; onGetReactVideoInfo later carries this
        // title over when the info is refetched.
        mAlivcVideoInfo.getData().setTitle(videoInfoObj.optString("title"));
        mVideoId = mAlivcVideoInfo.getData().getVideoStatusInfo().getAliVideoId();
        mAliyunVodPlayerView.setAlivcVideoInfo(mAlivcVideoInfo);
        String playVideoStatus = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayVideoStatus();
        Timber.i("reactStartVideo >>> playVideoStatus = " + playVideoStatus);
        mPlayVideoStatus = playVideoStatus;
        // Only replay starts playback here; live statuses such as liveready or livestart get no
        // source from this method.
        if(TextUtils.equals("replay",playVideoStatus))
        {
            // Replay is a terminal state for retries, so the backoff goes back to zero before
            // playback starts.
            resetRetryTimer();
            // Replay always starts at the LD definition, falling back to the first entry inside
            // getCurDefinitionUrl.
            PlayParameter.PLAY_PARAM_URL = getCurDefinitionUrl("LD");
            if(!TextUtils.isEmpty(PlayParameter.PLAY_PARAM_URL))
            {
                setPlaySource();
            }
        }
        if(!TextUtils.isEmpty(mVideoId))
        {
            // The empty cursor requests the newest page of 20 for the list, while getOldDanmu
            // loads the full set for the on-screen overlay.
            getRecentDanmu(mNextPageCursorId);
            getOldDanmu();
        }
    }

    private String getCurDefinitionUrl(String curDefinition)
    {
        String playUrl = "";
        List<AlivcVideoInfo.DataBean.PlayInfo> playInfoBeans = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayInfos();
        if (playInfoBeans != null && playInfoBeans.size() > 0) {
            for (AlivcVideoInfo.DataBean.PlayInfo playInfo : playInfoBeans) {
                if (TextUtils.equals(curDefinition, playInfo.getDefinition())) {
                    playUrl = playInfo.getPlayURL();
                    if(TextUtils.equals("mp4",playInfo.getFormat()))
                    {
                        playUrl = playInfo.getPlayURL();
                    }
                }
            }
            // This fallback runs only when at least one entry exists, so the get(0) call is
            // guarded by the size check above.
            if(TextUtils.isEmpty(playUrl))
                playUrl =  playInfoBeans.get(0).getPlayURL();
        }
        Timber.i("getCurDefinitionUrl: playUrl = %s", playUrl);
        return playUrl;
    }

    private void apiGetReactVideoInfo(String videoId)
    {
        long nowMillis = System.currentTimeMillis();
        // Example: a call at 4500 ms followed by one at 5200 ms is dropped because 700 < 1000; the
        // timestamp is updated only for calls that go through.
        if(nowMillis -mLastapiGetReactVideoInfoTime <1000)
        {
            Timber.i("apiGetReactVideoInfo do return");
            return;
        }

        mLastapiGetReactVideoInfoTime = nowMillis;
        // The reply's data object is passed on as is; a reply without data hands null to
        // onGetReactVideoInfo.
        WeiBangApi.apiGetReactVideoInfo(videoId, (reactVideoInfoObj)->{
            Timber.i("apiGetReactVideoInfo >>> message = %s", reactVideoInfoObj);
            onGetReactVideoInfo(reactVideoInfoObj.optJSONObject("data"));
        });
    }

    /**
     * The refreshed data replaces the whole info object. The title from the launch data is saved
     * first and put back, because the refetched data is not used for the title. An empty video id,
     * or an answer that comes after onDestroy, leaves the player source untouched, though the
     * fields above are already overwritten.
     */
    private void onGetReactVideoInfo(JSONObject reactVideoInfoObj)
    {
        String oldTitle = mAlivcVideoInfo.getData().getTitle();
        mAlivcVideoInfo = AlivcVideoInfo.convertFromReactData(reactVideoInfoObj);
        mVideoId = mAlivcVideoInfo.getData().getVideoStatusInfo().getAliVideoId();
        mPlayVideoStatus = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayVideoStatus();

        Timber.i("onGetReactVideoInfo >>> mPlayVideoStatus = "+mPlayVideoStatus+", mVideoId = "+mVideoId);
        if(TextUtils.isEmpty(mVideoId) || mAliyunVodPlayerView ==null)
            return;
        mAlivcVideoInfo.getData().setTitle(oldTitle);
        mAliyunVodPlayerView.setAlivcVideoInfo(mAlivcVideoInfo);
        PlayParameter.PLAY_PARAM_URL = getCurDefinitionUrl(mAliyunVodPlayerView.getCurrentQuality());
        Timber.i("onGetReactVideoInfo: PlayParameter.PLAY_PARAM_URL = " + PlayParameter.PLAY_PARAM_URL);

        if(!TextUtils.isEmpty(PlayParameter.PLAY_PARAM_URL))
        {
            UrlSource quaSource = new UrlSource();
            quaSource.setUri(PlayParameter.PLAY_PARAM_URL);
            mAliyunVodPlayerView.setQualityUrlSource(quaSource);
        }
    }

    private void requestVidInfo() {
        // Reads a plain videoId extra rather than the JSON extra that reactStartVideo uses, and on
        // a non-empty id asks for share info and the first danmu page.
        mVideoId = getIntent().getStringExtra("videoId");
        Timber.i("requestVidInfo >>> mVideoId = %s", mVideoId);
        if(!TextUtils.isEmpty(mVideoId))
        {

            getShareMediaInfo("requestVidInfo");
            getRecentDanmu(mNextPageCursorId);
        }
    }

    private void getShareMediaInfo(String from) {
        Timber.i("getShareMediaInfo >>> from = " + from);
    }

    private void onGetShareMediaInfo()
    {
        // A purchase requirement with zero free minutes goes straight to onCompletion, which shows
        // the buy view instead of loading play info.
        boolean isNeedBuy =ShareMediaInfo.isNeedBuy(mShareMediaInfo);
        int freePlayMin = ShareMediaInfo.getFreePlayMin(mShareMediaInfo);
        Timber.i("onGetShareMediaInfo >>> isNeedBuy = "+isNeedBuy+", freePlayMin = "+freePlayMin);
        if(isNeedBuy && freePlayMin ==0)
        {
            onCompletion();
        }
        else
        {
            getLiveVideoPlayInfo();
            checkMaxViewerCount();
            // The viewer count refresh is scheduled only when the share data asks to show it; the
            // first run comes 3*60*1000 = 180000 ms later and then repeats through
            // mViewCountRunnable.
            if(mShareMediaInfo !=null && mShareMediaInfo.getData()!=null && mShareMediaInfo.getData().getShareLiveBean().isShowViewerCount())
            {
                mChannelUsersCountHandler.postDelayed(mViewCountRunnable,3*60*1000);
            }
        }
    }

    private void getLiveVideoPlayInfo()
    {
    }
    //type: video_end, video_forbidden, liveready, clipvideonow
    private void getLiveVideoEndInfo(String type)
    {
        Timber.i("getLiveVideoEndInfo >>> type = %s",type);
    }

    private void onGetLiveVideoEndInfo(String type, JSONObject message)
    {
        // The info object is replaced before any check, so even a reply with no data overwrites
        // what the player was built from.
        mAlivcVideoInfo = AlivcVideoInfo.getAlivcVideoInfo(message);
        if(mAlivcVideoInfo.getData() ==null)
            return;
        // The branch is chosen by the status held before this reply, so a screen waiting on
        // liveready or clipvideonow always hands the reply to onGetLiveVideoPlayInfo, whatever
        // type was asked.
        if(TextUtils.equals(mPlayVideoStatus,"liveready") || TextUtils.equals(mPlayVideoStatus,"clipvideonow"))
        {
            onGetLiveVideoPlayInfo(message);
        }
        else
        {
            // For video_end only the new status decides: clipvideonow shows the live-ended tip,
            // livestart shows the switching tip and retries, and any other status shows nothing.
            if(TextUtils.equals(type,"video_end"))
            {
                String playVideoStatus = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayVideoStatus();
                Timber.i("onGetLiveVideoEndInfo >>> playVideoStatus = "+playVideoStatus);
                if(TextUtils.equals("clipvideonow",playVideoStatus))
                {
                    if(mAliyunVodPlayerView !=null)
                        mAliyunVodPlayerView.showErrorTipView(0,"clipvideonow",getString(R.string.alivc_live_end));
                }
                else if(TextUtils.equals("livestart",playVideoStatus))
                {
                    if(mAliyunVodPlayerView !=null)
                    {
                        mAliyunVodPlayerView.showErrorTipView(0,"livestart",getString(R.string.alivc_switching_signal));
                        mAliyunVodPlayerView.reTry();
                    }
                }
            }
            else if(TextUtils.equals("video_forbidden", type))
            {
                if(mAliyunVodPlayerView !=null) {
                    // Cleared first so that the empty check below can tell that no definition
                    // matched the player's current quality.
                    PlayParameter.PLAY_PARAM_URL = "";
                    List<AlivcVideoInfo.DataBean.PlayInfo> playInfoBeans = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayInfos();
                    if (playInfoBeans != null && playInfoBeans.size() > 0) {
                        // Unlike getCurDefinitionUrl, this loop stops at the first entry whose
                        // definition matches the current quality.
                        for (AlivcVideoInfo.DataBean.PlayInfo playInfo : playInfoBeans) {
                            if (TextUtils.equals(mAliyunVodPlayerView.getCurrentQuality(), playInfo.getDefinition())) {
                                PlayParameter.PLAY_PARAM_URL = playInfo.getPlayURL();
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(PlayParameter.PLAY_PARAM_URL))
                            PlayParameter.PLAY_PARAM_URL = playInfoBeans.get(0).getPlayURL();
                    }

                    // With an empty play list the URL stays empty and the quality source is still
                    // built from it.
                    mAliyunVodPlayerView.setAlivcVideoInfo(mAlivcVideoInfo);
                    UrlSource quaSource = new UrlSource();
                    quaSource.setUri(PlayParameter.PLAY_PARAM_URL);
                    mAliyunVodPlayerView.setQualityUrlSource(quaSource);
                }
            }
        }
    }

    private void onGetLiveVideoPlayInfo(JSONObject message)
    {
        // Parses the message again even when onGetLiveVideoEndInfo has just parsed the same
        // message, so the field is always the result of this call.
        mAlivcVideoInfo = AlivcVideoInfo.getAlivcVideoInfo(message);
        if(mAlivcVideoInfo.getData() ==null || mAliyunVodPlayerView ==null)
            return;

        mAliyunVodPlayerView.setAlivcVideoInfo(mAlivcVideoInfo);
        // Org id is taken only on this path; other info updates leave it as it was.
        mOrgId = mAlivcVideoInfo.getData().getOrgId();
        String playVideoStatus = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayVideoStatus();
        Timber.i("onGetLiveVideoPlayInfo >>> playVideoStatus = "+playVideoStatus);
        mPlayVideoStatus = playVideoStatus;
        // liveready and clipvideonow show a waiting tip and keep polling through startRetryTimer,
        // while livestart and replay reset the backoff and start a source.
        if(TextUtils.equals("liveready",playVideoStatus))
        {
            mAliyunVodPlayerView.showErrorTipView(0,"liveready",getString(R.string.alivc_liveready));
            startRetryTimer();
        }
        else if(TextUtils.equals("livestart",playVideoStatus))
        {
            resetRetryTimer();
            // Live playback uses the BQ live URL directly instead of choosing among play entries.
            PlayParameter.PLAY_PARAM_URL = mAlivcVideoInfo.getData().getVideoStatusInfo().getLivePlayBQUrl();
            setPlaySource();
        }
        else if(TextUtils.equals("clipvideonow",playVideoStatus))
        {
            mAliyunVodPlayerView.showErrorTipView(0,"clipvideonow",getString(R.string.alivc_clipvideonow));
            startRetryTimer();
        }
        else if(TextUtils.equals("replay",playVideoStatus))
        {
            resetRetryTimer();
            List<AlivcVideoInfo.DataBean.PlayInfo> playInfoBeans = mAlivcVideoInfo.getData().getVideoStatusInfo().getPlayInfos();
            if(playInfoBeans !=null && playInfoBeans.size() >0){
                // Stops at the first LD entry; the fallback to the first entry applies only when
                // the URL is still empty after the loop.
                for(AlivcVideoInfo.DataBean.PlayInfo playInfo:playInfoBeans)
                {
                    if(TextUtils.equals("LD", playInfo.getDefinition())){
                        PlayParameter.PLAY_PARAM_URL = playInfo.getPlayURL();
                        break;
                    }
                }
                if(TextUtils.isEmpty(PlayParameter.PLAY_PARAM_URL))
                    PlayParameter.PLAY_PARAM_URL = playInfoBeans.get(0).getPlayURL();
                setPlaySource();
            }
            // Replay needs the whole danmu history for the overlay, so it is loaded whether or not
            // a source was set.
            getOldDanmu();
        }
    }

    private void getOldDanmu()
    {
        // Loads the full danmu history for the player's scrolling overlay, separate from the paged
        // list below the player.
        VideoDanmuManager.getOldDanmu(getMyUid(),getAccessToken(),mVideoId,new DataCallBack() {
            @Override
            public void responseData(JSONObject message) {
                Timber.i("getOldDanmu >>> message = "+message);
                List<AlivcCommentListBean> alivcCommentArrayList = AlivcCommentListBean.getOldDanmu(false,message);
                // The view is null after onDestroy, so a reply that arrives late is dropped.
                if(mAliyunVodPlayerView !=null)
                {
                    mAliyunVodPlayerView.setAllOldDanmus(alivcCommentArrayList);
                }
            }
        });
    }

    private void getRecentDanmu(String cursorId)
    {
        // Asks for 20 items older than the cursor; an empty cursor means the newest page.
        VideoDanmuManager.getOldDanmuPage(getMyUid(), getAccessToken(), mVideoId, cursorId, 20, true, new DataCallBack() {
            @Override
            public void responseData(JSONObject message) {
                Timber.i("getRecentDanmu >>> message = "+message);
                List<AlivcCommentListBean> alivcCommentArrayList = AlivcCommentListBean.getOldDanmu(true,message);
                // A short page means no older items remain; the toast is shown only on later
                // pages, since the cursor is still empty for the first.
                if(alivcCommentArrayList ==null ||  alivcCommentArrayList.size()<20)
                {
                    if(!TextUtils.isEmpty(mNextPageCursorId))
                        ToastUtils.show(AliyunPlayerActivity.this, getString(R.string.listview_load_completed));
                }

                if(alivcCommentArrayList !=null &&alivcCommentArrayList.size()>0)
                {
                    // The second flag is true on later pages, telling the adapter how to merge the
                    // older items with those already shown.
                    alivcCommentListAdapter.addAll(alivcCommentArrayList,!TextUtils.isEmpty(mNextPageCursorId),true);
                    // Only the first page scrolls to the newest item and updates the empty text;
                    // later pages are placed by onRefreshComplete instead.
                    if(TextUtils.isEmpty(mNextPageCursorId)){
                        smoothScrollToPosition();
                        setEmptyTextVisible();
                    }

                    // The cursor moves only when the page had items, so an empty page leaves it as
                    // it was and the next pull asks for the same range.
                    mNextPageCursorId = AlivcCommentListBean.getNextPageCursorId(message);
                }
                // Runs on every reply, so a pull always ends its spinner even when no items came
                // back.
                onRefreshComplete();
            }
        });
    }

    private void onRefreshComplete()
    {
        Timber.i("onRefreshComplete >>> mNextPageCursorId = %s",mNextPageCursorId);
        // Only a reply for a pull moves the list; first-page loads and replies with no pull in
        // progress leave the scroll position alone.
        if(flCommentViewHeader.isRefreshing())
        {
            flCommentViewHeader.refreshComplete();
            // 保持RecyclerView的位置
            mLinearLayoutManager.scrollToPositionWithOffset(getSelectionPosition(), flCommentViewHeader.getHeaderHeight());
        }

    }

    private int getSelectionPosition(){
        // Equals the number of items added by the pull, which is the index of the item that was at
        // the top before. Example: 20 items before and 40 after give 20, and a negative result is
        // clamped to 0.
        int selectionPosition = alivcCommentListAdapter.getItemCount() - mRefreshBeforeCount;
        if(selectionPosition<0){
            selectionPosition = 0;
        }
        return selectionPosition;
    }

    private void setEmptyTextVisible()
    {
        Timber.i("setEmptyTextVisible >>> ");
        // The empty text shows while the adapter is null or holds no items.
        if(alivcCommentListAdapter !=null && alivcCommentListAdapter.getItemCount() >0){
            mEmptyText.setVisibility(View.GONE);
        }else{
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    private void getChannelUsersCount()
    {
        // Repeats every 3 minutes through mViewCountRunnable and also runs on each CONNECTED
        // status; the count is read from data.count.
        VideoDanmuManager.getChannelUsersCount(getMyUid(), getAccessToken(), mVideoId, new DataCallBack() {
            @Override
            public void responseData(JSONObject message) {
                Timber.i("getChannelUsersCount >>> message = "+message);
                int count = JSONUtils.getInt(JSONUtils.getJSONObject(message,"data"),"count");
                // Without share info there is no show flag to pass, so the count is dropped.
                if(mAliyunVodPlayerView !=null && mShareMediaInfo !=null)
                {
                    mAliyunVodPlayerView.setViewNums(mShareMediaInfo.getData().getShareLiveBean().isShowViewerCount(),count);
                }
            }
        });
    }

    private void checkMaxViewerCount()
    {
        Timber.i("checkMaxViewerCount >>> ");
        // Same count request as getChannelUsersCount, but its answer decides whether the socket is
        // opened at all.
        VideoDanmuManager.getChannelUsersCount(getMyUid(), getAccessToken(), mVideoId, new DataCallBack() {
            @Override
            public void responseData(JSONObject message) {
                Timber.i("getChannelUsersCount >>> message = "+message);
                int count = JSONUtils.getInt(JSONUtils.getJSONObject(message,"data"),"count");
                // A full room shows the leave dialog; otherwise danmuDispatch asks for the socket
                // URL and connects.
                if(isExceedMaxViewCount(count))
                {
                    showMaxViewCountDialog();
                }
                else
                {
                    danmuDispatch();
                }
            }
        });
    }

    private boolean isExceedMaxViewCount(int viewerCount)
    {
        int maxViewercount = ShareMediaInfo.getMaxViewercount(mShareMediaInfo);
        Timber.i(" isExceedMaxViewCount >>> maxViewercount = "+maxViewercount);
        // A limit of 0 or less means no limit. Example: a limit of 100 rejects at 100 viewers and
        // allows 99.
        return maxViewercount > 0 && viewerCount >= maxViewercount;
    }

    /**
     * Stops the player and turns auto-play off, as onStop does, while the dialog is shown; the
     * activity's own stop is left to the system. Confirming leaves through onBackPressed.
     */
    private void showMaxViewCountDialog()
    {
        Timber.i("showMaxViewCountDialog >>> ");
        if (mAliyunVodPlayerView != null) {
            mAliyunVodPlayerView.setAutoPlay(false);
            mAliyunVodPlayerView.onStop();
        }
        DialogUtil.dlgConfirmText(AliyunPlayerActivity.this, "温馨提示", this.getString(R.string.alivc_video_max_view_count), "确定", "", clickview -> onBackPressed());
    }

    private void smoothScrollToPosition(){
        Timber.i("smoothScrollToPosition >>> ");
        // Scrolls to the last, newest item; an empty list is skipped so that no index of -1 is
        // used.
        if(alivcCommentListAdapter.getItemCount()>0){
            recyclerView.smoothScrollToPosition(alivcCommentListAdapter.getItemCount() - 1);
        }
    }

    private void danmuDispatch()
    {
        // Asks the server for the socket URL of this video; the reply's data.danmuWsUrl is passed
        // to onGetDanmuWsUrl.
        VideoDanmuManager.dispatch(getMyUid(), getAccessToken(), mVideoId, new DataCallBack(){
            @Override
            public void responseData(JSONObject message) {
                Timber.i("danmuDispatch >>> message = %s",message);
                String danmuWsUrl = JSONUtils.getString(JSONUtils.getJSONObject(message,"data"),"danmuWsUrl");
                onGetDanmuWsUrl(danmuWsUrl);
            }
        });
    }

    private void onGetDanmuWsUrl(String wsUrl)
    {
        Timber.i("onGetDanmuWsUrl >>> wsUrl = "+wsUrl);
        // An empty URL in the reply means no connection is attempted.
        if(!TextUtils.isEmpty(wsUrl))
        {
            String accessToken = getAccessToken();
            // The query carries the video id as channelId, the user id, the token and the
            // nickname; only the nickname is URL-encoded, and Locale.US keeps the formatting
            // independent of the device locale.
            wsUrl = String.format(Locale.US,"%s?channelId=%s&uid=%s&token=%s&name=%s",wsUrl,mVideoId,getMyUid(),accessToken,URLUtils.encodeUrl(mNickName));
            // 日志中隐藏token
            Timber.i("wsUrlEncode  = " + wsUrl.replace("token=" + accessToken, "token=***"));
            // The service is a singleton, so this connection outlives the view objects until
            // onDestroy calls disconnect.
            DanmuWsService.getInstance().connect(wsUrl);
        }

    }

    private void setPlaySource() {
        // Reads the shared static URL, so every caller must assign PLAY_PARAM_URL first.
        Timber.i("setPlaySource: PlayParameter.PLAY_PARAM_URL = " + PlayParameter.PLAY_PARAM_URL);
        PlayParameter.PLAY_PARAM_TYPE = "localSource";
        UrlSource urlSource = new UrlSource();
        String videoUrl = PlayParameter.PLAY_PARAM_URL;
        urlSource.setUri(videoUrl);
        // 5000 ms is the default maximum delay; URLs starting with artp get 100 ms.
        int maxDelayTime = 5000;
        if(videoUrl.startsWith("artp"))
        {
            maxDelayTime = 100;
        }
        if (mAliyunVodPlayerView != null) {
            // The config is read, changed and written back before the source is set, so the new
            // delay and the SEI setting apply to this source.
            PlayerConfig config = mAliyunVodPlayerView.getPlayerConfig();
            config.mMaxDelayTime = maxDelayTime;
            // SEI delivery is enabled so that MyOnSeiDataListener receives data for every source
            // set here.
            config.mEnableSEI = true;
            mAliyunVodPlayerView.setPlayerConfig(config);
            mAliyunVodPlayerView.setLocalSource(urlSource);
        }
    }


    /**
     * Holds the activity only weakly so that the player view's reference to this listener does not
     * keep a finished activity reachable; once the activity has been collected the callback is
     * dropped.
     */
    private static class MyCompletionListener implements IPlayer.OnCompletionListener {

        private WeakReference<AliyunPlayerActivity> activityWeakReference;

        public MyCompletionListener(AliyunPlayerActivity skinActivity) {
            activityWeakReference = new WeakReference<AliyunPlayerActivity>(skinActivity);
        }

        @Override
        public void onCompletion() {
            AliyunPlayerActivity skinActivity = activityWeakReference.get();
            if (skinActivity != null) {
                skinActivity.onCompletion();
            }
        }
    }

    /**
     * Forwards network loss and reconnection to the activity, which records them in mCurrentError.
     */
    private class MyNetConnectedListener implements AliyunVodPlayerView.NetConnectedListener {
        WeakReference<AliyunPlayerActivity> weakReference;

        public MyNetConnectedListener(AliyunPlayerActivity activity) {
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onReNetConnected(boolean isReconnect) {
            AliyunPlayerActivity player = weakReference.get();
            if (player != null) {
                player.onReNetConnected(isReconnect);
            }
        }

        @Override
        public void onNetUnConnected() {
            AliyunPlayerActivity player = weakReference.get();
            if (player != null) {
                player.onNetUnConnected();

            }
        }
    }

    /**
     * Forwards prepare success to onPrepared, which clears the retry backoff and the error count.
     */
    private static class MyPrepareListener implements IPlayer.OnPreparedListener {
        private WeakReference<AliyunPlayerActivity> activityWeakReference;

        public MyPrepareListener(AliyunPlayerActivity skinActivity) {
            activityWeakReference = new WeakReference<AliyunPlayerActivity>(skinActivity);
        }

        @Override
        public void onPrepared() {
            AliyunPlayerActivity skinActivity = activityWeakReference.get();
            if (skinActivity != null) {
                skinActivity.onPrepared();
            }

        }
    }

    /**
     * Forwards the first rendered frame to onFirstFrameStart, which logs the player's startup
     * stages.
     */
    private static class MyFrameInfoListener implements IPlayer.OnRenderingStartListener {
        private WeakReference<AliyunPlayerActivity> activityWeakReference;

        public MyFrameInfoListener(AliyunPlayerActivity skinActivity) {
            activityWeakReference = new WeakReference<AliyunPlayerActivity>(skinActivity);
        }

        @Override
        public void onRenderingStart() {
            AliyunPlayerActivity skinActivity = activityWeakReference.get();
            if (skinActivity != null) {
                skinActivity.onFirstFrameStart();
            }
        }
    }

    /**
     * Forwards the outcome of a quality switch to the activity's two logging methods.
     */
    private static class MyChangeQualityListener implements OnChangeQualityListener {
        private WeakReference<AliyunPlayerActivity> activityWeakReference;


        public MyChangeQualityListener(AliyunPlayerActivity skinActivity) {
            activityWeakReference = new WeakReference<AliyunPlayerActivity>(skinActivity);
        }

        @Override
        public void onChangeQualitySuccess(String finalQuality) {
            AliyunPlayerActivity context = activityWeakReference.get();
            if (context != null) {
                context.onChangeQualitySuccess(finalQuality);
            }
        }

        @Override
        public void onChangeQualityFail(int code, String msg) {
            AliyunPlayerActivity context = activityWeakReference.get();
            if (context != null) {
                context.onChangeQualityFail(code, msg);
            }
        }
    }

    private static class MyStoppedListener implements OnStoppedListener {
        private WeakReference<AliyunPlayerActivity> activityWeakReference;

        public MyStoppedListener(AliyunPlayerActivity skinActivity) {
            activityWeakReference = new WeakReference<AliyunPlayerActivity>(skinActivity);
        }

        @Override
        public void onStop() {
            AliyunPlayerActivity context = activityWeakReference.get();
            if (context != null) {
                context.onStopped();
            }
        }
    }

    /**
     * 播放器界面点击监听
     */
    private class MyPlayViewClickListener implements AliyunVodPlayerView.OnPlayerViewClickListener {
        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyPlayViewClickListener(AliyunPlayerActivity activity) {
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onClick(AliyunScreenMode screenMode, AliyunVodPlayerView.PlayViewType viewType) {
            Timber.i("onClick >>>  screenMode = %s, viewType = %s",screenMode,viewType);
            isQuickClicks();
        }
    }

    private static class MyOrientationChangeListener implements AliyunVodPlayerView.OnOrientationChangeListener {

        private final WeakReference<AliyunPlayerActivity> weakReference;

        public MyOrientationChangeListener(AliyunPlayerActivity activity) {
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void orientationChange(boolean from, AliyunScreenMode currentMode) {
            AliyunPlayerActivity activity = weakReference.get();
            Timber.i("orientationChange >>>  ");
        }
    }


    /**
     * Public, unlike the other forwarding listeners here, but it works the same way: a weakly held
     * activity and a forwarded callback.
     */
    public static class MyOnTimeExpiredErrorListener implements AliyunVodPlayerView.OnTimeExpiredErrorListener {
        WeakReference<AliyunPlayerActivity>  weakReference;
        public MyOnTimeExpiredErrorListener(AliyunPlayerActivity activity) {
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onTimeExpiredError() {
            AliyunPlayerActivity activity = weakReference.get();
            if (activity != null) {
                activity.onTimExpiredError();
            }
        }
    }

    private static class MyPlayStateBtnClickListener implements AliyunVodPlayerView.OnPlayStateBtnClickListener {

        WeakReference<AliyunPlayerActivity> weakReference;
        MyPlayStateBtnClickListener(AliyunPlayerActivity activity){
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }
        @Override
        public void onPlayBtnClick(int playerState) {
            AliyunPlayerActivity activity = weakReference.get();
            if (activity != null) {
                activity.onPlayStateSwitch(playerState);
            }
        }
    }

    private static class MySeekCompleteListener implements IPlayer.OnSeekCompleteListener {
        WeakReference<AliyunPlayerActivity> weakReference;
        MySeekCompleteListener(AliyunPlayerActivity activity){
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }
        @Override
        public void onSeekComplete() {
            AliyunPlayerActivity activity = weakReference.get();
            if (activity != null) {
                activity.onSeekComplete();
            }
        }

    }
    private static class MySeekStartListener implements AliyunVodPlayerView.OnSeekStartListener {
        WeakReference<AliyunPlayerActivity> weakReference;

        MySeekStartListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onSeekStart(int position) {
            AliyunPlayerActivity activity = weakReference.get();
            if (activity != null) {
                activity.onSeekStart(position);
            }
        }
    }

    /**
     * Applies a brightness gesture both to the window and back to the player view, so the view's
     * stored value matches what the window shows.
     */
    private static class MyOnScreenBrightnessListener implements AliyunVodPlayerView.OnScreenBrightnessListener {
        private WeakReference<AliyunPlayerActivity> weakReference;
        public MyOnScreenBrightnessListener(AliyunPlayerActivity activity){
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onScreenBrightness(int brightness) {
            AliyunPlayerActivity activity = weakReference.get();
            if (activity != null) {
                activity.setWindowBrightness(brightness);
                if(activity.mAliyunVodPlayerView!=null){
                    activity.mAliyunVodPlayerView.setScreenBrightness(brightness);
                }
            }
        }
    }

    /**
     * Forwards player errors to onError, which drives the limited refetch of video info.
     */
    private static class MyOnErrorListener implements IPlayer.OnErrorListener {

        private WeakReference<AliyunPlayerActivity> weakReference ;

        public MyOnErrorListener(AliyunPlayerActivity activity) {
            weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onError(com.aliyun.player.bean.ErrorInfo errorInfo) {
            AliyunPlayerActivity activity = weakReference.get();
            if(activity !=null)
            {
                activity.onError(errorInfo);
            }
        }
    }

    private static class MyOnSeiDataListener implements IPlayer.OnSeiDataListener {

        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyOnSeiDataListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        /**
         * The payload is decoded with the platform default charset and logged at error level
         * together with its type.
         */
        @Override
        public void onSeiData(int i, byte[] bytes) {
            Timber.e("SEI:type:" + i + ",content:" + new String(bytes));
        }
    }

    /**
     * Forwards the control bar's share click to onShare.
     */
    private static class MyOnShareClickListener implements ControlView.OnShareClickListener{

        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyOnShareClickListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onClick() {
            AliyunPlayerActivity activity = weakReference.get();
            if(activity !=null)
            {
                activity.onShare();
            }
        }
    }


    /**
     * Sends text from the input dialog only while the socket is connected; otherwise
     * isDanmuServiceConnected shows a toast and the text is dropped.
     */
    private static class MyOnTextSendListener implements InputDanmuDialog.OnTextSendListener{

        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyOnTextSendListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onTextSend(String msg) {
            AliyunPlayerActivity activity = weakReference.get();
            if(activity !=null)
            {
                if(activity.isDanmuServiceConnected())
                    activity.sendDanmu(msg);
            }
        }
    }

    /**
     * Forwards the danmu settings click with the current orientation flag to startDanmuManage.
     */
    private static class MyOnDanmuManageClickListener implements ControlView.OnDanmuManageClickListener{

        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyOnDanmuManageClickListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onClick(final boolean isLandScape) {
            AliyunPlayerActivity activity = weakReference.get();
            if(activity !=null)
            {
                activity.startDanmuManage(isLandScape);
            }
        }
    }

    /**
     * Forwards the buy button in the buy view to the activity's onBuy.
     */
    private static class MyOnBuyClickListener implements BuyView.OnBuyClickListener{

        private WeakReference<AliyunPlayerActivity> weakReference;

        public MyOnBuyClickListener(AliyunPlayerActivity activity) {
            this.weakReference = new WeakReference<AliyunPlayerActivity>(activity);
        }

        @Override
        public void onBuy() {
            AliyunPlayerActivity activity = weakReference.get();
            if(activity !=null)
            {
                activity.onBuy();
            }
        }

        @Override
        public void onTipClick() {

        }
    }

    private boolean isDanmuServiceConnected()
    {
        // A connected socket passes at once; every other case returns false, so the caller drops
        // the text rather than queueing it.
        if(DanmuWsService.getInstance().isConnected())
            return true;
        // A viewer who must buy and has no free minutes only gets the purchase toast, with no
        // attempt to reconnect.
        if(isNeedBuyAndFree())
            ToastUtils.show(this,R.string.toast_danmu_need_buy);
        else
        {
            // Otherwise a new dispatch is started so that a later send may find the socket
            // connected, and the user is told this send failed.
            danmuDispatch();
            ToastUtils.show(getApplicationContext(),R.string.toast_danmu_unconnected);
        }
        return false;
    }

    private boolean isNeedBuyAndFree()
    {
        boolean isNeedBuy = ShareMediaInfo.isNeedBuy(mShareMediaInfo);
        int freePlayMin = ShareMediaInfo.getFreePlayMin(mShareMediaInfo);
        // True only when a purchase is required and the free-preview length is 0.
        return (isNeedBuy && freePlayMin ==0);
    }

    protected boolean isStrangePhone() {
        // Device names are compared without regard to case; two entries also require a matching
        // manufacturer, so the same device name from another maker is not matched.
        boolean strangeBrand =
                "mx5".equalsIgnoreCase(Build.DEVICE)
                        || "Redmi Note2".equalsIgnoreCase(Build.DEVICE)
                        || "Z00A_1".equalsIgnoreCase(Build.DEVICE)
                        || "hwH60-L02".equalsIgnoreCase(Build.DEVICE)
                        || "hermes".equalsIgnoreCase(Build.DEVICE)
                        || ("V4".equalsIgnoreCase(Build.DEVICE) && "Meitu".equalsIgnoreCase(Build.MANUFACTURER))
                        || ("m1metal".equalsIgnoreCase(Build.DEVICE) && "Meizu".equalsIgnoreCase(Build.MANUFACTURER))
                ;

        Timber.i("Build.Device = " + Build.DEVICE+" , isStrange = "+strangeBrand);
        return strangeBrand;
    }

    private void onBuy()
    {
        Timber.i("onBuy >>> ");
        if(mShareMediaInfo !=null)
        {
            mShareMediaInfo.getData().getBuyUrl();
        }
    }



    private void startDanmuManage(boolean isLandScape)
    {
        Timber.i("startDanmuManage >>> ");
    }

    private void onShare(){
        Timber.i("onShare >>> ");
       showListMenuDialog();
    }

    private void showListMenuDialog()
    {

    }

    private void resetRetryTimer()
    {
        // Returns the backoff to zero so the next startRetryTimer fires at once; it does not
        // remove a run that is already posted.
        mRetryTimerRuning = false;
        mRetryDelayMillis = 0;
    }

    private void startRetryTimer()
    {
        Timber.i("startRetryTimer >>> mRetryTimerRuning = "+mRetryTimerRuning+" mRetryDelayMillis = "+mRetryDelayMillis);
        // A pending delayed run means this call is ignored, so repeated status replies don't stack
        // retries.
        if(mRetryTimerRuning)
            return;
        // The first call posts at once and stores 1 as a marker without setting the running flag,
        // so the next call goes on to the delayed path.
        if(mRetryDelayMillis ==0)
        {
            mRetryHandler.post(mRetryRunnable);
            mRetryDelayMillis = 1;
            return;
        }

        // Example: the delays run 10001, 20001, 30001, 40001, 50001 ms, then 60001 is capped to
        // 60000 and stays there until resetRetryTimer.
        mRetryDelayMillis +=10*1000;
        if(mRetryDelayMillis>60*1000)
        {
            mRetryDelayMillis = 60*1000;
        }
        // Set only for delayed runs; the runnable clears it when it fires.
        mRetryTimerRuning = true;
        mRetryHandler.postDelayed(mRetryRunnable,mRetryDelayMillis);
    }

    private void onError(com.aliyun.player.bean.ErrorInfo errorInfo)
    {
        // A null error is ignored and not counted.
        if(errorInfo !=null)
        {
            // The count is checked before it is raised, so counts 0 to 5 each trigger a refetch
            // (six in all) until onPrepared sets it back to 0.
            if(mVideoPlayErrorTimes>5)
                return;
            Timber.i("onError >>> "+mVideoPlayErrorTimes);
            Timber.i("onError >>> errorCode = %s,errorEvent = %s, errMsg = %s", errorInfo.getCode(), errorInfo.getExtra(), errorInfo.getMsg());
            mVideoPlayErrorTimes ++;
            // The refetch is also throttled to one per second inside apiGetReactVideoInfo, so a
            // burst of errors may raise the count without a request for each.
            apiGetReactVideoInfo(mVideoId);
        }
    }


    /**
     * 设置应用窗口亮度
     * 注：这里的亮度是窗口亮度，不是系统亮度，只对应用起作用
     * 非系统亮度
     * 范围：[0,255]
     *
     * @param brightness
     */
    private void setWindowBrightness(int brightness) {
        Timber.i("setWindowBrightness >>> brightness = " + brightness);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The float cast keeps the division from being integer division. Example: 128 gives about
        // 0.502, 255 gives 1.0, and 0 gives 0.0.
        lp.screenBrightness = (float) brightness / 255;
        window.setAttributes(lp);
    }

    private void onSeekStart(int position) {
        Timber.i("onSeekStart >>> position = " + position + "："+getString(R.string.log_seek_start));
    }

    private void onSeekComplete() {
        Timber.i("onSeekComplete >>> " + getString(R.string.log_seek_completed));
    }

    private void onPlayStateSwitch(int playerState)
    {
        Timber.i("onPlayStateSwitch >>> playerState = "+playerState);
    }

    private void onTimExpiredError()
    {
        Timber.i("onTimExpiredError >>>  ");
        FixedToastUtils.show(getApplicationContext(), R.string.log_tim_expired);
    }

    /**
     * 记录点击时间，距上次记录超过1秒时返回true
     */
    private boolean isQuickClicks() {
        long newTime = System.currentTimeMillis();
        // A gap of exactly 1000 ms counts as quick; a rejected click does not update oldTime, so
        // the window is measured from the last accepted click. Example: accepted at 10000,
        // rejected at 10500, accepted at 11001.
        if (newTime - oldTime <= 1000L) {
            return false;
        }
        oldTime = newTime;
        return true;
    }

    private void onStopped()
    {
        Timber.i("onStopped >>>  ");
    }

    private void onChangeQualitySuccess(String finalQuality)
    {
        Timber.i("onChangeQualitySuccess >>>  finalQuality = %s", finalQuality);
    }

    void onChangeQualityFail(int code, String msg) {
        Timber.i("onChangeQualityFail >>>  code = %s, msg = %s", code, msg);
    }


    private void onFirstFrameStart() {
        if(mAliyunVodPlayerView !=null)
        {
            // Debug info comes from the player view; a null map ends the method before the
            // first-frame log.
            Map<String, String> debugInfo = mAliyunVodPlayerView.getAllDebugInfo();
            if(debugInfo ==null)
                return;
            // Each startup stage is logged only when its key exists; its value goes through
            // Double.parseDouble, which throws NumberFormatException on text that is not a number.
            if (debugInfo.get("create_player") != null) {
                double createPts = Double.parseDouble(debugInfo.get("create_player"));
                Timber.i("onFirstFrameStart >>> "+getString(R.string.log_player_create_success));
            }
            if (debugInfo.get("open-url") != null) {
                double openPts = Double.parseDouble(debugInfo.get("open-url"));
                Timber.i("onFirstFrameStart >>> "+getString(R.string.log_open_url_success));
            }
            if (debugInfo.get("find-stream") != null) {
                double findPts = Double.parseDouble(debugInfo.get("find-stream"));
                Timber.i("onFirstFrameStart >>> "+getString(R.string.log_request_stream_success));
            }
            if (debugInfo.get("open-stream") != null) {
                double openStreamPts = Double.parseDouble(debugInfo.get("open-stream"));
                Timber.i("onFirstFrameStart >>> "+getString(R.string.log_start_open_stream));
            }
            Timber.i("onFirstFrameStart >>> "+getString(R.string.log_first_frame_played));
        }
    }

    private void onPrepared() {
        Timber.i("onPrepared >>> "+getString(R.string.log_prepare_success));
        // A successful prepare ends any waiting state, so the retry backoff and the error budget
        // both start over.
        resetRetryTimer();
        mVideoPlayErrorTimes = 0;
    }

    private void onNetUnConnected()
    {
        Timber.i("onNetUnConnected >>> ");
        mCurrentError = ErrorInfo.UnConnectInternet;
    }

    private void onReNetConnected(boolean isReconnect)
    {
        Timber.i("onReNetConnected >>> isReconnect = %s",isReconnect);
        mCurrentError = ErrorInfo.Normal;
    }

    private void onCompletion() {
        Timber.i("onCompletion >>> "+getString(R.string.log_play_completion));
        // Without a purchase requirement, or once the view is gone, completion shows nothing.
        if(ShareMediaInfo.isNeedBuy(mShareMediaInfo) && mAliyunVodPlayerView !=null)
        {
            // Read straight from the share data, which getFreePlayMin would otherwise have
            // guarded; a positive value is shown in the trial-ended message.
            int freePlayMin = mShareMediaInfo.getData().getShareLiveBean().getFreePlayMin();
            if(freePlayMin >0)
                mAliyunVodPlayerView.showBuyView(String.format("您已试看%s分钟\n购买后可观看完整视频",freePlayMin));
            else
                mAliyunVodPlayerView.showBuyView("购买后可观看完整视频");
        }
    }

    private void initAliyunPlayerView() {
        mAliyunVodPlayerView = findViewById(R.id.video_view);
        mAliyunVodPlayerView.setKeepScreenOn(true);
        // The URL is a shared static, so it is cleared here so that a value left by an earlier
        // screen is not played by accident.
        PlayParameter.PLAY_PARAM_URL = DEFAULT_URL;
        // The cache directory lives under the app's own cache area with the fixed name
        // wb_video_cache; 60 * 60 below is 3600.
        File sdDir =  StorageUtils.getIndividualCacheDirectory(this, "wb_video_cache");
        Timber.i("initAliyunPlayerView >>> sdDir = "+sdDir.getAbsolutePath());
        mAliyunVodPlayerView.setPlayingCache(false, sdDir.getAbsolutePath(), 60 * 60, 300);
        mAliyunVodPlayerView.setTheme(AliyunVodPlayerView.Theme.Blue);
        // Auto-play is on from the start, so setLocalSource begins playback once the source is
        // prepared.
        mAliyunVodPlayerView.setAutoPlay(true);
        //监听
        mAliyunVodPlayerView.setOnPreparedListener(new MyPrepareListener(this));
        mAliyunVodPlayerView.setNetConnectedListener(new MyNetConnectedListener(this));
        mAliyunVodPlayerView.setOnCompletionListener(new MyCompletionListener(this));
        mAliyunVodPlayerView.setOnFirstFrameStartListener(new MyFrameInfoListener(this));
        mAliyunVodPlayerView.setOnChangeQualityListener(new MyChangeQualityListener(this));
        mAliyunVodPlayerView.setOnStoppedListener(new MyStoppedListener(this));
        mAliyunVodPlayerView.setmOnPlayerViewClickListener(new MyPlayViewClickListener(this));
        mAliyunVodPlayerView.setOrientationChangeListener(new MyOrientationChangeListener(this));
        mAliyunVodPlayerView.setOnTimeExpiredErrorListener(new MyOnTimeExpiredErrorListener(this));
        mAliyunVodPlayerView.setOnPlayStateBtnClickListener(new MyPlayStateBtnClickListener(this));
        mAliyunVodPlayerView.setOnSeekCompleteListener(new MySeekCompleteListener(this));
        mAliyunVodPlayerView.setOnSeekStartListener(new MySeekStartListener(this));
        mAliyunVodPlayerView.setOnScreenBrightness(new MyOnScreenBrightnessListener(this));
        mAliyunVodPlayerView.setOnErrorListener(new MyOnErrorListener(this));
        // The player view starts from the activity's current brightness so that its gesture begins
        // from the real value.
        mAliyunVodPlayerView.setScreenBrightness(BrightnessDialog.getActivityBrightness(this));
        mAliyunVodPlayerView.setSeiDataListener(new MyOnSeiDataListener(this));
        mAliyunVodPlayerView.setOnShareListener(new MyOnShareClickListener(this));
        mAliyunVodPlayerView.setOnTextSendListener(new MyOnTextSendListener(this));
        mAliyunVodPlayerView.setOnDanmuManageClickListener(new MyOnDanmuManageClickListener(this));
        mAliyunVodPlayerView.setOnBuyClickListener(new MyOnBuyClickListener(this));
        mAliyunVodPlayerView.disableNativeLog();
    }


    private void initCommentListView() {

        mEmptyText = findViewById(R.id.comment_empty_text);
        recyclerView = findViewById(R.id.ptr_recyclerView);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Items are laid out from the top; the newest item at the end is reached by
        // smoothScrollToPosition.
        mLinearLayoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        flCommentViewHeader = findViewById(R.id.ptr_recyclerView_frame);
        flCommentViewHeader.setBackgroundColor(Color.WHITE);
        flCommentViewHeader.setLastUpdateTimeRelateObject(this);
        flCommentViewHeader.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The page request starts 500 ms after the pull begins, so the header has time to
                // show its refreshing state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshBegin();
                    }
                }, 500);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // A pull is allowed only when the list is scrolled to its top, the position at
                // which older items are loaded.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The adapter starts with no items; pages and live messages are added through addAll and
        // add.
        alivcCommentListAdapter = new AlivcCommentListAdapter(this, null);
        recyclerView.setAdapter(alivcCommentListAdapter);

    }


    private void refreshBegin()
    {
        Timber.i("onRefreshBegin >>> ");
        // Recorded before the request so that onRefreshComplete can work out how many items this
        // pull added.
        mRefreshBeforeCount = alivcCommentListAdapter.getItemCount();
        // With no cursor there is no older page to ask for, so the spinner is ended at once.
        if(!TextUtils.isEmpty(mNextPageCursorId))
            getRecentDanmu(mNextPageCursorId);
        else
            onRefreshComplete();
    }

    private void initInputView() {

        Timber.i("initInputView >>> ");
        final EditText input = findViewById(R.id.comment_input_edittext);
        final TextView sendBtn = findViewById(R.id.comment_send_btn);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button turns dark grey while there is text and light grey when the
                // field is empty.
                if (editable.toString().length() > 0) {
                    sendBtn.setTextColor(Color.parseColor("#404040"));
                } else {
                    sendBtn.setTextColor(Color.parseColor("#888888"));
                }
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TextUtils.isEmpty(input.getText().toString()))
                    return;
                // Length counts UTF-16 units, so a character outside the basic plane uses two of
                // the 30 allowed.
                if(input.getText().toString().length() >30)
                {
                    ToastUtils.show(AliyunPlayerActivity.this, "弹幕字数最多30字");
                    return;
                }

                // When the socket is down, the text stays in the field so the user can send it
                // again after the reconnect started by isDanmuServiceConnected.
                if(isDanmuServiceConnected())
                {
                    sendDanmu(input.getText().toString());
                    KeyBoardUtil.hideKeyBoard(AliyunPlayerActivity.this);
                    // Cleared only after a send; the keyboard is hidden first.
                    input.setText("");
                }
            }
        });
    }

    private void sendDanmu(String text)
    {
        long videoPosition = mAliyunVodPlayerView.getCurrentPosition();
        String danmuType = "zb";
        // Messages sent while the status is livestart are typed zb, and all others are typed db.
        if(TextUtils.equals(mPlayVideoStatus, "livestart"))
            danmuType="zb";
        else
            danmuType = "db";
        Timber.i("sendDanmu >>> text = "+text+", videoPosition = "+videoPosition+", type = "+danmuType);
        if(!TextUtils.isEmpty(text))
        {
            JSONObject msgJson = new JSONObject();
            try {
                msgJson.put("text",text);
                // The player position is read again here, so the sent time may differ slightly
                // from the logged one.
                msgJson.put("videoTime",mAliyunVodPlayerView.getCurrentPosition());
                msgJson.put("type",danmuType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent as one JSON string on the shared socket; empty text never reaches this point.
            DanmuWsService.getInstance().sendString(msgJson.toString());
        }

    }

    private void initDanmuService()
    {
        // The singleton service is tied to this activity here; onDestroy later calls disconnect on
        // the same instance.
        DanmuWsService.getInstance().registerReceiver(this);
        DanmuWsService.getInstance().setCallback(new DanmuWsService.MessageHandler() {
            @Override
            public void handleMessage(String message) {
                onhandleDanmuMessage(message);
            }

            @Override
            public void handleMessage(String message, int channelId) {

            }


        }, new DanmuWsService.StatusHandler() {


            @Override
            public void handleStatus(DanmuWsService.ConnectionStatus connectionStatus) {
                // Only CONNECTED is handled, and it refreshes the viewer count; other statuses are
                // ignored.
                switch (connectionStatus)
                {
                    case CONNECTED:
                        onConnected();
                        break;
                }
            }
        });
    }

    private void onConnected()
    {
        Timber.i("onConnected >>> ");
        // Each connect refreshes the viewer count at once, in addition to the 3-minute schedule.
        getChannelUsersCount();
    }

    private void onhandleDanmuMessage(final String message)
    {
        Timber.i("onhandleDanmuMessage >>> message = "+message);
        // The list, the scroll and the overlay are views, so the message is handled on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ErrorBean errorBean = ErrorBean.getErrorBean(message);
                // A message with no error bean or a code of 0 or less is treated as a comment; a
                // positive code is a server notice.
                if(errorBean==null || errorBean.getCode()<=0)
                {
                    AlivcCommentListBean alivcCommentListBean = AlivcCommentListBean.getAlivcCommentListBean(message);
                    // Comments with empty text are dropped and change neither the list nor the
                    // overlay.
                    if(!TextUtils.isEmpty(alivcCommentListBean.getText()))
                    {
                        alivcCommentListAdapter.add(alivcCommentListBean);
                        smoothScrollToPosition();
                        setEmptyTextVisible();
                        if(mAliyunVodPlayerView !=null)
                            mAliyunVodPlayerView.addDanmaku(alivcCommentListBean.getText());
                    }
                }
                else
                {
                    // Only toastShort notices are shown; notices of any other type are ignored.
                    if(TextUtils.equals(errorBean.getNotifyType(), "toastShort"))
                    {
                        ToastUtils.show(AliyunPlayerActivity.this, errorBean.getDisplayMessage());
                    }
                }
            }
        });
    }



    @Override
    protected void onResume() {
        Timber.i("onResume >>> ");
        super.onResume();
        // Coming back to the front re-applies the layout for the current orientation, then turns
        // auto-play back on before resuming the player.
        mIsInBackground = false;
        updatePlayerViewMode();
        if (mAliyunVodPlayerView != null) {
            mAliyunVodPlayerView.setAutoPlay(true);
            mAliyunVodPlayerView.onResume();
        }
    }

    @Override
    protected void onStop() {
        Timber.i("onStop >>> ");
        super.onStop();
        mIsInBackground = true;
        if (mAliyunVodPlayerView != null) {
            // Auto-play is turned off before the player stops, so a source prepared while in the
            // background does not start on its own.
            mAliyunVodPlayerView.setAutoPlay(false);
            mAliyunVodPlayerView.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.i("onConfigurationChanged >>> ");
        super.onConfigurationChanged(newConfig);
        updatePlayerViewMode();
    }

    @Override
    protected void onDestroy() {
        Timber.i("onDestroy >>> ");
        if (mAliyunVodPlayerView != null) {
            // The field is set to null after destroy, so async replies that check it do nothing
            // once the screen is gone.
            mAliyunVodPlayerView.onDestroy();
            mAliyunVodPlayerView = null;
        }
        if(mChannelUsersCountHandler !=null && mViewCountRunnable!=null)
        {
            // Pending viewer count runs are removed and the handler set to null, so the runnable
            // cannot post itself again.
            mChannelUsersCountHandler.removeCallbacks(mViewCountRunnable);
            mChannelUsersCountHandler = null;
        }

        if(mRetryHandler !=null && mRetryRunnable !=null)
        {
            // Removes a pending retry; the retry handler field itself is kept.
            mRetryHandler.removeCallbacks(mRetryRunnable);
        }

        // The socket is a singleton, so it must be closed here or it would stay open after the
        // screen is gone.
        DanmuWsService.getInstance().disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Timber.i("onKeyDown >>> ");
        if (mAliyunVodPlayerView != null) {
            // When the player view returns false, the activity's default key handling is skipped,
            // so for example a back press it does not allow won't leave the screen.
            if (!mAliyunVodPlayerView.onKeyDown(keyCode, event)) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 根据屏幕模式更新UI
     */
    private void updatePlayerViewMode() {

        if (mAliyunVodPlayerView != null) {

            int orientation = getResources().getConfiguration().orientation;

            Timber.i("updatePlayerViewMode >>> orientation = "+orientation);
            // Portrait leaves fullscreen and sizes the player to 16:9 of the screen width.
            // Example: a width of 1080 gives 1080 * 9 / 16 = 607.5, cast down to 607.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                mAliyunVodPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // The cast requires the player view's parent to be a LinearLayout; the size is
                // changed on the existing params object.
                LinearLayout.LayoutParams aliPlayerViewParams = (LinearLayout.LayoutParams) mAliyunVodPlayerView.getLayoutParams();
                aliPlayerViewParams.height = (int) (ScreenUtils.getWidth(this) * 9.0f / 16);
                aliPlayerViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // Landscape hides the status and navigation bars except on devices matched by
                // isStrangePhone, which keep their bars but still get a full-size player.
                if (!isStrangePhone()) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    mAliyunVodPlayerView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                LinearLayout.LayoutParams aliPlayerViewParams = (LinearLayout.LayoutParams) mAliyunVodPlayerView.getLayoutParams();
                aliPlayerViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                aliPlayerViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs again whenever focus returns, for example after a dialog closes, so the immersive
        // flags are applied again in landscape.
        updatePlayerViewMode();
    }

}
