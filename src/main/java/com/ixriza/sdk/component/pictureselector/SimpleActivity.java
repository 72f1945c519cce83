/*
 * Full-screen activity that runs the library picture selector on behalf of PictureSelector.open.
 * onCreate reads the media type, selection limit and compression flag from SPUtils and registers a
 * receiver for the "BACK_LISTEN" broadcast. It then either starts the selector or asks for storage
 * permission, in which case onRequestPermissionsResult starts it. Results, a back broadcast and
 * the permission outcome are all reported through the static PictureSelector.callback, so open
 * must have set it first.
 */
package com.ixriza.sdk.component.pictureselector;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureParameterStyle;
import com.ixriza.sdk.component.util.LogUtil;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.tools.SPUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleActivity extends AppCompatActivity {

    public int mediaType;
    public int maxSelectNum;
    public boolean isPress;
    public static final String TAG = SimpleActivity.class.getSimpleName();

    public static final int REQUEST_PERMISSION = 0;
    /**
     * Stays true until a permission outcome is reported. It is cleared under the class lock, so
     * hasPermission fires at most once per instance.
     */
    public boolean waitingPermission = true;
    public PictureParameterStyle style;


    /**
     * On a "BACK_LISTEN" broadcast the caller gets null paths and the activity closes. The
     * receiver is registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BACK_LISTEN".equals(action)) {
                PictureSelector.callback.getPaths(null);
                SimpleActivity.this.finish();
            }
        }
    };

    // Builds the UI style handed to the picture selector.
    private void applyStyle() {
        style = new PictureParameterStyle();

        style.isChangeStatusBarFontColor = false;
        style.isOpenCompletedNumStyle = false;
        style.isOpenCheckNumStyle = true;
        style.pictureStatusBarColor = ContextCompat.getColor(this, R.color.picture_color_toolbar);
        style.pictureTitleBarBackgroundColor = ContextCompat.getColor(this, R.color.picture_color_toolbar);
        style.pictureTitleUpResId = R.drawable.picture_icon_new_up;
        style.pictureTitleDownResId = R.drawable.picture_icon_new_down;
        style.pictureFolderCheckedDotStyle = R.drawable.picture_orange_oval;
        style.pictureTitleTextColor = ContextCompat.getColor(this, R.color.picture_color_toolar_font);
        style.pictureCancelTextColor = ContextCompat.getColor(this, R.color.app_color_white);
        style.pictureCheckedStyle = R.drawable.checkbox_num_selector;
        style.pictureBottomBgColor = ContextCompat.getColor(this, R.color.picture_color_select_buttom);
        style.pictureCheckNumBgStyle = R.drawable.num_oval_select_blue;
        style.picturePreviewTextColor = ContextCompat.getColor(this, R.color.picture_color_white);
        style.pictureUnPreviewTextColor = ContextCompat.getColor(this, R.color.picture_color_grey_noclick);
        style.pictureCompleteTextColor = ContextCompat.getColor(this, R.color.picture_color_white);
        style.pictureUnCompleteTextColor = ContextCompat.getColor(this, R.color.picture_color_grey_noclick);
        style.pictureOriginalControlStyle = R.drawable.picture_original_blue_checkbox;
        style.picturePreviewBottomBgColor = ContextCompat.getColor(this, R.color.picture_color_black_10);
        style.pictureOriginalFontColor = ContextCompat.getColor(this, R.color.app_color_blue);
        style.pictureExternalPreviewDeleteStyle = R.drawable.picture_icon_delete;
        style.pictureExternalPreviewGonePreviewDelete = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // applyStyle must run before startSelector can be reached, because startSelector passes
        // the style to the library.
        applyStyle();
        // These defaults match PictureSelector.open: type PictureMimeType.ofImage(), up to 4 items, compression on.
        mediaType = SPUtils.getInstance().getInt("MEDIA_TYPE", PictureMimeType.ofImage());
        maxSelectNum = SPUtils.getInstance().getInt("SELECT_MAX_NUM", 4);
        isPress = SPUtils.getInstance().getBoolean("IS_PRESS", true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("BACK_LISTEN");
        // The receiver is registered before the permission check, so it is active from the start,
        // including while permission is being requested.
        registerReceiver(backReceiver, filter);
        // Without permission the selector is not started here; onRequestPermissionsResult starts
        // it once both permissions are granted.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
        else {
            this.startSelector(mediaType, maxSelectNum, isPress);
        }
    }

    /**
     * Any other orientation, including landscape and undefined, counts as not portrait.
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver does not stay registered to a
        // destroyed activity.
        unregisterReceiver(backReceiver);
    }

    public void finishSelf() {
        this.finish();
    }

    // Wraps the selected paths as {"picturePath": [...]}, or an empty string value when there are none.
    public String toJson(List<String> paths) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            if (paths == null || paths.size() == 0) {
                LogUtil.i(TAG, "list is null or list.size() is zero");
                object.put("picturePath", "");
                String json = object.toString();
                LogUtil.i(TAG, "object.toString is:" + json);
                return object.toString();
            }
            // For example, ["a.jpg","b.jpg"] becomes {"picturePath":["a.jpg","b.jpg"]}, and any
            // JSON error returns an empty string instead.
            for (int i = 0; i < paths.size(); i++) {
                array.put(i, paths.get(i));
            }
            object.put("picturePath", array);
            String json = object.toString();
            LogUtil.i(TAG, "result is :" + json);
            return json;
        } catch (Exception e) {
            LogUtil.e(TAG, "has error");
            return "";
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true. From API 23 both
     * write and read storage must be granted.
     */
    public boolean hasStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWrittenPermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadPermission = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasWrittenPermission != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            } else if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    public void requestStoragePermission() {
        // Both permissions are asked for in one request, and the answers come back to
        // onRequestPermissionsResult with REQUEST_PERMISSION.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Every entry is visited. The selector starts at the last entry once all are
                // granted; any denial shows the toast and finishes the activity.
                for (int i = 0; i < permissions.length; i++) {
                    // For example, results [GRANTED, GRANTED] start the selector at index 1.
                    // Results [DENIED, GRANTED] report false, toast and finish at index 0, and at
                    // index 1 waitingPermission is already false, so the selector never starts.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED && i == permissions.length - 1){
                        synchronized(SimpleActivity.class) {
                            if (this.waitingPermission) {
                                this.waitingPermission = false;
                                // The caller learns about the grant before the selector opens.
                                PictureSelector.callback.hasPermission(true);
                                this.startSelector(this.mediaType, this.maxSelectNum, this.isPress);
                            }
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        synchronized(SimpleActivity.class) {
                            if (this.waitingPermission) {
                                PictureSelector.callback.hasPermission(false);
                                this.waitingPermission = false;
                            }
                        }
                        Toast.makeText(this, this.getString(R.string.sdk_photo_permission_close_tooltip), Toast.LENGTH_SHORT).show();
                        // finish is called for every denied entry, and the loop still continues
                        // over the rest.
                        this.finish();
                    }
                }
                break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void startSelector(int mediaType, int maxSelectNum, boolean press) {
        // Four columns are used in portrait and seven otherwise.
        int span = 4;
        if (!isPortrait(this)) {
            span = 7;
        }

        // Sets multiple selection with between 1 and maxSelectNum items and at most one video.
        // Compression follows the press argument, with a minimum compress size of 50, the same
        // value as PicturePress.COMPRESS_THRESHOLD.
        com.luck.picture.lib.PictureSelector.create(this).openGallery(mediaType).imageEngine(GlideEngine.createGlideEngine()).isWeChatStyle(false).isUseCustomCamera(false).setPictureStyle(style).isWithVideoImage(true).maxSelectNum(maxSelectNum).minSelectNum(1).maxVideoSelectNum(1).imageSpanCount(span).isReturnEmpty(false).isOriginalImageControl(false).selectionMode(PictureConfig.MULTIPLE).previewImage(true).previewVideo(true).enablePreviewAudio(true).isCamera(false).isZoomAnim(true).compress(press).synOrAsy(true).hideBottomControls(false).isGif(true).cutOutQuality(90).minimumCompressSize(50).isAndroidQTransform(true).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> list) {
                List<String> files = new ArrayList<String>();
                // The choice of path follows IS_PRESS read again from SPUtils, not the press
                // argument; both come from the same key, which onCreate also reads.
                boolean isp = SPUtils.getInstance().getBoolean("IS_PRESS", true);
                Iterator<LocalMedia> iterator = list.iterator();
                while (iterator.hasNext()) {
                    LocalMedia media = iterator.next();

                    LogUtil.i(TAG, "是否压缩:" + media.isCompressed());
                    LogUtil.i(TAG, "压缩:" + media.getCompressPath());
                    LogUtil.i(TAG, "原图:" + media.getPath());
                    LogUtil.i(TAG, "是否裁剪:" + media.isCut());
                    LogUtil.i(TAG, "裁剪:" + media.getCutPath());
                    LogUtil.i(TAG, "是否开启原图:" + media.isOriginal());
                    LogUtil.i(TAG, "原图路径:" + media.getOriginalPath());
                    LogUtil.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
                    // Uses the compressed path when compression is on. Otherwise it uses the
                    // Android Q path when SdkVersionUtils.isQ() is true, and the original path if
                    // not.
                    if (isp) {
                        files.add(media.getCompressPath());
                    } else  {
                        if (SdkVersionUtils.isQ()) {
                            files.add(media.getAndroidQToPath());
                        } else {
                            files.add(media.getPath());
                        }
                    }
                }
                // The list has one entry per selected item, in selection order.
                PictureSelector.callback.getPaths(files);
                SimpleActivity.this.finishSelf();
            }

            @Override
            public void onCancel() {
                LogUtil.i(TAG, "PictureSelector Cancel");
            }
        });
    }
}
