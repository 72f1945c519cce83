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

import com.ixriza.picture.lib.entity.LocalMedia;
import com.ixriza.picture.lib.listener.OnResultCallbackListener;
import com.ixriza.picture.lib.style.PictureParameterStyle;
import com.ixriza.sdk.component.util.LogUtil;

import g.f.a.a.b0;
import g.f.a.a.h0.c;
import g.f.a.a.q0.l_2;
import g.f.a.a.q0.n;
import g.f.b.b.a.k_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks storage permission, opens the picker, reports the chosen paths to
 * PictureSelector.callback, and then finishes.
 */
public class SimpleActivity extends AppCompatActivity {

    public int mediaType;
    public int maxSelectNum;
    public boolean isPress;
    public static final String TAG = SimpleActivity.class.getSimpleName();

    public static final int REQUEST_PERMISSION = 0;
    /**
     * Makes sure hasPermission is reported at most once, even when one result carries several
     * permissions.
     */
    public boolean waitingPermission = true;
    public PictureParameterStyle style;


    public BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BACK_LISTEN".equals(action)) {
                // PictureSelector.callback has to be set by PictureSelector.open before this
                // activity starts, otherwise this dereferences null.
                PictureSelector.callback.getPaths(null);
                SimpleActivity.this.finish();
            }
        }
    };

    // Builds the UI style handed to the picture selector.
    private void applyStyle() {
        style = new PictureParameterStyle();

        style.a = false;
        style.b = false;
        style.c = true;
        style.d = ContextCompat.getColor(this, R.color.picture_color_toolbar);
        style.e = ContextCompat.getColor(this, R.color.picture_color_toolbar);
        style.E = R.drawable.picture_icon_new_up;
        style.F = R.drawable.picture_icon_new_down;
        style.P = R.drawable.picture_orange_oval;
        style.g = ContextCompat.getColor(this, R.color.picture_color_toolar_font);
        style.i = ContextCompat.getColor(this, R.color.app_color_white);
        style.H = R.drawable.checkbox_num_selector;
        style.n = ContextCompat.getColor(this, R.color.picture_color_select_buttom);
        style.O = R.drawable.num_oval_select_blue;
        style.v = ContextCompat.getColor(this, R.color.picture_color_white);
        style.r = ContextCompat.getColor(this, R.color.picture_color_grey_noclick);
        style.o = ContextCompat.getColor(this, R.color.picture_color_white);
        style.p = ContextCompat.getColor(this, R.color.picture_color_grey_noclick);
        style.R = R.drawable.picture_original_blue_checkbox;
        style.y = ContextCompat.getColor(this, R.color.picture_color_black_10);
        style.A = ContextCompat.getColor(this, R.color.app_color_blue);
        style.Q = R.drawable.picture_icon_delete;
        style.S = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is added, so this comes before
        // everything else.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // startSelector reads style, so the style has to be built before the selector can start.
        applyStyle();
        // These defaults match PictureSelector.open: type c.w(), up to 4 items, compression on.
        mediaType = l_2.r().o("MEDIA_TYPE", c.w());
        maxSelectNum = l_2.r().o("SELECT_MAX_NUM", 4);
        isPress = l_2.r().g("IS_PRESS", true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("BACK_LISTEN");
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws, so keep the two together.
        registerReceiver(backReceiver, filter);
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
        else {
            // When permission is already granted, hasPermission is never called; only the request
            // path reports it.
            this.startSelector(mediaType, maxSelectNum, isPress);
        }
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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

    public boolean hasStoragePermission() {
        boolean granted = true;
        // Below API 23, permissions are granted at install time, so the answer is always true.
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
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Every entry is visited. The first grant starts the selector, but any later
                // denial still shows the toast and finishes the activity.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                        // waitingPermission is checked and cleared under the class lock so the
                        // report happens once.
                        synchronized(SimpleActivity.class) {
                            if (this.waitingPermission) {
                                this.waitingPermission = false;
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
                        this.finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void startSelector(int mediaType, int maxSelectNum, boolean press) {
        // Four columns in portrait, seven in any other orientation.
        int span = 4;
        if (!isPortrait(this)) {
            span = 7;
        }

        b0.a(this).l(mediaType).U(k_2.a()).R(false).Q(false).A0(style).S(true).V(maxSelectNum).X(1).W(1).x(span).O(false).N(false).o0(2).e0(true).f0(true).n(true).z(false).T(true).e(press).J0(true).v(false).G(true).l(90).Z(50).H(true).s(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> list) {
                List<String> files = new ArrayList<String>();
                // IS_PRESS is read again here rather than taken from the press argument.
                boolean isp = l_2.r().g("IS_PRESS", true);
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    LocalMedia media = (LocalMedia) iterator.next();

                    LogUtil.i(TAG, "是否压缩:" + media.s());
                    LogUtil.i(TAG, "压缩:" + media.c());
                    LogUtil.i(TAG, "原图:" + media.m());
                    LogUtil.i(TAG, "是否裁剪:" + media.t());
                    LogUtil.i(TAG, "裁剪:" + media.d());
                    LogUtil.i(TAG, "是否开启原图:" + media.u());
                    LogUtil.i(TAG, "原图路径:" + media.l());
                    LogUtil.i(TAG, "Android Q 特有Path:" + media.a());
                    // One path is added per selected item, in the order the picker lists them.
                    if (isp) {
                        files.add(media.c());
                    } else  {
                        if (n.a()) {
                            files.add(media.a());
                        } else {
                            files.add(media.m());
                        }
                    }
                }
                PictureSelector.callback.getPaths(files);
                SimpleActivity.this.finishSelf();
            }

            @Override
            public void onCancel() {
                // Cancelling neither calls the callback nor finishes this activity.
                LogUtil.i(TAG, "PictureSelector Cancel");
            }
        });
    }
}
