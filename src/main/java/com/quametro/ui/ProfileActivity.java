/*
 * Lets the user set a nickname and an avatar picture, either while registering or when editing the
 * profile later. An avatar can come from the camera, the gallery, the Facebook profile picture,
 * the avatar already stored on the server, or a photo URL passed in by the launching intent.
 * Camera and gallery images first go through GPUImageEditActivity and come back on request code 4,
 * where they are decoded into savedAvatar. The load callbacks and DoneTask share savedAvatar and
 * needUpload: the Done menu item checks the nickname and whether an avatar is required, then
 * DoneTask uploads the avatar only if needUpload is set, saves the user and finishes with
 * RESULT_OK. The Instagram import toggle stores or clears a token through SettingManager and then
 * pushes the settings with UpdatePrefsTask.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.instagramkit.AuthData;
import com.quametro.instagramkit.AuthListener;
import com.quametro.instagramkit.InstagramManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.util.BitmapUtils;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Profile activity is for register screen  & edit in account setting
 */
public class ProfileActivity extends CommonActionBarActivity {

    /**
     * Filled from the "phone" intent extra in onCreate, so it is null when that extra is absent.
     * DoneTask writes it into userUsername and uses it as the key for the local avatar copy.
     */
    public String userId = "";
    public ImageView avatar;
    /**
     * Assigned only partway through onCreate, after the server avatar load has already started, so
     * the Glide callbacks check it for null before changing its label.
     */
    public ButtonAwesome buttonAdd;
    
    public EditText nickname;
    /**
     * Shows the characters left out of 25, for example "21/25" for a four-letter nickname.
     */
    public TextView edit_namecounter;
    public LinearLayout layout_nickname;

    /**
     * True only when the "from_register" extra is exactly "yes". It chooses the neutral rather
     * than the red background for an empty nickname.
     */
    public boolean isFromRegister = false;

    /**
     * Bitmap shown full-size on tap and sent by DoneTask. Null means no avatar, and the Done item
     * then refuses to continue when the "is_avatar_required" preference is true.
     */
    public Bitmap savedAvatar = null;
    /**
     * Set true for an image returned by the editor, a Facebook picture that is not the silhouette,
     * and a photoUrl from the intent. The cached and server avatars leave it false, so DoneTask
     * does not upload them again.
     */
    public boolean needUpload = false;

