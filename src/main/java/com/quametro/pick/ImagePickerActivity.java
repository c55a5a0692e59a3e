/*
 * Shows a gallery of media in a picker screen and returns the chosen items to the caller as file
 * paths. onCreate reads the intent action and bucket name and puts the bucket name in the
 * action-bar title. It installs the gallery fragment only once read-storage permission is held,
 * either at once or through the permission callback. The fragment's selection callbacks rebuild
 * the single action-bar item and copy its selection into the static list
 * ImageFolderGalleryFragment.mCurrentSelectedImages, which onPrepareOptionsMenu also reads.
 * Results are RESULT_OK with an "all_path" array, RESULT_CANCELED from the Cancel item, or code
 * 100 for back and home.
 */
package com.quametro.pick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.util.FileProvider7;

import java.util.List;
import java.util.Locale;

public class ImagePickerActivity extends CommonActionBarActivity implements ImageGalleryFragment.ImageGallerySelectedListener {

    /**
     * Intent action copied in onCreate. Callbacks compare it, ignoring case, with the
     * multiple-pick and single-pick actions, and it is set again on the result intent.
     */
    public String action;
    public String bucketName;
    /**
     * Created by replaceFragment, so it stays null until storage permission is granted. Every
     * callback and sendSelectedItems reads the selection from it.
     */
    public ImageGalleryFragment fragment;
    /**
     * Saved by onPrepareOptionsMenu so the selection callbacks can clear and rebuild the items
     * directly. They depend on the menu having been prepared first.
     */
    public Menu mMenu;

    @Override
    public void onBackPressed() {
        // Result code 100 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
        // tell a back press apart from a cancel.
        setResult(100);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepicker);

        if (getIntent() != null) {
            action = getIntent().getAction();
            getIntent().getBooleanExtra("isVideo", false);
            getIntent().getBooleanExtra("isSocial", false);
            bucketName = getIntent().getStringExtra("bucketName");
        }

