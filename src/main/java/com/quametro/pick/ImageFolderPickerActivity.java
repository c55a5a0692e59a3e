/*
 * Lets the user pick images from albums and returns their file paths to the caller as a String
 * array under "all_path". On API 23 and above it first needs the storage read permission before it
 * places an ImageFolderGalleryFragment in the container. After a denial it asks again while the
 * system still allows asking, and closes otherwise. The menu is built in two steps:
 * onPrepareOptionsMenu captures it, then onResume shows either a cancel item or a count of the
 * static ImageFolderGalleryFragment.mCurrentSelectedImages list. Results from a child screen
 * started with request code 1000 or 1001 are passed back unchanged.
 */
package com.quametro.pick;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.quametro.R;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.util.FileProvider7;

import java.util.ArrayList;
import java.util.Locale;

public class ImageFolderPickerActivity extends CommonActionBarActivity {

    public ImageFolderGalleryFragment fragment;

    /**
     * Intent action read at creation; it is copied onto the result Intent when the selection is
     * confirmed.
     */
    public String action;

    /**
     * Menu captured in onPrepareOptionsMenu; while it is null, onResume leaves the menu alone.
     */
    public Menu mMenu;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == 100) return;

        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 || requestCode == 1001) {
                String[] paths = data.getStringArrayExtra("all_path");
                Intent intent = new Intent().putExtra("all_path", paths);
                setResult(RESULT_OK, intent);
                finish();
            }
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagefolderpicker);


        if (getIntent() != null) {
            action = getIntent().getAction();
            boolean isVideo = getIntent().getBooleanExtra("isVideo", false);
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            TextView txtTitle = (TextView) actionBar.getCustomView().findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.string_albums);
        }

        // Below API 23 storage access is granted at install time, so the gallery is shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ImageFolderPickerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                replaceFragment();
            }
        } else {
            replaceFragment();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1) {
            ArrayList<MediaStoreData> mCurrentSelectedImages = ImageFolderGalleryFragment.mCurrentSelectedImages;
            String[] paths = new String[mCurrentSelectedImages.size()];
            for(int i=0; i<paths.length; i++){
                MediaStoreData data = mCurrentSelectedImages.get(i);
                paths[i] = FileProvider7.getUriRealPath(this, data.uri);
            }
            Intent intent = new Intent().putExtra("all_path", paths);
            intent.setAction(action);
            setResult(RESULT_OK, intent);
        }
        finish();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        // Only a cancel item is added here, and only to an empty menu. onResume replaces it once mMenu has been captured.
        if (mMenu.size() == 0) {
            MenuItem item = mMenu.add(0, 0, 0, this.getString(R.string.string_cancel));
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is the storage permission request code
        if (requestCode == 0) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                replaceFragment();
            }
            else {
                Toast.makeText(ImageFolderPickerActivity.this, getString(R.string.string_storage_permission_is_required), Toast.LENGTH_LONG).show();
                // A denial asks again while the system still allows asking, so no gallery fragment
                // is shown until the permission is granted. Otherwise the picker closes.
                if (ActivityCompat.shouldShowRequestPermissionRationale(ImageFolderPickerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestStoragePermission();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mMenu != null) {
            mMenu.clear();
            if (ImageFolderGalleryFragment.mCurrentSelectedImages != null && ImageFolderGalleryFragment.mCurrentSelectedImages.size() > 0) {
                String label = getString(R.string.string_selected);
                String noti = String.format(Locale.getDefault(), "%s(%d)", label, ImageFolderGalleryFragment.mCurrentSelectedImages.size());
                MenuItem item = mMenu.add(0, 1, 0, noti);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }else {
                MenuItem item = mMenu.add(0, 0, 0, this.getString(R.string.string_cancel));
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

    }

    /**
     * Creates a new gallery fragment on each call and replaces whatever the container holds. It is
     * called only once the permission is known to be granted.
     */
    public final void replaceFragment() {
        fragment = new ImageFolderGalleryFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Uses request code 0, the code that onRequestPermissionsResult checks.
     */
    public final void requestStoragePermission() {
        ActivityCompat.requestPermissions(ImageFolderPickerActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                0);
    }

}