    /**
     * Resolves a Uri to a file path. A "file" Uri gives its own path, and any other scheme reads
     * the MediaStore DATA column from the first row. Any RuntimeException gives null, for example
     * a missing column, a null cursor or an empty cursor whose getString throws.
     */
    public String getPath(Uri uri, Activity activity) {
        try {
            if ("file".equalsIgnoreCase(uri.getScheme()))
                return uri.getPath();
            String[] projection = { MediaStore.MediaColumns.DATA };
            // Get the cursor
            Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
            // Retrieve the Image Index
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // Move to first Row
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Registers the login result handler on the inherited callbackManager, which onActivityResult
     * feeds for unmatched request codes. On success it calls onClickFacebook again, which now
     * finds a valid token and fetches the picture.
     */
    public final void initFacebook() {
        // Initialize Facebook
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // A token now exists, so this call goes to the Graph picture request and does not
                // start another login.
                onClickFacebook();
                Toast.makeText(ProfileActivity.this,
                    String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)),
                    Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(ProfileActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(ProfileActivity.this,
                    String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
     * onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result stops here before any branch, so cancelled results also never reach
        // InstagramManager or the Facebook callbackManager below.
        if (resultCode != RESULT_OK)
            return;

        // This request code is handed to InstagramManager and is not handled further here.
        if (requestCode == 6353) {
            InstagramManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
            return;
        } 
        else if (requestCode == 3) { // CAMERA
            
            // CameraActivity returns its file path under "image_path". The path is passed with
            // isSaveFile true, so runCropImage uses it without making a copy.
            String imgPath = data.getStringExtra("image_path");
            if(imgPath != null)
            {
                runCropImage(imgPath, true);
            }
        } 
        else if (requestCode == 2) { // file
            // Gallery pick started by onClickGallery with request code 2.
            Uri fileUri = data.getData();
            if (fileUri != null && "content".equalsIgnoreCase(fileUri.getScheme())) {

                // For content Uris the path is first looked up through the provider's data column.
                String path = MediaStorage.getDataColumn(ProfileActivity.this, fileUri, null, null);
    
                if (TextUtils.isEmpty(path)) {
                    // When no path comes back and the authority contains "com.google.android", the
                    // content is streamed into a new temp photo file, and that file's path is
                    // edited as is.
                    if (fileUri.getAuthority().contains("com.google.android")) {
                        try {
                            File tempPhotoFile = MediaStorage.getInstance().createTempPhotoFile(ProfileActivity.this);
                            FileInputStream fi = MediaStorage.getSourceStream(ProfileActivity.this, fileUri);
                            // The path is replaced by the temp file only when the copy reports
                            // success.
                            if(MediaStorage.copyToFile(fi, tempPhotoFile))
                                path = tempPhotoFile.getAbsolutePath();

                            // Reached only when the copy did not throw. An IOException skips both
                            // the close and the crop.
                            fi.close();
                            if(path != null)
                                runCropImage(path, true);
                            
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // A path resolved through the data column points at the user's own file, so
                    // isSaveFile false makes runCropImage copy it first.
                    runCropImage(path, false);
                }
            } else if (fileUri != null && "file".equalsIgnoreCase(fileUri.getScheme())) {
                // A "file" Uri is resolved by getPath, which returns the Uri's own path in this
                // case.
                String path = getPath(fileUri, ProfileActivity.this);
                if(path != null)
                    runCropImage(path, false);
            }
        } 
        else if (requestCode == 4) {   // edit image
            
            // GPUImageEditActivity returns the edited file's path under "RESULT_EDIT_IMAGE".
            String outputPath = data.getStringExtra("RESULT_EDIT_IMAGE");
            if(outputPath != null) {
                try {
                    // Marks the edited image for upload when DoneTask runs.
                    needUpload = true;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four, so a 1000x1000 image takes
                    // about 2 MB instead of 4 MB.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565; // load a smaller image
                    // savedAvatar keeps the full-resolution decode for upload and for the
                    // full-size viewer.
                    savedAvatar = BitmapFactory.decodeFile(outputPath, opts);

                    // The view gets a separate copy sampled down toward 256x256 for display only.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(outputPath, 256, 256);
                    // set photo
                    avatar.setImageBitmap(bitmap);
                    // The label switches from "add" to "change" once a photo exists.
                    buttonAdd.setText(String.format("%s %s", getString(R.string.fa_camera_retro), getString(R.string.string_change_photo)));

                    // Both bitmaps are already in memory, so the editor's output file is removed.
                    new File(outputPath).delete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other request code is passed to the Facebook SDK's callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void onClickAddPhoto() {
        // Item indices match the switch below: 0 is camera, 1 is gallery, and 2 (cancel) falls
        // into default.
        String[] itemNames = { 
            getString(R.string.string_take_photo), 
            getString(R.string.string_choose_from_library),
            getString(R.string.string_cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_add_photo);

        builder.setItems(itemNames, (dialog, which) -> {
            switch (which) {
                case 0: // take photo
                    onClickTake();
                    break;

                case 1: // pick from mgallery
                    onClickGallery();
                    break;

                default:
                    break;
            }
            // The dialog is dismissed after every choice, and a RuntimeException from the dismiss
            // is only logged.
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        builder.show();
    }

    /**
     * With an unexpired token it asks the Graph API for the user's id and large picture. With no
     * token or an expired one it calls the inherited facebookLogin, whose result reaches the
     * handler set up in initFacebook.
     */
    public void onClickFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken, (jsonObject, response) -> {
                        // The response arrives asynchronously, so nothing is touched once the
                        // activity is finishing or destroyed.
                        if (!ProfileActivity.this.isFinishing()
                                && !ProfileActivity.this.isDestroyed()) {
                            try {
                                // The URL and the is_silhouette flag are both read from
                                // picture.data. Any JSON error is swallowed by the catch below.
                                if(jsonObject.has("picture")) {
                                    final String avatarPath = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                                    final boolean isDefaultAvatar = jsonObject.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");

                                    // The picture is fetched at 200x200, center-cropped and
                                    // without a fade, to match the avatar view.
                                    RequestOptions options = new RequestOptions()
                                            .skipMemoryCache(false)
                                            .override(200, 200)
                                            .centerCrop()
                                            .dontAnimate();

                                    Glide.with(ProfileActivity.this)
                                            .asBitmap()
                                            .load(avatarPath)
                                            .apply(options)
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    // Do something with the bitmap here
                                                    avatar.setImageBitmap(resource);
                                                    // savedAvatar is set from Bitmap.createBitmap of the
                                                    // loaded resource, and is not the view's bitmap
                                                    // reference.
                                                    savedAvatar = Bitmap.createBitmap(resource);
                                                    // A silhouette picture is still shown and kept in
                                                    // savedAvatar, which satisfies the avatar-required
                                                    // check, but it is not uploaded.
                                                    needUpload = !isDefaultAvatar;
                                                }

                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                    // Called when the image load fails
                                                }

                                                @Override
                                                public void onLoadCleared(Drawable placeholder) {
                                                    // Called when the Drawable is cleared
                                                }
                                            });

                                }
                            } catch (Exception e) {
                                // photo fetch error
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Asks only for the id and the large picture.
            parameters.putString("fields", "id, picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            facebookLogin();
        }
    }

    /**
     * Both storage permissions must be held before the picker opens. Otherwise they are requested
     * with code 2, and onRequestPermissionsResult calls this method again once the first grant
     * succeeds.
     */
    public void onClickGallery()
    {
        String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        if(PermissionUtils.hasPermissions(this, PERMISSIONS))
        {
            Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The picker opens inside a chooser, and its result comes back on request code 2 in
            // onActivityResult.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.string_select_file)), 2);
        }
        else
        {
            String[] PERMISSIONS_READ_WRITE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            // We don't have permission so prompt the user
            PermissionUtils.requestPermissions(
                this,
                2,
                PERMISSIONS_READ_WRITE
            );
        }
    }

    /**
     * Opens CameraActivity on request code 3 if the camera permission is held. Otherwise it asks
     * with code 1, which comes back through onRequestPermissionsResult.
     */
    public void onClickTake()
    {
        if(PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA))
        {
            startActivityForResult(new Intent(this, CameraActivity.class), 3);
        }
        else
        {
            // We don't have permission so prompt the user
            PermissionUtils.requestPermissions(
                this,
                1,
                Manifest.permission.CAMERA
            );
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // if not isFromRegister from notification
        String isfromRegister = getIntent().getStringExtra("from_register");
        // Only the exact value "yes" counts as registration here.
        isFromRegister = isfromRegister != null && isfromRegister.equals("yes");

        // Initialize Progress Dialog
        mMaterialDialog = new MaterialDialog(this);

        // Set cancelable
        mMaterialDialog.setCanceledOnTouchOutside(true);

        // The action bar shows an up arrow and a custom layout whose title is the upper-cased
        // "select your photo" string.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setCustomView(R.layout.actionbar_custom);
            View customNav = actionBar.getCustomView();
            TextView customTitle = customNav.findViewById(R.id.txtTitle);
            customTitle.setText(getString(R.string.string_select_your_photo).toUpperCase());
        }

        // The scroll view's background follows the color index currently chosen in ColorManager.
        int colorId = ColorManager.getInstance().getColorIndex();
        findViewById(R.id.scroll).setBackgroundColor(ColorManager.getInstance().getBackgroundColor(colorId));
        
        // initialize
        avatar = findViewById(R.id.profile_avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Starts from the avatar cached by JabberLayer.
        Bitmap bmMyAvatar = JabberLayer.getInstance().getMyAvatar();
        // Any "from_register" extra, not only "yes", discards the cached avatar, so the screen
        // starts with no photo.
        if (isfromRegister != null)
            bmMyAvatar = null;
        savedAvatar = bmMyAvatar;
        // A cached avatar counts as existing but is not uploaded again unless it is replaced.
        needUpload = false;

        if (bmMyAvatar == null) {
            avatar.setImageResource(R.drawable.avatar_noexist);
        } else {
            avatar.setImageBitmap(bmMyAvatar);
        }

        layout_nickname = (LinearLayout)findViewById(R.id.layout_nickname);

        nickname = findViewById(R.id.textview_nickname);
        edit_namecounter = findViewById(R.id.txt_namecounter);

        WeLikeUser currentUser = Connect.getInstance(this).getCurrentUser();

        nickname.setHint(R.string.string_required);

        // An empty username gets the red background, except during registration.
        if (TextUtils.isEmpty(currentUser.userUsername)) {

            layout_nickname.setBackground(isFromRegister ? getResources().getDrawable(R.drawable.edit_bg) :
                    getResources().getDrawable(R.drawable.edit_bg_red));

        } else {
            nickname.setText(StringUtils.firstCapitalName(currentUser.userUsername));
            // The counter is 25 minus the current length, for example "John" gives "21/25".
            edit_namecounter.setText(25 - nickname.getText().length() + "/25");
        }

        // The server avatar is loaded at 120x120. needUpload is left as it is, so this image alone
        // never triggers an upload.
        if (currentUser.userAvatarPath != null && !currentUser.userAvatarPath.equals(""))
        {
            RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .centerCrop()
                .override(120, 120)
                .dontAnimate();

            try {
                Glide.with(this)
                    .asBitmap()
                    .load(currentUser.userAvatarPath)
                    .apply(options)
                    .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Do something with the bitmap here
                        avatar.setImageBitmap(resource);

                        // The server avatar becomes savedAvatar, so it satisfies the
                        // avatar-required check and can be opened in the viewer.
                        savedAvatar = resource;

                        if(buttonAdd != null)
                            buttonAdd.setText(String.format("%s %s", getString(R.string.fa_camera_retro), getString(R.string.string_change_photo)));
                    }
                });
            } catch (RuntimeException e) {
            }
        }

        nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that starts with a space is cleared completely, which fires the watcher
                // again with an empty string.
                if (s.length() > 0) {
                    if (s.subSequence(0, 1).toString().equalsIgnoreCase(" "))
                        nickname.setText("");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes the red "required" background, and the Done item restores it if
                // the trimmed nickname is empty.
                layout_nickname.setBackground(getResources().getDrawable(R.drawable.edit_bg));

                // The counter is updated after every change, with the same 25 minus length rule as
                // in onCreate.
                edit_namecounter.setText(25 - nickname.getText().length() + "/25");
            }
        });

        // The keyboard starts hidden. onResume then shows it for the nickname after a 200 ms
        // delay.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        buttonAdd = findViewById(R.id.button_add_photo);
        buttonAdd.setOnClickListener(view -> {
            onClickAddPhoto();
        });

        // The label reflects only the cached avatar at this point. Later Glide callbacks switch it
        // to "change".
        if (savedAvatar != null) {
            buttonAdd.setText(String.format("%s %s", getString(R.string.fa_camera_retro), getString(R.string.string_change_photo)));
        } else {
            buttonAdd.setText(String.format("%s %s", getString(R.string.fa_camera_retro), getString(R.string.string_add_photo)));
        }

        // Facebook
        Button btnFacebook = (ButtonAwesome) findViewById(R.id.button_facebook);
        // The Facebook button reuses onClickFacebook, which either fetches the picture or starts a
        // login.
        btnFacebook.setText(String.format("%s %s", getString(R.string.fa_facebook), getString(R.string.string_from_facebook)));
        btnFacebook.setOnClickListener(view -> {
            onClickFacebook();
        });

        // Import media
        RelativeLayout layout_importmedia = findViewById(R.id.layout_importmedia);
        // The import row is always made visible here.
        layout_importmedia.setVisibility(View.VISIBLE);

        Button btnImportMedia = (ButtonAwesome) findViewById(R.id.button_import_media);
        btnImportMedia.setText(String.format("%s %s", getString(R.string.fa_instagram), getString(R.string.string_import_media)));
        ButtonAwesome importMediaSwitch = (ButtonAwesome) findViewById(R.id.switch_importmedia);

        // Each tap fills the shared mMaterialDialog with a new dialog_permission view whose text
        // and Yes action depend on whether import is on right now.
        btnImportMedia.setOnClickListener(view -> {
            
            LayoutInflater inflater = LayoutInflater.from(ProfileActivity.this);
            View dialogView = inflater.inflate(R.layout.dialog_permission, null);
            TextView txtMessage = dialogView.findViewById(R.id.txtMessage);

            Button btnNotNow = dialogView.findViewById(R.id.btnNotNow);
            btnNotNow.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();
            });

            Button btnContinue = dialogView.findViewById(R.id.btnContinue);
            btnContinue.setText(R.string.string_yes);

            // When import is on, Yes turns it off. It clears the flag and the token, shows the
            // empty-circle icon and pushes the settings in the background.
            if(SettingManager.getInstance(ProfileActivity.this).getEnableImportInstagram())
            {
                txtMessage.setText(getResources().getString(R.string.string_asking_stop_import_instagram));
                btnNotNow.setText(R.string.string_no);
                btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();

                SettingManager.getInstance(ProfileActivity.this).setEnableImportInstagram(false);
                SettingManager.getInstance(ProfileActivity.this).setInstagramAccessToken(null);

                importMediaSwitch.setText(R.string.fa_circle_thin);
                new UpdatePrefsTask(ProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                });
            }
            else {
                // When import is off, the prompt text comes from the "instagram_message"
                // preference, and the string resource is used when that key is missing.
                String bodyMessage = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("instagram_message", getResources().getString(R.string.string_asking_import_instagram));

                txtMessage.setText(bodyMessage);
                btnNotNow.setText(R.string.string_skip);
                btnContinue.setOnClickListener(view1 -> {
                mMaterialDialog.dismiss();

                // The User is loaded from storage if it is not yet registered, so its id can go
                // into AuthData.
                User yabbUser = User.get();
                if (!yabbUser.isRegistered()) {
                    UserManager.load(ProfileActivity.this, yabbUser);
                }

                try {
                    InstagramManager.getInstance(ProfileActivity.this).authorize(ProfileActivity.this, new AuthData(
                            yabbUser.getId(),
                            "YOUR_INSTAGRAM_APP_ID",
                            "https://app.example/igauth"),
                        new AuthListener() {
                            @Override
                            public void onSuccess(String auth_token) {
                                // An empty token is ignored without a message, which leaves import
                                // off.
                                if (TextUtils.isEmpty(auth_token)) return;

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Authorizing removes the "show_first_instagram_dialog" flag so
                                // that key is no longer set.
                                editor.remove("show_first_instagram_dialog");
                                editor.apply();

                                SettingManager.getInstance(ProfileActivity.this).setEnableImportInstagram(true);
                                SettingManager.getInstance(ProfileActivity.this).setInstagramAccessToken(auth_token);

                                // The switch icon changes to a check only after the token is
                                // stored. UpdatePrefsTask then pushes the new settings.
                                importMediaSwitch.setText(R.string.fa_check_circle);

                                new UpdatePrefsTask(ProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onFailure(String error) {
                                // Failures only show the error text, and the settings stay
                                // unchanged.
                                Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
                });
            }

            // The dialog shows whichever variant was built above, and its Not now button just
            // dismisses it.
            mMaterialDialog.setView(dialogView);
            mMaterialDialog.show();
        });

        // At startup the switch shows a check or an empty circle, depending on the stored import
        // setting.
        if(SettingManager.getInstance(this).getEnableImportInstagram())
        {
            importMediaSwitch.setText(R.string.fa_check_circle);
        }
        else {
            importMediaSwitch.setText(R.string.fa_circle_thin);
        }

        // Tapping opens ViewAvatarActivity only when an avatar exists. savedAvatar is compressed
        // and decoded back, and that decoded bitmap goes in the "avatar" extra along with the user
        // id.
        avatar.setOnClickListener(view -> {
            if (savedAvatar != null)
            {   
                byte[] bmData = BitmapUtils.compress(savedAvatar);

                InputStream inputStream = new ByteArrayInputStream(bmData);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                if (bitmap != null) {
                    Intent intent = new Intent(ProfileActivity.this, ViewAvatarActivity.class);
                    intent.putExtra("user_id", currentUser.userID);
                    intent.putExtra("avatar", bitmap);
                    startActivity(intent);
                }
            }
        });

        // "loginType" defaults to 0, and userId comes from the "phone" extra.
        int loginType = getIntent().getIntExtra("loginType", 0);
        userId = getIntent().getStringExtra("phone");

        // For login types 12, 13 and 14, the intent's "name" fills the nickname only when the user
        // has none, and the intent's "photoUrl" is loaded as the avatar.
        if(loginType == 12 || loginType == 14 || loginType == 13)
        {
            String nickName = currentUser.userUsername;
            if(nickName == null || nickName.isEmpty())
            {
                nickName = getIntent().getStringExtra("name");
                nickname.setText(StringUtils.firstCapitalName(nickName));
                edit_namecounter.setText(25 - nickname.getText().length() + "/25");
            }

            String photoUrl = getIntent().getStringExtra("photoUrl");
            if(photoUrl != null && !photoUrl.isEmpty())
            {
                // The photo is loaded at its own size with its source data cached on disk, unlike
                // the fixed sizes used for the other avatars.
                RequestOptions options = new RequestOptions()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();

                try {
                    Glide.with(this)
                        .asBitmap()
                        .load(photoUrl)
                        .apply(options)
                        .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Do something with the bitmap here
                            avatar.setImageBitmap(resource);
                            savedAvatar = resource;
                            // This photo did not come from this account's server avatar, so it is
                            // marked for upload.
                            needUpload = true;

                            if(buttonAdd != null)
                                buttonAdd.setText(String.format("%s %s", getString(R.string.fa_camera_retro), getString(R.string.string_change_photo)));
                        }
                    });
                } catch (RuntimeException e) {
                }
            }
        }
        // init facebook
        initFacebook();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated here because onPrepareOptionsMenu builds it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on every prepare, so the Done item with id 1 is never
        // added twice.
        menu.clear();
        MenuItem item = menu.add(0, 1, 0, R.string.string_done);
        // Done always appears in the action bar and never in the overflow.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Only id 1 saves. Any other item, including the up arrow, finishes the screen without
        // saving.
        if (itemId == 1) {
            // Trimming means "  Ann " is saved as "Ann", and a nickname made only of spaces counts
            // as empty.
            String newNickname = nickname.getText().toString().trim();

            if (newNickname.isEmpty()) {
                layout_nickname.setBackground(getResources().getDrawable(R.drawable.edit_bg_red));
                Toast.makeText(this, getResources().getString(R.string.string_please_enter_your_nickname),
                    Toast.LENGTH_LONG).show();
                return false;                
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The avatar is optional unless the "is_avatar_required" preference is set.
            boolean is_avatar_required = pref.getBoolean("is_avatar_required", false);

            // With no avatar and the requirement set, a warning dialog appears and the screen
            // stays open.
            if (savedAvatar == null && is_avatar_required) {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(ProfileActivity.this).create();
                    alertDialog.setIcon(R.drawable.yabb_logo);
                    alertDialog.setTitle(R.string.string_warning);
                    alertDialog.setMessage(getResources().getString(R.string.string_avatar_required));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok), (dialog, which) -> {
                        try {
                            dialog.dismiss();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    });
                    alertDialog.show();
                } catch (RuntimeException e) {
                }
                return false;
            }

            // The static MainActivity avatar is updated before the upload starts, whether or not
            // the upload later succeeds.
            MainActivity.mMyAvatar = savedAvatar;

            // DoneTask does the saving and upload off the UI thread and closes the screen when it
            // finishes.
            new DoneTask(this, newNickname).execute();

            return true;
        }

        finish();
        return true;
    }

    /*
     * onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back is ignored, so the screen can be left only through the Done item or another menu
        // item such as up.
        return;
    }

    /*
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen loses focus.
        UiUtils.hideOnScreenKeyboard(this, nickname);
    }

    /*
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // After a 200 ms delay the keyboard is asked to show for the nickname field, overriding
        // the hidden state set in onCreate.
        new Handler().postDelayed(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(nickname, InputMethodManager.SHOW_IMPLICIT);
        }, 200);


        // init tracking the activity
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if(firebaseAnalytics != null) {
            // Reports the screen name to analytics when a tracker is available.
            firebaseAnalytics.setCurrentScreen(this, "Edit My Profile (register) Screen", null);
        }
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the camera request from onClickTake and code 2 is the storage request from
        // onClickGallery. Only the first result is checked, and a grant repeats the original
        // action.
        if(requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClickTake();
            } else {
                Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == 2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onClickGallery();
            } else {
                Toast.makeText(this, R.string.string_go_to_setting_enable_storage_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pushes the stored settings to the server off the UI thread. The weak reference lets the
     * activity be collected, and the work is skipped if it is gone.
     */
    public static class UpdatePrefsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ProfileActivity> activityReference;
    
        public UpdatePrefsTask(ProfileActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // get a reference to the activity if it is still there
            ProfileActivity activity = activityReference.get();
            if (activity == null) return null;
            
            // The helper is built from the activity, which is why a collected activity ends the
            // task early.
            InteractorServiceHelper helper = new InteractorServiceHelper(activity);
            helper.updatePrefs();

            return null;
        }
    }
    
    /**
     * Saves the profile while a modal progress dialog is shown, then closes the activity with
     * RESULT_OK. Each phase re-reads the weak reference and stops if the activity is gone or
     * finishing.
     */
    public static class DoneTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<ProfileActivity> activityReference;
        public ProgressDialog mProgress;
        public String strNickName;
    
        // only retain a weak reference to the activity
        public DoneTask(ProfileActivity context, String newNickname) {
            activityReference = new WeakReference<>(context);
            // The dialog is built in the constructor with the activity, which is still strongly
            // held at that point.
            mProgress = new ProgressDialog(context);

            strNickName = newNickname;
        }

        @Override
        public void onPreExecute()
        {
            // get a reference to the activity if it is still there
            ProfileActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            mProgress.setMessage(activity.getResources().getString(R.string.string_uploading__));
            // The dialog cannot be cancelled, so the user waits for the save to finish.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        public Void doInBackground(Void... voids) {

            // get a reference to the activity if it is still there
            ProfileActivity activity = activityReference.get();
            // If the activity is already gone, nothing is saved or uploaded.
            if (activity == null || activity.isFinishing()) return null;
            
            Connect connect = Connect.getInstance(activity);

            // first save in the API server, then store information locally
            WeLikeUser currentUser = connect.getCurrentUser();

            // set the user phone number as user name
            currentUser.userUsername = activity.userId;
            currentUser.userFullName = strNickName;

            User yabbUser = User.get();
            if (!yabbUser.isRegistered()) {
                // The stored User is loaded if needed, so that its value is available for the API
                // key below.
                UserManager.load(activity, yabbUser);
            }

            // set the XPoweredBy if user logged in to the system 
            Connect.getInstance(activity).SetApiKey(yabbUser.getXPoweredBy());

            // upload photo to server
            if (activity.savedAvatar != null && activity.needUpload) {
                WeLikeUser updateResult = connect.updateAvatar(activity.savedAvatar);
                // A null result leaves the local copy and avatar path as they were, but the user
                // is still saved and the profile updated.
                if(updateResult != null) {
                    // save photo to local
                    byte[] avatarData = BitmapUtils.compress(BitmapUtils.resizeAndCropCenter(activity.savedAvatar, 256, false));

                    // The local copy is a 256 center crop, compressed and stored under userId
                    // together with the nickname.
                    AvatarsManager.getInstance(activity).setAvatar(activity.userId, avatarData, "",
                        strNickName);
                    // The path returned by the server replaces the stored avatar path.
                    currentUser.userAvatarPath = updateResult.userAvatarPath;
                }
            }

            // update on db
            currentUser.saveOnDisk(activity);

            InteractorServiceHelper helper = new InteractorServiceHelper(activity);
            // Only the nickname is sent. The other four profile fields are passed as null.
            helper.updateProfile(strNickName, null, null, null, null);
            
            return null;
        }

        @Override
        public void onPostExecute(Void output) {
            // get a reference to the activity if it is still there
            ProfileActivity activity = activityReference.get();
            // The dialog is dismissed and the result set only while the activity is still alive.
            if (activity == null || activity.isFinishing()) return;

            try {
                // A RuntimeException from the dismiss is ignored, so the activity still finishes.
                mProgress.dismiss();
            } catch (RuntimeException ignored) {
            }

            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // RESULT_OK lets the caller know the profile was saved before the activity closes.
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    /**
     * When isSaveFile is false, the source is first copied to "crop_temp_image", and the crop is
     * abandoned if that copy returns null. The editor then opens in avatar mode with the path
     * under "imageUri" and returns on request code 4.
     */
    public final void runCropImage(String sourceImgPath, boolean isSaveFile)
    {
        if(!isSaveFile)
        {
            sourceImgPath = MediaStorage.getInstance().copyMedia("crop_temp_image", sourceImgPath);
            if(sourceImgPath == null)
                    return;
        }

        Intent imgIntent = new Intent(ProfileActivity.this, GPUImageEditActivity.class);
        imgIntent.setAction("Photo");
        imgIntent.putExtra("isAvatarMode", true);
        imgIntent.putExtra("imageUri", sourceImgPath);
        startActivityForResult(imgIntent, 4);
    }

}
