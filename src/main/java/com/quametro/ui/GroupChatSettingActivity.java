/*
 * Collects the settings for a new group chat: a subject, a public flag and an optional icon, all
 * returned to the caller as extras when Next is tapped. The icon comes from the camera screen or
 * the gallery, and in either case the picture goes through runCropImage into GPUImageEditActivity
 * in avatar mode. Only the edited result becomes savedGroupIcon. Results come back to
 * onActivityResult under codes 3 (camera), 2 (gallery) and 4 (editor). A camera permission request
 * re-enters onClickTake through onRequestPermissionsResult once it is granted.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.manager.YabbManager;
import com.quametro.util.BitmapUtils;
import com.quametro.util.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GroupChatSettingActivity extends CommonActionBarActivity {

    public EditText group_subject;
    public TextView edit_namecounter;
    public ImageView group_icon;
    public RadioGroup radioPrivacy;

    /**
     * Set only after the editor returns. While it is null, no "icon" extra is sent.
     */
    public Bitmap savedGroupIcon = null;

    /**
     * Returns the DATA column of the query's first row, or the URI's own path when the query
     * gives no cursor.
     */
    public String getPath(Uri uri, Activity activity) {

        String[] projection = {MediaStore.MediaColumns.DATA};

        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

        cursor.moveToFirst();

        return cursor.getString(column_index);

    }

    public void onClickDone(){
        // Only changes the soft-input mode so the keyboard stays hidden as the screen closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onClickTake() {
        // Without camera permission, this requests it under code 100 and stops.
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(this, 100, Manifest.permission.CAMERA);
            return;
        }

        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, 3);
    }

    public void onClickGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // The result arrives under request code 2 with the picked item's URI.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.string_select_file)), 2);
    }

    public void onClickAddPhoto() {
        final CharSequence[] items = {getString(R.string.string_take_photo), getString(R.string.string_choose_from_library), getString(R.string.string_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_add_photo);
        // Index 0 takes a photo, 1 opens the gallery, and 2 (cancel) only dismisses the dialog.
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                onClickTake();
            } else if (item == 1) {
                onClickGallery();
            }
            // A RuntimeException from dismiss is printed and swallowed; the chosen action has
            // already been started by then.
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        builder.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, or an unknown request code, is ignored and leaves the current
        // icon unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // The camera screen returns a file path in "image_path". It is passed with copy
                // true, so it goes to the editor without another copy.
                String imagePath = data.getStringExtra("image_path");
                if (imagePath != null) {
                    runCropImage(imagePath, true);
                }
            } else if (requestCode == 2) {
                Uri uri = data.getData();
                if (uri == null) {

                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    String realPath = MediaStorage.getDataColumn(this, uri, null, null);
                    if (TextUtils.isEmpty(realPath)) {
                        // With no path and an authority containing that text, the stream is copied
                        // into a temp photo file, which is then edited with copy true. Other
                        // authorities with no path are dropped.
                        if (uri.getAuthority().contains("com.google.android")) {
                            try {
                                File tempFile = MediaStorage.getInstance().createTempPhotoFile(this);
                                FileInputStream inputStream = MediaStorage.getSourceStream(this, uri);
                                if (MediaStorage.copyToFile(inputStream, tempFile)) {
                                    realPath = tempFile.getAbsolutePath();
                                }
                                inputStream.close();
                                if (realPath != null) {
                                    runCropImage(realPath, true);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        runCropImage(realPath, false);
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    runCropImage(getPath(uri, this), false);
                }

            } else if (requestCode == 4) {
                // This is the editor result. The file is decoded through BitmapUtils with 256 by
                // 256 as the target size, kept and shown, and then deleted because the bitmap now
                // holds the image. On any exception the previous icon stays.
                String imagePath = data.getStringExtra("RESULT_EDIT_IMAGE");
                if (imagePath != null) {
                    try {
                        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(imagePath, 256, 256);
                        savedGroupIcon = bitmap;
                        group_icon.setImageBitmap(bitmap);
                        new File(imagePath).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * When copy is true, path already names a file this screen produced (camera output or a temp
     * copy) and is used as is. When it is false, the file is first copied under "crop_temp_image",
     * and a null copy aborts. The editor opens in avatar mode and replies under code 4.
     */
    public final void runCropImage(String path, boolean copy) {

        if (!copy) {
            path = MediaStorage.getInstance().copyMedia("crop_temp_image", path);
            if (path == null) {
                return;
            }
        }
        Intent intent = new Intent(this, GPUImageEditActivity.class);
        intent.setAction("Photo");
        intent.putExtra("isAvatarMode", true);
        intent.putExtra("imageUri", path);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Shows the Up button and a text title; the title is the upper-cased new-group string.
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            bar.setTitle(getString(R.string.string_new_group).toUpperCase());
        }
        setContentView(R.layout.activity_group_setting);

        group_icon = findViewById(R.id.group_icon);
        group_icon.setImageResource(R.drawable.avatar_noexist);

        radioPrivacy = findViewById(R.id.radioPrivacy);

        group_subject = findViewById(R.id.group_subject);
        group_subject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A subject that starts with a space is cleared entirely, not trimmed: pasting "
                // Team" leaves an empty field. setText calls this watcher again with empty text,
                // which fails the length check and stops.
                if (s.length() > 0) {
                    String value = s.subSequence(0, 1).toString();
                    if (value.equalsIgnoreCase(" ")) {
                        group_subject.setText("");
                    }
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many of 25 characters are left; for example, a 10-character subject
                // reads "15/25".
                edit_namecounter.setText((25 - group_subject.getText().length()) + "/" + 25);
            }
        });

        // This is assigned after the watcher is added. The watcher runs only on later edits, and
        // by then this field is set.
        edit_namecounter = findViewById(R.id.txt_namecounter);

        // The keyboard starts hidden here; onResume then asks for it 200 ms later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        group_icon.setOnClickListener(v -> onClickAddPhoto());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, so clearing it first keeps a single Next item with
        // id 1.
        menu.clear();
        MenuItem item = menu.add(0, 1, 0, R.string.string_next);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported as handled; only Up and Next act.
        switch (id) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            case 1: {
                onClickDone();

                Intent data = new Intent();
                // "public" is true only when radio0 is the checked button. It is false otherwise,
                // including when nothing is checked (-1).
                data.putExtra("public", radioPrivacy.getCheckedRadioButtonId() == R.id.radio0);
                // The subject is trimmed before sending, so leading and trailing spaces are
                // dropped.
                data.putExtra("subject", group_subject.getText().toString().trim());

                if (savedGroupIcon != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The icon is sent inside the intent as JPEG bytes at quality 85.
                    savedGroupIcon.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    data.putExtra("icon", stream.toByteArray());
                }

                setResult(RESULT_OK, data);
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground.
        UiUtils.hideOnScreenKeyboard(this, group_subject);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Only a grant for the first requested permission restarts the camera flow. A denial,
            // or an empty result from a cancelled dialog, shows a toast instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClickTake();
            } else {
                Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        final Handler handler = new Handler();
        // The keyboard is requested for the subject field 200 ms after resume rather than at once;
        // SHOW_IMPLICIT lets the system decline the request.
        handler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(group_subject, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "Group Chat Setting Screen", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
