package com.ixriza.sdk.component.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

/**
 * Loads images through Glide and its caches.
 */
public class IxriZaImageLoader {

    public static final int TYPE_FILE = 1;
    public static final int TYPE_BITMAP = 2;

    private static volatile IxriZaImageLoader instance;

    private final Context context;

    private IxriZaImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static IxriZaImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (IxriZaImageLoader.class) {
                if (instance == null) {
                    instance = new IxriZaImageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Blocks until the image is loaded: a {@link android.graphics.Bitmap} for {@link #TYPE_BITMAP},
     * else the cached {@link java.io.File}. Must not run on the main thread.
     */
    public Object downloadWithSync(int type, Context context, String url) throws ExecutionException, InterruptedException {
        Context loadContext = context == null ? this.context : context;
        if (type == TYPE_BITMAP) {
            return Glide.with(loadContext).asBitmap().load(url).submit().get();
        }
        return Glide.with(loadContext).asFile().load(url).submit().get();
    }
}
