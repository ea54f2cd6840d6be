/*
 * A full-size overlay for audio playback. It inflates a layout holding an animated GIF and a
 * button, and it starts hidden. It is shown or hidden through setMusicVisibility, which the
 * button's click also calls to hide it. It implements the player theme interface but ignores the
 * theme passed in.
 */
package com.calnovan.modules.aliyunplayer.view.visualizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnovan.R;
import com.calnovan.common.utils.WBGlideUtils;
import com.calnovan.modules.aliyunplayer.theme.ITheme;
import com.calnovan.modules.aliyunplayer.widget.AliyunVodPlayerView;

public class AudioMusicView extends RelativeLayout implements ITheme {
    private View mAudioMusic;
    public AudioMusicView( Context context) {
        super(context);
        init();
    }
    public AudioMusicView( Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public AudioMusicView( Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout is inflated with no parent, so its root's own layout params are dropped; the
        // next line attaches it with match-parent params instead.
        mAudioMusic = ((LayoutInflater) getContext().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alivc_audio_music, null);
        this.addView(mAudioMusic, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img_music = findViewById(R.id.img_music);
        WBGlideUtils.loadGif(getContext(), img_music, R.drawable.abc);

        // Clicking the button hides this whole overlay, not only the inflated child.
        findViewById(R.id.btn_music).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMusicVisibility(GONE);
            }
        });
        // Starts hidden, so the overlay appears only after a caller passes VISIBLE.
        setMusicVisibility(View.GONE);
    }
    public void setMusicVisibility(int musicVisibility) {

        // Only for VISIBLE are match-parent params re-applied to both this view and the inflated
        // child, so the overlay again fills its parent; GONE and INVISIBLE skip this and just
        // change visibility.
        if (musicVisibility == View.VISIBLE) {
            this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mAudioMusic.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        this.setVisibility(musicVisibility);

    }

    @Override
    public void setTheme(AliyunVodPlayerView.Theme theme) {

    }
}
