/*
 * Starts PhotoFragmentActivity under Robolectric and checks that it hosts a PhotoFragment whose
 * view is a grid with an "add" cell first. It also checks that storage is requested with code 1. A
 * result for that code is expected to leave cached pictures alone with a toast on denial, and to
 * delete them on a grant.
 */
package com.ixriza.sdk.component.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentActivityTest {

    /**
     * Both storage permissions, passed in this order to every permission result below.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The activity shows the grid fragment, which asks for storage with code 1; a grant clears the cache. */
    @Test
    public void showsPhotoFragmentAndItsPermissionResultClearsTheCache() throws Exception {
        PhotoFragmentActivity activity = Robolectric.buildActivity(PhotoFragmentActivity.class).setup().get();
        // The fragment is found by the tag "picture" and must be the same instance the activity
        // keeps in photoFragment.
        PhotoFragment fragment = (PhotoFragment) activity.getSupportFragmentManager().findFragmentByTag("picture");
        assertEquals(activity.photoFragment, fragment);
        // The fragment's view sits directly inside the tab_content container.
        assertEquals(activity.findViewById(R.id.tab_content), fragment.getView().getParent());
        RecyclerView grid = (RecyclerView) fragment.getView();
        assertTrue(grid.getLayoutManager() instanceof FullyGridLayoutManager);
        // The first grid child is a TextView showing the sdk_photo_add string.
        assertEquals(activity.getString(R.string.sdk_photo_add), ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // An empty file in the app's external Pictures directory, the cache a grant is expected to
        // clear.
        File cached = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "old.jpg");
        assertTrue(cached.createNewFile());
        // With both permissions denied, the file stays and the latest toast shows
        // picture_jurisdiction.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(cached.exists());
        assertEquals(activity.getString(R.string.picture_jurisdiction), ShadowToast.getTextOfLatestToast());
        // A grant with the same request code deletes the file.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(cached.exists());
    }
}
