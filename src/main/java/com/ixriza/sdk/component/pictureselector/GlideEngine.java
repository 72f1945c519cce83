/*
 * Implements the picture picker's ImageEngine with Glide, used as one lazily created shared
 * instance. Grid and folder thumbnails are decoded at 200 by 200 pixels and center-cropped, while
 * the plain loader shows the full image. The preview loader decodes a bitmap and decides per image
 * whether to show it in the ordinary ImageView or in the subsampling view. It also reports load
 * start and end to the picker's callback.
 */
package com.ixriza.sdk.component.pictureselector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The image engine the picker draws its grid, folders and previews with, loading through Glide.
 */
public class GlideEngine implements ImageEngine {

    private static final int THUMB_SIZE = 200;
    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * The check and the creation sit under one lock, so concurrent first calls share one instance.
     */
    public static GlideEngine createGlideEngine() {
        synchronized (GlideEngine.class) {
            if (instance == null) {
                instance = new GlideEngine();
            }
        }
        return instance;
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Preview: a long image goes to the subsampling view, any other to the plain one; the callback
     * shows the loading state while the bitmap comes.
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        Glide.with(context).asBitmap().load(url).into(new BitmapImageViewTarget(imageView) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // A failure only hides the loading state; super shows the error drawable, if any,
                // in the plain view.
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void setResource(@Nullable Bitmap resource) {
                if (callback != null) {
                    callback.onHideLoading();
                }
                if (resource == null) {
                    return;
                }
                // With no long view every image counts as short, which also keeps the isLong
                // branch from touching a null view.
                boolean isLong = longImageView != null && MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                // Exactly one of the two views is left visible.
                view.setVisibility(isLong ? View.GONE : View.VISIBLE);
                if (longImageView != null) {
                    longImageView.setVisibility(isLong ? View.VISIBLE : View.GONE);
                }
                if (isLong) {
                    longImageView.setQuickScaleEnabled(true);
                    longImageView.setZoomEnabled(true);
                    longImageView.setImage(ImageSource.cachedBitmap(resource));
                } else {
                    view.setImageBitmap(resource);
                }
            }
        });
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // asBitmap decodes only a still frame, so an animated GIF shows still here but can animate
        // in the grid loader below.
        Glide.with(context).asBitmap().load(url).override(THUMB_SIZE, THUMB_SIZE).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide.with(context).load(url).override(THUMB_SIZE, THUMB_SIZE).centerCrop().into(imageView);
    }
}
