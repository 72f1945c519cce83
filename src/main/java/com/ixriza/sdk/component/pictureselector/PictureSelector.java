/*
 * Entry point for picking media. open checks its arguments and keeps the callback in the static
 * callback field for SimpleActivity. It then normalizes the options, stores them through SPUtils
 * and starts SimpleActivity, which reports the chosen paths back through that field.
 */
package com.ixriza.sdk.component.pictureselector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.ixriza.sdk.component.util.LogUtil;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.tools.SPUtils;

import java.util.List;
import java.util.Locale;

public class PictureSelector {

    public static final String TAG = PictureSelector.class.getSimpleName();
    /**
     * Holds the callback of the latest open call. SimpleActivity calls it, so it must be set
     * through open before that activity starts.
     */
    public static GetPathsCallback callback;

    public interface GetPathsCallback {
        void getPaths(List<String> paths);

        /**
         * hasPermission reports the outcome of the storage permission request that SimpleActivity
         * makes.
         */
        void hasPermission(boolean restul);
    }

    //判断是否支持从右向左RTL排列
    @SuppressLint({"NewApi"})
    public static boolean isRtl() {
        // Below API 17 this always returns false, since the layout-direction lookup needs that
        // level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }


    public static void open(Context context, int mediaType, int selectMaxNum, boolean isCompress, GetPathsCallback pathsCallback) {
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return;
        }
        if (pathsCallback == null) {
            LogUtil.e(TAG, "callback is null");
            return;
        }
        callback = pathsCallback;
        // An unknown media type falls back to PictureMimeType.ofImage(). The selection limit is clamped to 1..4, so 0
        // becomes 1 and 9 becomes 4.
        if (mediaType != PictureMimeType.ofAll() && mediaType != PictureMimeType.ofImage() && mediaType != PictureMimeType.ofVideo()) {
            mediaType = PictureMimeType.ofImage();
        }
        if (selectMaxNum < 1) {
            selectMaxNum = 1;
        }
        if (selectMaxNum > 4) {
            selectMaxNum = 4;
        }
        // The options are passed through SPUtils under these keys, not on the intent. SimpleActivity
        // reads them back with the same keys.
        SPUtils.getInstance().put("MEDIA_TYPE", mediaType);
        SPUtils.getInstance().put("SELECT_MAX_NUM", selectMaxNum);
        SPUtils.getInstance().put("IS_PRESS", isCompress);
        Intent intent = new Intent(context, SimpleActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
