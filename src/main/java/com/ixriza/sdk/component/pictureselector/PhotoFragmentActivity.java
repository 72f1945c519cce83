/*
 * Hosts a PhotoFragment in R.id.tab_content under the tag "picture". For the storage request code
 * from PhotoFragment it clears the image cache or shows a toast for each grant result.
 */
package com.ixriza.sdk.component.pictureselector;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.tools.PictureFileUtils;

public class PhotoFragmentActivity extends AppCompatActivity {

    public PhotoFragment photoFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simp);
        // A null bundle means a fresh start, so the fragment is added. After recreation the
        // fragment manager has already restored it, and adding it again would create a second
        // copy.
        if (savedInstanceState == null) {
            photoFragment = new PhotoFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tab_content, photoFragment, "picture")
                    .show(photoFragment)
                    .commit();
        } else {
            // The lookup relies on the same "picture" tag used when the fragment was added.
            photoFragment = (PhotoFragment) getSupportFragmentManager().findFragmentByTag("picture");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes get only the default handling from super.
        if (requestCode == PhotoFragment.REQUEST_STORAGE_PERMISSION) {
            // Each grant result is handled on its own. With mixed results, the cache is deleted once for
            // every granted entry and the toast shows once for every denied one.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    PictureFileUtils.deleteCacheDirFile(this, PictureMimeType.ofImage());
                } else {
                    Toast.makeText(this, getString(R.string.picture_jurisdiction),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
