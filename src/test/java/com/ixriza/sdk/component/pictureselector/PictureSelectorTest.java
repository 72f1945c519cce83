/*
 * Tests PictureSelector's flow from open() through SimpleActivity to the picture library's picker.
 * open() is expected to keep the callback in a static field and write the media type, the maximum
 * count and the compression flag to SPUtils. SimpleActivity asks for storage and reports the
 * outcome through hasPermission. On a grant it fills PictureSelectionConfig and starts
 * PictureSelectorActivity, whose static result listener hands paths to getPaths. The one callback
 * records every call into calls in order, so each position shows which call came when.
 */
package com.ixriza.sdk.component.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureSelectorTest {

    /**
     * Both storage permissions, in the order passed to every permission result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> calls = new ArrayList<>();

    /**
     * hasPermission appends a Boolean and getPaths appends the list, so a test can tell the two
     * calls apart in calls.
     */
    private final PictureSelector.GetPathsCallback callback = new PictureSelector.GetPathsCallback() {
        @Override
        public void getPaths(List<String> paths) {
            calls.add(paths);
        }

        @Override
        public void hasPermission(boolean result) {
            calls.add(result);
        }
    };

    /**
     * Gives a LocalMedia three different paths, so the result shows which of them the selector
     * returned.
     */
    private static LocalMedia media(String path, String compressPath, String androidQPath) {
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        media.setCompressPath(compressPath);
        media.setAndroidQToPath(androidQPath);
        return media;
    }

    /** open() stores the callback and the clamped options, then starts SimpleActivity as a new task. */
    @Test
    public void openClampsTheOptionsAndStartsSimpleActivity() {
        // Type 7 is not kept as given: the stored type is ofImage(). The maximum 9 is stored as 4.
        PictureSelector.open(app, 7, 9, false, callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(PictureMimeType.ofImage(), SPUtils.getInstance().getInt("MEDIA_TYPE"));
        assertEquals(4, SPUtils.getInstance().getInt("SELECT_MAX_NUM"));
        // The read default is true, so false here proves open() wrote the flag.
        assertEquals(false, SPUtils.getInstance().getBoolean("IS_PRESS", true));
        assertEquals(callback, PictureSelector.callback);

        // The video type is kept as given, and a maximum of 0 is stored as 1.
        PictureSelector.open(app, PictureMimeType.ofVideo(), 0, true, callback);
        assertEquals(PictureMimeType.ofVideo(), SPUtils.getInstance().getInt("MEDIA_TYPE"));
        assertEquals(1, SPUtils.getInstance().getInt("SELECT_MAX_NUM"));
    }

    @Test
    public void deniedStorageReportsNoPermissionAndFinishes() {
        PictureSelector.open(app, PictureMimeType.ofImage(), 2, true, callback);
        SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class).setup().get();
        // Setting up the activity requests storage with code 0, the value REQUEST_PERMISSION is
        // used as below.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(SimpleActivity.REQUEST_PERMISSION, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A denial produces only hasPermission(false); getPaths is never called.
        assertEquals(Arrays.asList((Object) false), calls);
        assertEquals(activity.getString(R.string.sdk_photo_permission_close_tooltip), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * A grant opens the library's picker with the chosen type and maximum; what it picks comes
     * back as compressed paths when compression is on, else (API 29+) as the Android Q paths.
     */
    @Test
    public void grantedStorageOpensThePickerAndReturnsThePaths() {
        // The all-media type and a maximum of 3 are within range, so the picker config below
        // carries them unchanged.
        PictureSelector.open(app, PictureMimeType.ofAll(), 3, true, callback);
        ActivityController<SimpleActivity> controller = Robolectric.buildActivity(SimpleActivity.class).setup();
        SimpleActivity activity = controller.get();
        activity.onRequestPermissionsResult(SimpleActivity.REQUEST_PERMISSION, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant first reports hasPermission(true).
        assertEquals(Arrays.asList((Object) true), calls);

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureSelectorActivity.class.getName(), picker.getComponent().getClassName());
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        assertEquals(PictureMimeType.ofAll(), config.chooseMode);
        assertEquals(3, config.maxSelectNum);
        assertTrue(config.isCompress);

        List<LocalMedia> picked = Arrays.asList(media("/a.jpg", "/c/a.jpg", "/q/a.jpg"), media("/b.jpg", "/c/b.jpg", "/q/b.jpg"));
        // Calling the library's static listener directly acts as the picker returning two picked
        // items.
        PictureSelectionConfig.listener.onResult(picked);
        // With compression on, the compressed paths come back in pick order and the activity
        // finishes.
        assertEquals(Arrays.asList("/c/a.jpg", "/c/b.jpg"), calls.get(1));
        assertTrue(activity.isFinishing());

        // The flag is changed between two results and the answer changes with it, so each result
        // reads IS_PRESS at that moment rather than the value given to open().
        SPUtils.getInstance().put("IS_PRESS", false);
        PictureSelectionConfig.listener.onResult(picked);
        assertEquals(Arrays.asList("/q/a.jpg", "/q/b.jpg"), calls.get(2));
        // Destroys the activity once the listener calls are done.
        controller.destroy();
    }
}
