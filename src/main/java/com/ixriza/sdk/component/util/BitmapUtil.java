/*
 * Decodes an image file at a power-of-two subsample that fits the given box and re-encodes it as
 * JPEG at quality 90, reading the bounds first so the full-size pixels are never loaded.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public class BitmapUtil {

    /**
     * The image file as JPEG bytes, scaled down by powers of two until it fits in maxWidth x maxHeight.
     */
    public static byte[] getBytes(Context context, String path, int maxWidth, int maxHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image in a 1080x1920 box gives 4000/2 = 2000, still too wide, then
        // 4000/4 = 1000, so the sample is 4 and the decode is about 1000x750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
