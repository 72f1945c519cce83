package com.ixriza.sdk.component.pictureselector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Re-encodes an image file as JPEG bytes that fit a maximum width and height (pixels) and a
 * maximum size (KB, the unit the compressor threshold of PicturePress uses).
 */
public class ImageCompressor {

    private static final int QUALITY_STEP = 10;
    private static final float SCALE_STEP = 0.8f;

    /**
     * Returns null when the file cannot be decoded as an image. The quality is lowered first; when
     * even the lowest quality is too big, the picture is scaled down further.
     */
    public static byte[] compress(String path, int maxWidth, int maxHeight, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The largest power of two that keeps the decoded picture at least as big as its fit.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        long maxBytes = maxSize * 1024L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
            int quality = 100;
            do {
                out.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                quality -= QUALITY_STEP;
            } while (out.size() > maxBytes && quality > 0);
            if (scaled != bitmap) {
                scaled.recycle();
            }
            if (out.size() <= maxBytes || (width == 1 && height == 1)) {
                bitmap.recycle();
                return out.toByteArray();
            }
            scale *= SCALE_STEP;
        }
    }
}
