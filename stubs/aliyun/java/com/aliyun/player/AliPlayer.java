// Stands in for the Aliyun player SDK (not served): the player. It decodes nothing itself; the
// platform's android.media.MediaPlayer does the playing.
package com.aliyun.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;

import java.io.IOException;

public class AliPlayer {

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlayerConfig mConfig = new PlayerConfig();
    private boolean mPrepared = false;
    private Exception mSourceFailure;

    private IPlayer.OnPreparedListener mOnPreparedListener;
    private IPlayer.OnCompletionListener mOnCompletionListener;
    private IPlayer.OnRenderingStartListener mOnRenderingStartListener;
    private IPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IPlayer.OnErrorListener mOnErrorListener;

    AliPlayer() {
        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete();
            }
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mOnRenderingStartListener != null) {
                mOnRenderingStartListener.onRenderingStart();
            }
            return false;
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            // The platform player's what code and extra go out unchanged, whereas the SDK reports
            // errors with its own error codes, so a check for a particular SDK code will not find
            // them here.
            onError(new ErrorInfo(what, String.valueOf(extra), "MediaPlayer error " + what));
            return true;
        });
    }

    private void onError(ErrorInfo errorInfo) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(errorInfo);
        }
    }

    /**
     * Drops the current source. A source the platform player refuses is reported as an error
     * when prepare() is called, as the SDK reports it.
     */
    public void setDataSource(UrlSource source) {
        mPrepared = false;
        mSourceFailure = null;
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(source.getUri());
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            mSourceFailure = e;
        }
    }

    public void prepare() {
        if (mSourceFailure != null) {
            final ErrorInfo errorInfo = new ErrorInfo(MediaPlayer.MEDIA_ERROR_UNKNOWN, "", String.valueOf(mSourceFailure));
            mHandler.post(() -> onError(errorInfo));
            return;
        }
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    /**
     * Playing again takes setDataSource and prepare.
     */
    public void stop() {
        mPrepared = false;
        mMediaPlayer.reset();
    }

    public void seekTo(long position) {
        mMediaPlayer.seekTo((int) position);
    }

    public void release() {
        mPrepared = false;
        mMediaPlayer.release();
    }

    /**
     * In ms; 0 until prepared.
     */
    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * In ms; 0 until prepared.
     */
    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public MediaInfo getMediaInfo() {
        return new MediaInfo((int) getDuration());
    }

    /**
     * Kept for the caller; the platform player has no delay or SEI setting.
     */
    public PlayerConfig getConfig() {
        return mConfig;
    }

    public void setConfig(PlayerConfig config) {
        // The config is only stored and nothing here reads its fields, whereas the SDK applies a
        // config it is given, such as mMaxDelayTime, to playback.
        mConfig = config;
    }

    public void setDisplay(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnRenderingStartListener(IPlayer.OnRenderingStartListener l) {
        mOnRenderingStartListener = l;
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Nothing is decoded here, so no SEI data ever arrives.
     */
    public void setOnSeiDataListener(IPlayer.OnSeiDataListener l) {
    }
}
