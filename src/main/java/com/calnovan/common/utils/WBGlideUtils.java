/*
 * Glide helper that decodes a drawable resource as an animated GIF into the given ImageView.
 */
package com.calnovan.common.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 图片加载 (Glide)
 */
public final class WBGlideUtils {

    /**
     * 以 gif 加载 drawable 资源
     */
    public static void loadGif(Context context, ImageView imageView, int drawableRes) {
        Glide.with(context).asGif().load(drawableRes).into(imageView);
    }
}