        // Custom Action Bar
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_custom);
            TextView txtTitle = supportActionBar.getCustomView().findViewById(R.id.txtTitle);
            txtTitle.setText(bucketName);
        }

        // Runtime permissions exist only from API 23. Returning here leaves the gallery to be
        // added by onRequestPermissionsResult after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            return;
        }

        replaceFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 (Next/Send) and 0 (Cancel) match the items added in onPrepareOptionsMenu and the
        // selection callbacks. Every path reaches finish(), so any item closes the screen after
        // its result is set.
        if (item.getItemId() == 1) {
            sendSelectedItems();
        }
        if (item.getItemId() == 0) {
            setResult(Activity.RESULT_CANCELED);
        }
        if (item.getItemId() == android.R.id.home) {
            setResult(100);
        }
        finish();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenu.clear();
        if (ImageFolderGalleryFragment.mCurrentSelectedImages != null && ImageFolderGalleryFragment.mCurrentSelectedImages.size() > 0) {
            // "%s(%d)" puts the count after the label: one selected item gives the next string
            // followed by "(1)", and three give the send string followed by "(3)".
            String capTitle = String.format(Locale.getDefault(), "%s(%d)", ImageFolderGalleryFragment.mCurrentSelectedImages.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send),
                    ImageFolderGalleryFragment.mCurrentSelectedImages.size());

            MenuItem item = mMenu.add(Menu.NONE, 1, Menu.NONE, capTitle);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = mMenu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.string_cancel));
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 0 matches requestStoragePermission. A denial shows a toast and asks
            // again unless the system no longer shows the request, so the gallery appears only
            // after a grant.
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    replaceFragment();
                } else {
                    Toast.makeText(this, getString(R.string.string_storage_permission_is_required), Toast.LENGTH_LONG).show();
                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestStoragePermission();
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracker may be null, in which case no screen view is reported. Otherwise the screen
        // name is sent on every resume.
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Image Picker Screen", null);
        }
    }

    @Override
    public void onSelected(MediaStoreData data) {
        List<MediaStoreData> list = fragment.getSelected();
        // An empty selection returns before the menu or the static list is touched.
        if(list == null || list.size() == 0){
            return;
        }

        if (action.equalsIgnoreCase("yabb.ACTION_MULTIPLE_PICK")) {
            mMenu.clear();
            String capTitle = String.format(Locale.getDefault(), "%s(%d)", list.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), list.size());
            MenuItem item = mMenu.add(Menu.NONE, 1, Menu.NONE, capTitle);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The contains check keeps the shared list free of duplicates when the same item is
            // reported twice.
            if (!ImageFolderGalleryFragment.mCurrentSelectedImages.contains(data)) {
                ImageFolderGalleryFragment.mCurrentSelectedImages.add(data);
            }
        } else if (action.equalsIgnoreCase("yabb.ACTION_PICK")) {
            // In single pick the first selection ends the screen at once, returning the paths of
            // everything the fragment reports as selected.
            int size = list.size();
            String[] allPath = new String[size];
            for (int i = 0; i < size; i++) {
                String path = FileProvider7.getUriRealPath(this, list.get(i).uri);
                allPath[i] = path;
            }

            Intent intent = new Intent().putExtra("all_path", allPath);
            intent.setAction(action);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onSend() {
        List<MediaStoreData> list = fragment.getSelected();
        // The shared list is replaced wholesale with the fragment's current selection before the
        // result is built and the screen closes.
        ImageFolderGalleryFragment.mCurrentSelectedImages.clear();
        if (list.size() > 0) {
            ImageFolderGalleryFragment.mCurrentSelectedImages.addAll(list);
        }
        sendSelectedItems();
        finish();
    }

    @Override
    public void onUnSelected(MediaStoreData data) {
        // Only multiple pick keeps a running selection; in other modes an unselect changes
        // nothing. When nothing is left selected, the menu falls back to the Cancel item.
        if (action.equalsIgnoreCase("yabb.ACTION_MULTIPLE_PICK")) {
            mMenu.clear();
            List<MediaStoreData> list = fragment.getSelected();
            if (list.size() > 0) {
                String capTitle = String.format(Locale.getDefault(), "%s(%d)", list.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), list.size());
                MenuItem item = mMenu.add(Menu.NONE, 1, Menu.NONE, capTitle);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem item = mMenu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.string_cancel));
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (ImageFolderGalleryFragment.mCurrentSelectedImages.contains(data)) {
                ImageFolderGalleryFragment.mCurrentSelectedImages.remove(data);
            }
        }
    }

    @Override
    public void onUpdated() {
        if (action.equalsIgnoreCase("yabb.ACTION_MULTIPLE_PICK")) {
            mMenu.clear();
            List<MediaStoreData> list = fragment.getSelected();
            if (list.size() > 0) {
                String capTitle = String.format(Locale.getDefault(), "%s(%d)", list.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), list.size());
                MenuItem item = mMenu.add(Menu.NONE, 1, Menu.NONE, capTitle);
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem item = mMenu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.string_cancel));
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Unlike onSelected and onUnSelected, which change one item, this replaces the shared
            // list with the fragment's full selection.
            ImageFolderGalleryFragment.mCurrentSelectedImages.clear();
            if (list.size() > 0) {
                ImageFolderGalleryFragment.mCurrentSelectedImages.addAll(list);
            }
        }
    }

    public final void replaceFragment() {
        // Each call makes a new fragment. The listener is attached before the commit so its
        // callbacks reach this activity. commit() runs the transaction asynchronously.
        fragment = new ImageGalleryFragment();
        fragment.setSelectedListener(this);
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    public final void requestStoragePermission() {
        // Request code 0 is the case handled in onRequestPermissionsResult.
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
    }

    public final void sendSelectedItems() {
        // Sets the result but does not finish; onOptionsItemSelected and onSend call finish()
        // afterwards. The paths keep the order of getSelected, so two selected items give a
        // String[2].
        List<MediaStoreData> list = fragment.getSelected();
        int size = list.size();
        String[] allPath = new String[size];

        for (int i = 0; i < size; i++) {
            String path = FileProvider7.getUriRealPath(this, list.get(i).uri);
            allPath[i] = path;
        }

        Intent intent = new Intent().putExtra("all_path", allPath);
        intent.setAction(action);
        setResult(RESULT_OK, intent);
    }
}
