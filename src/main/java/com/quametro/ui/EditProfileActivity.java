/*
 * Lets the signed-in user edit a profile (nickname, status, gender, birthday, passions and avatar)
 * and saves it in the background. onCreate takes the current user from Connect, or else from the
 * disk copy, wires up every field, and then calls loadUserProfile to fill the views. The photo,
 * crop and passion screens report back through onActivityResult under request codes 2 to 5; codes
 * 1 and 2 also serve as permission request codes. Edits are kept in savedAvatar, savedBirth,
 * savedGender and needChange, and partly in currentUser, until Save passes onClickDone.
 * updateAvatarTask then uploads the avatar when needed, pushes the profile, stores the user and
 * finishes with RESULT_OK, while Back and Up finish with RESULT_CANCELED.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import co.lujun.androidtagview.TagContainerLayout;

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
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.PassionManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.util.BitmapUtils;
import com.quametro.util.PermissionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends CommonActionBarActivity {

    /**
     * Views and edit state are public fields because the nested static updateAvatarTask reads them
     * directly, from its background thread, through the activity reference.
     */
    public EditText edit_name, edit_status;
    public TextView edit_namecounter, edit_statuscounter ,edit_gender, edit_birthday;
    public TagContainerLayout mTagContainerLayout;
    public CircleImageView avatar;

    /**
     * Profile being edited. It comes from Connect, or from the disk copy when Connect has none,
     * and updateAvatarTask writes it back through Connect.setUser and saveOnDisk.
     */
    public WeLikeUser currentUser;
    /**
     * Birthday picked or loaded; null when none is known, in which case the date picker opens at
     * the latest allowed day.
     */
    public Date savedBirth;
    /**
     * Avatar to save. Null means no avatar: onClickRemove sets it, and it blocks Save when the
     * is_avatar_required preference is on.
     */
    public Bitmap savedAvatar;
    /**
     * Gender code as loadUserProfile and popupGenderSelector map it: 0 unset, 1 male, 2 female.
     */
    public int savedGender;
    /**
     * True only once the avatar was changed on this screen (an edited photo, a removal, or a
     * Facebook picture that is not a silhouette). The avatar loaded at start leaves it false, so
     * Save does not upload it again.
     */
    public boolean needChange = false;

    /**
     * Holds the date picked in the dialog. Only year, month and day are ever set, so its
     * time-of-day fields keep the values from when it was created.
     */
    public Calendar myCalendar;

    public InteractorServiceHelper helper;

    /**
     * Copied from currentUser in onCreate. updateAvatarTask uses it as the key for the user's own
     * avatar entries.
     */
    public String m_strUserID;

    public EditProfileActivity() {
    }

    /**
     * Resolves a file-scheme Uri to a path through the DATA column, or to the Uri's own path when
     * the query gives no cursor. Any RuntimeException, such as
     * a missing column or an empty cursor, yields null, and the caller then drops the pick.
     */
    public String getPath(Uri uri, Activity activity) {
        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = activity
                    .managedQuery(uri, projection, null, null, null);
            if (cursor == null) return uri.getPath();
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            return path;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Registers the login result handler on callbackManager. A successful login calls
     * onClickFacebook again, which then finds a valid token and fetches the profile picture;
     * cancel and error only show a toast.
     */
    public final void initFacebook() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onClickFacebook();
                Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(EditProfileActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the form from currentUser, or only the name from the Jabber nickname when there is no
     * user. Name and status are cut to the 25 and 60 characters the counters count against. For
     * example, a 30-character name keeps its first 25 and its counter reads 0/25.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public final void loadUserProfile(){
        // The avatar arrives through a callback. savedAvatar is set but needChange stays false, so
        // an avatar that is only shown is not re-uploaded on Save.
        JabberLayer.getInstance().getMyAvatar((nick, pathImage, bmp) -> {
            if (bmp != null) {
                avatar.setImageBitmap(bmp);
                savedAvatar = bmp;
            }
        });

        if (currentUser != null) {
            edit_name.setText(currentUser.userFullName);
            if (edit_name.getText().length() > 25) {
                edit_name.setText(edit_name.getText().subSequence(0, 25));
            }
            edit_namecounter.setText((25 - edit_name.getText().length()) + "/25");

            edit_status.setText((currentUser.userInfo != null) ? currentUser.userInfo : getString(R.string.string_whatsup));
            if (edit_status.getText().length() > 60) {
                edit_status.setText(edit_status.getText().subSequence(0, 60));
            }
            edit_statuscounter.setText((60 - edit_status.getText().length()) + "/60");

            // Any gender code other than 0, 1 or 2 leaves both the label and savedGender as they
            // were.
            if (currentUser.userGender == 1) {
                edit_gender.setText(getResources().getString(R.string.string_male));
                savedGender = currentUser.userGender;
            } else if (currentUser.userGender == 2) {
                edit_gender.setText(getResources().getString(R.string.string_female));
                savedGender = currentUser.userGender;
            } else if (currentUser.userGender == 0) {
                edit_gender.setText("");
                savedGender = currentUser.userGender;
            }

            // Day, abbreviated English month and four-digit year, fixed to Locale.US so the label
            // does not change with the device language; updateLabel uses the same pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            if (currentUser.userBirth != null) {
                edit_birthday.setText(sdf.format(currentUser.userBirth));
                savedBirth = currentUser.userBirth;
            } else {
                // When the live user has no birthday, the disk copy supplies it. It is also
                // written into currentUser so that Save keeps it.
                WeLikeUser tempUser = WeLikeUser.loadFromDisk(EditProfileActivity.this);
                if (tempUser != null && tempUser.userBirth != null) {
                    currentUser.userBirth = tempUser.userBirth;
                    savedBirth = tempUser.userBirth;

                    edit_birthday.setText(sdf.format(tempUser.userBirth));
                } else {
                    edit_birthday.setText("");
                }
            }
        } else {
            // No current user: fall back to the Jabber nickname
            String nickName = JabberLayer.getInstance().getMyNickName();

            if (nickName != null && !nickName.equals("")) {
                edit_name.setText(nickName);
            }
        }
    }

    /**
     * Dispatches on the request code: 3 is a camera shot, 2 a gallery pick, 4 the edited avatar
     * and 5 the passion selection. Other codes, and every result that is not RESULT_OK, go to
     * callbackManager; that is the path the Facebook login result takes back to initFacebook's
     * handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 3){
                if(data == null){
                    return;
                }
                // The camera screen returns the path of a temporary file, so it goes to the editor
                // with isTemp true and is not copied again.
                String takenPhotoPath = data.getStringExtra("image_path");
                if(takenPhotoPath != null){
                    runCropImage(takenPhotoPath, true);
                }
            }else if(requestCode == 2) {
                if(data == null){
                    return;
                }
                Uri selectedImageUri = data.getData();

                if(selectedImageUri != null){
                    // A content Uri is resolved to a file path first. When no path comes back,
                    // only authorities containing com.google.android are copied from their stream
                    // into a new temp file; other content Uris without a path are dropped.
                    if("content".equalsIgnoreCase(selectedImageUri.getScheme())){
                        String realFilePath = MediaStorage.getDataColumn(this, selectedImageUri, null, null);
                        if (TextUtils.isEmpty(realFilePath)) {
                            // we have an invalid file path. let's try to save it from stream
                            if(selectedImageUri.getAuthority().contains("com.google.android")){
                                try{
                                    // save incoming media (from camera roll / other content provider) to a new temp file for later use
                                    File outFile = MediaStorage.getInstance().createTempPhotoFile(this);
                                    FileInputStream inputStream = MediaStorage.getSourceStream(this, selectedImageUri);
                                    // The copy target is itself a temp file, so a successful copy
                                    // is cropped with isTemp true, the same as a camera shot.
                                    if(MediaStorage.copyToFile(inputStream, outFile)){
                                        realFilePath = outFile.getAbsolutePath();
                                    }
                                    inputStream.close();

                                    if(realFilePath != null){
                                        runCropImage(realFilePath, true);
                                    }
                                }catch(IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            // we have a known, valid file path
                            runCropImage(realFilePath, false);
                        }
                    }else if("file".equalsIgnoreCase(selectedImageUri.getScheme())){
                        // File Uris go through getPath, which returns null on failure; a null path
                        // drops the pick without a message.
                        String path = getPath(selectedImageUri, this);
                        if (path != null) {
                            runCropImage(path, false);
                        }
                    }
                }
            }else if(requestCode == 4){
                if(data == null){
                    return;
                }
                String editedPhotoPath = data.getStringExtra("RESULT_EDIT_IMAGE");
                if(editedPhotoPath != null){
                    try {
                        // The edited image is decoded twice. The first is a sampled copy bounded
                        // by 256 by 256 for the on-screen avatar. The second is a full-size
                        // RGB_565 copy, two bytes per pixel, kept as savedAvatar; updateAvatarTask
                        // resizes it to 256 again before caching.
                        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(editedPhotoPath, 256, 256);
                        avatar.setImageBitmap(bitmap);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap myBitmap = BitmapFactory.decodeFile(editedPhotoPath, options);
                        savedAvatar = myBitmap;
                        needChange = true;

                        // Delete already edited photo
                        File editedAvatar = new File(editedPhotoPath);
                        // Both decodes have finished by this point, so the editor's output file is
                        // removed.
                        editedAvatar.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }else if(requestCode == 5) {
                if(data == null){
                    return;
                }
                // The selection arrives as two parallel arrays. Ids are read by position while
                // walking the names, so the id array must be at least as long as the name array.
                int[] passions_ids = data.getIntArrayExtra("passions_ids");
                String[] passions_names = data.getStringArrayExtra("passions_names");
                if(passions_names == null || passions_ids == null){
                    return;
                }
                // The user's passion list is replaced at once, before Save. The tags show the
                // names, while currentUser keeps the ids as strings, which is the form onCreate
                // matches against.
                currentUser.passions.clear();
                int index = 0;
                List<String> strArray = new ArrayList<>();
                List<int[]> colorArray = new ArrayList<>();
                for (String passionName : passions_names) {
                    strArray.add(passionName);
                    currentUser.passions.add(String.valueOf(passions_ids[index++]));
                    // Each tag gets a four-colour entry, chosen by dark mode, so the colour list
                    // grows in step with the name list.
                    if(YabbManager.getInstance().isDarkMode(this))
                        colorArray.add(new int[] { Color.GRAY, Color.GRAY, Color.WHITE, Color.WHITE });
                    else
                        colorArray.add(new int[] { Color.WHITE, Color.GRAY, Color.DKGRAY, Color.GRAY });
                }
                mTagContainerLayout.setTags(strArray, colorArray);
            }else{
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports a cancel so the caller can tell that Save did not run.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Offers camera, library or cancel. Positions 0 and 1 map to onClickTake and onClickGallery;
     * cancel at position 2 only dismisses.
     */
    public void onClickAddPhoto() {
        CharSequence[] items = {
                getString(R.string.string_take_photo),
                getString(R.string.string_choose_from_library),
                getString(R.string.string_cancel), };

        // Create and show the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_add_photo);
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                onClickTake();
            } else if (which == 1) {
                onClickGallery();
            }

            // A RuntimeException from dismiss is only logged, so the choice already acted on still
            // stands.
            try{
                dialog.dismiss();
            }catch(RuntimeException e) {
                e.printStackTrace();
            }
        });
        builder.show();
    }

    // onClick Functions
    public boolean onClickDone() {
        // Checks the form and copies it into currentUser. It returns false, copying nothing, for
        // an empty trimmed name, or when there is no avatar and the is_avatar_required preference
        // (default false) is true. A true result is what lets onOptionsItemSelected start
        // updateAvatarTask.
        String userName = edit_name.getText().toString().trim();
        String userStatus = edit_status.getText().toString().trim();

        if (userName.isEmpty()) {
            Toast.makeText(EditProfileActivity.this,
                    getResources().getString(R.string.string_please_enter_your_nickname), Toast.LENGTH_LONG).show();
            return false;
        }
        // Only this preference decides whether an avatar is mandatory; when it is absent, Save
        // works without one.
        boolean avatarRequired = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_avatar_required", false);
        if(savedAvatar == null && avatarRequired) {
            try{
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setIcon(R.drawable.yabb_logo);
                alertDialog.setTitle(R.string.string_warning);
                alertDialog.setMessage(getResources().getString(R.string.string_avatar_required));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_ok), (dialog, which) -> {
                    try{
                        dialog.dismiss();
                    }catch(RuntimeException e) {
                        e.printStackTrace();
                    }
                        });
                alertDialog.show();
            }catch(RuntimeException e) {
                // ignore
            }
            return false;
        }

        // Validation passed, so from here on currentUser and the friend entry take the new name.
        currentUser.userFullName = userName;

        // add or update the friend entry with the new name
        ChatProviderManager.addOrUpdateFriend(currentUser.userID, userName);

        // Status rule: a typed status wins, else an existing non-empty one stays, else the default
        // greeting string is used. userInfo is therefore never null afterwards, which the trim in
        // updateAvatarTask depends on.
        if (!userStatus.isEmpty()) {
            currentUser.userInfo = userStatus;
        } else if (currentUser.userInfo != null && !currentUser.userInfo.isEmpty()) {
            currentUser.userInfo = currentUser.userInfo;
        } else {
            currentUser.userInfo = getString(R.string.string_whatsup);
        }

        // Birthday and gender are taken from the saved fields, not from the labels, since the
        // labels show only formatted text.
        currentUser.userBirth = savedBirth;
        currentUser.userGender = savedGender;

        // With no avatar the stored avatar path is cleared as well, so currentUser no longer
        // points at the old image.
        if (savedAvatar == null) {
            currentUser.userAvatarPath = null;
        }
        // Keeps the keyboard hidden while the upload dialog is showing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return true;
    }

    /**
     * With a valid, unexpired token, asks the Graph API for the user's id and large picture.
     * Without one it starts the login, and the success handler from initFacebook calls back here.
     */
    public void onClickFacebook(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {

            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    (object, response) -> {
                        // The response arrives asynchronously, so it is ignored once the activity
                        // is finishing or destroyed and has no views left to update.
                        if (!isFinishing() && !isDestroyed()) {
                            try {
                                if (object.has("picture")) {
                                    // Expects picture.data.url and picture.data.is_silhouette. A
                                    // missing key throws JSONException, which the catch below
                                    // swallows, leaving the avatar unchanged.
                                    String facebookImgURL = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                    boolean is_silhouette = object.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");

                                    // Glide fetches the picture as a 200 by 200 center-cropped
                                    // bitmap, with no animation.
                                    RequestOptions requestOptions = new RequestOptions()
                                            .skipMemoryCache(false)
                                            .override(200, 200)
                                            .centerCrop()
                                            .dontAnimate();

                                    Glide.with(EditProfileActivity.this)
                                            .asBitmap()
                                            .load(facebookImgURL)
                                            .apply(requestOptions)
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    avatar.setImageBitmap(resource);
                                                    savedAvatar = Bitmap.createBitmap(resource);
                                                    // A silhouette is the default picture. It is shown,
                                                    // but needChange stays false, so Save does not
                                                    // upload it.
                                                    needChange = !is_silhouette;
                                                }

                                                @Override
                                                public void onLoadCleared(Drawable placeholder) {
                                                }

                                                @Override
                                                public void onLoadFailed(Drawable errorDrawable) {
                                                }
                                            });
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph response to the id and the large picture, which are the only fields
            // read above.
            parameters.putString("fields", "id, picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            facebookLogin();
        }
    }

    /**
     * Without storage permission it asks for it under code 2, and onRequestPermissionsResult calls
     * back here once granted. With permission it opens an image chooser whose result returns under
     * code 2.
     */
    public void onClickGallery() {
        if(!PermissionUtils.hasPermissions(EditProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermissions(EditProfileActivity.this, 2, Manifest.permission.READ_EXTERNAL_STORAGE);
        }else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.string_select_file)), 2);
        }
    }

    /**
     * Shows the bundled empty avatar but sets savedAvatar to null. Save then treats the avatar as
     * removed, and needChange lets updateAvatarTask pass the removal to JabberLayer.
     */
    public void onClickRemove() {
        // Set default image
        Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.empty_big_avatar);
        avatar.setImageBitmap(defaultAvatar);
        savedAvatar = null;
        needChange = true;
    }

    /**
     * Same pattern as onClickGallery: camera permission is requested under code 1, and the camera
     * screen's result returns under code 3.
     */
    public void onClickTake() {
        if(!PermissionUtils.hasPermissions(EditProfileActivity.this, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(EditProfileActivity.this, 1, Manifest.permission.CAMERA);
        }else {
            Intent startTakePhotoActivity = new Intent(EditProfileActivity.this, CameraActivity.class);
            startActivityForResult(startTakePhotoActivity, 3);
        }
    }

    /**
     * Order matters here. All views and watchers are set up before loadUserProfile runs, because
     * setting the name and status text fires the watchers, which write to both counter views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View customView = actionBar.getCustomView();
            TextView title = customView.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.string_edit_profile).toUpperCase());
        }

        // currentUser must be non-null after the disk fallback, since its userID is read on the
        // next line.
        currentUser = Connect.getInstance(this).getCurrentUser();
        if(currentUser == null)
            currentUser = WeLikeUser.loadFromDisk(this);
        m_strUserID = currentUser.userID;

        // helper is used later only by updateAvatarTask, to send the profile fields.
        helper = new InteractorServiceHelper(this);

        myCalendar = Calendar.getInstance();

        ImageButton addAvatarButton = findViewById(R.id.btnAddAvatar);
        // The add button and the avatar image behave the same: hide the keyboard, then open the
        // photo selector.
        addAvatarButton.setOnClickListener(v -> {
            showKeyboard(v, false);

            popupPhotoselector();
        });

        avatar = findViewById(R.id.ID_IMGVIEW_PROFILE_WELIKE_USER_IMAGE);
        avatar.setOnClickListener(v -> {
            showKeyboard(v, false);
            // Show photo selector
            popupPhotoselector();
        });

        edit_name = findViewById(R.id.edit_myprofile_nameValue);
        edit_name.addTextChangedListener(new TextWatcher() {
            // A leading space empties the whole name, so a name never starts with a space. For
            // example, pasting " Alex" leaves the field empty.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    CharSequence sp = s.subSequence(0, 1);
                    if (sp.toString().equalsIgnoreCase(" "))
                        edit_name.setText("");
                }
            }

            @SuppressLint("SetTextI18n")
            public void afterTextChanged(Editable s) {
                // The counter shows the characters left out of 25. For example, "Alex" gives
                // 21/25.
                edit_namecounter.setText((25 - edit_name.getText().length()) + "/25");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        edit_namecounter = findViewById(R.id.txt_namecounter);

        edit_status = findViewById(R.id.edit_myprofile_statusValue);
        edit_status.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressLint("SetTextI18n")
            public void afterTextChanged(Editable s) {
                // Same counting for the status with a limit of 60. For example, "Hello" gives
                // 55/60.
                edit_statuscounter.setText((60 - edit_status.getText().length()) + "/60");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        edit_statuscounter = findViewById(R.id.txt_statuscounter);

        edit_gender = findViewById(R.id.edit_myprofile_genderValue);
        // Opens the gender sheet and hides any open keyboard, since gender is picked from a list,
        // not typed.
        edit_gender.setOnClickListener(v -> {
            popupGenderSelector();
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        edit_birthday = findViewById(R.id.edit_myprofile_birthdayValue);
        edit_birthday.setOnClickListener(v -> {
            // The latest date in the picker is today with the year lowered by 13. For example, a
            // picker opened in year Y allows no birthday after the same day in Y minus 13. With no
            // saved birthday, the picker opens at that latest date.
            Calendar maxCal = Calendar.getInstance();
            Calendar selectCal = Calendar.getInstance();
            maxCal.setTime(new Date());
            maxCal.set(Calendar.YEAR, maxCal.get(Calendar.YEAR) - 13);
            selectCal.setTime((savedBirth == null) ? maxCal.getTime() : savedBirth);
            try {
                DatePickerDialog dateDlg = new DatePickerDialog(EditProfileActivity.this, date, selectCal.get(Calendar.YEAR), selectCal.get(Calendar.MONTH),
                        selectCal.get(Calendar.DATE));
                dateDlg.getDatePicker().setMaxDate(maxCal.getTime().getTime());
                dateDlg.show();
            } catch (RuntimeException e) {
                // ignore
            }
        });

        LinearLayout layoutPassions = findViewById(R.id.layoutPassions);
        // The passion screen's choice returns under code 5 and replaces the tags in
        // onActivityResult.
        layoutPassions.setOnClickListener(v -> startActivityForResult(new Intent(EditProfileActivity.this, SelectPassionActivity.class), 5));

        mTagContainerLayout = findViewById(R.id.tagcontainerLayout);
        // Turns the user's stored passion ids into names using the loaded list of objects that
        // carry id and name. Unknown ids are skipped. A JSONException abandons the whole update
        // and leaves the tags as they were, and an empty or null response does the same.
        PassionManager.getInstance(this).loadPassions(response -> {
            if (response == null || response.length() == 0) {
                return;
            }
            List<String> strArray = new ArrayList<>();
            List<int[]> colorArray = new ArrayList<>();
            for (String passionId : currentUser.passions) {
                try {
                    String passionName = null;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        if (passionId.equals(object.getString("id"))) {
                            passionName = object.getString("name");
                            break;
                        }
                    }
                    if (null != passionName) {
                        strArray.add(passionName);
                    }
                } catch (JSONException e) {
                    return;
                }
                // A colour entry is added only when this id produced a name, which keeps both
                // lists the same length. If strArray grew to 3 while colorArray is at 2, a colour
                // is added; if the id was unknown, both stay equal and the loop moves on.
                if (strArray.size() == colorArray.size()) {
                    continue;
                }
                // The start-up tag palette is chosen by dark mode, like the one used after a new
                // passion selection, but with different colours.
                if(YabbManager.getInstance().isDarkMode(this))
                    colorArray.add(new int[] { Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.WHITE });
                else
                    colorArray.add(new int[] { Color.WHITE, Color.GRAY, Color.GRAY, Color.WHITE });
            }
            mTagContainerLayout.setTags(strArray, colorArray);
        });

        // Fills the fields last, once every view and watcher exists, then registers the Facebook
        // login handler.
        loadUserProfile();
        initFacebook();
    }

    /**
     * Up cancels in the same way as Back. The Save item (Menu.FIRST + 0, added in
     * onPrepareOptionsMenu) starts updateAvatarTask only when onClickDone accepts the form. Every
     * item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (itemId == Menu.FIRST + 0) {
            if (onClickDone())
                new updateAvatarTask(this).execute();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    /**
     * Rebuilt on each prepare. Clearing first keeps exactly one Save item, with the id
     * onOptionsItemSelected checks for.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, R.string.string_save), MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The codes match those sent by onClickTake (1) and onClickGallery (2). A grant calls the same
     * method again, which now passes its permission check; a denial or an empty result shows a
     * toast pointing to the settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onClickGallery();
                } else {
                    Toast.makeText(this, R.string.string_go_to_setting_enable_storage_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onClickTake();
                } else {
                    Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Reports this screen to analytics when a tracker is available; with no tracker nothing is
        // sent.
        super.onResume();
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Edit Profile Screen", null);
        }
    }

    /**
     * Sheet positions 0 and 1 map to codes 1 (male) and 2 (female), and no choice resets the code
     * to 0. Errors while building or showing the sheet are only logged.
     */
    public final void popupGenderSelector(){
        try {
            final CustomActionSheet sheet = new CustomActionSheet(this);
            sheet.setCancelButtonTitle(getString(R.string.string_cancel));
            sheet.setOtherButtonTitles(getResources().getStringArray(R.array.genderSelector));
            sheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        edit_gender.setText(getResources().getString(R.string.string_male));
                        savedGender = 1;
                    }
                    if (index == 1) {
                        edit_gender.setText(getResources().getString(R.string.string_female));
                        savedGender = 2;
                    }
                    try {
                        actionSheet.dismiss();
                    }catch (Exception e) {
                        // ignore
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    }catch (Exception e) {
                        // ignore
                    }
                }
            });
            sheet.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The button titles depend on whether an avatar exists, but the positions always map the same
     * way: 0 adds a photo, 1 takes the Facebook picture, 2 removes the avatar.
     */
    public final void popupPhotoselector(){
        try {
            final CustomActionSheet sheet = new CustomActionSheet(this);
            sheet.setCancelButtonTitle(getString(R.string.string_cancel));
            if(savedAvatar == null)
                sheet.setOtherButtonTitles(getResources().getStringArray(R.array.addAvatarSelector));
            else
                sheet.setOtherButtonTitles(getResources().getStringArray(R.array.changeAvatarSelector));

            sheet.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    if (index == 0) {
                        onClickAddPhoto();
                    }
                    if (index == 1) {
                        onClickFacebook();
                    }
                    if(index == 2){
                        onClickRemove();
                    }
                    try {
                        actionSheet.dismiss();
                    }catch (Exception e) {
                        // ignore
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    }catch (Exception e) {
                        // ignore
                    }
                }
            });
            sheet.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it is set directly. updateLabel then
     * stores the date as savedBirth and shows it.
     */
    public DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateLabel();
    };

    /**
     * Opens the image editor in avatar mode, with its result under code 4. Paths that are not temp
     * files are first copied under the name crop_temp_image, so the editor works on a copy. A
     * failed copy ends with a toast and no editor.
     */
    public final void runCropImage(String path, boolean isTemp){
        String imagePath = path;
        if(!isTemp){
            imagePath = MediaStorage.getInstance().copyMedia("crop_temp_image", path);
            if(imagePath == null){
                Toast.makeText(this, getResources().getString(R.string.string_not_supported_current_image), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent intent = new Intent(this, GPUImageEditActivity.class);
        intent.setAction("Photo");
        intent.putExtra("isAvatarMode", true);
        intent.putExtra("imageUri", imagePath);
        startActivityForResult(intent, 4);
    }

    public final void updateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        // savedBirth is set here, so only a date picked in the dialog or loaded in loadUserProfile
        // ever reaches Save.
        savedBirth = myCalendar.getTime();
        edit_birthday.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Shows or hides the soft keyboard for the view's window; the callers here pass false before
     * opening the photo selector.
     */
    public final void showKeyboard(View view, boolean show) {
        if (show) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInputFromInputMethod(view.getWindowToken(), 0);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Saves the profile off the main thread. It holds the activity through a WeakReference, and
     * each stage returns early when the activity is gone or finishing. The progress dialog then
     * stays hidden, nothing is saved, or the activity is not finished, depending on the stage.
     */
    public static class updateAvatarTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<EditProfileActivity> activityReference;
        public ProgressDialog mLoadingDialog;

        public updateAvatarTask(EditProfileActivity activity) {
            this.activityReference = new WeakReference<>(activity);
            // The dialog is created in the constructor, which runs on the thread that calls
            // execute; onOptionsItemSelected does that from the menu callback.
            this.mLoadingDialog = new ProgressDialog(activity);
        }

        @Override
        public void onPreExecute() {
            EditProfileActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            mLoadingDialog.setMessage(activity.getString(R.string.string_uploading__));
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            EditProfileActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            Connect connect = Connect.getInstance(activity);

            // The user record is loaded first if it is not registered. Its origin is then set to
            // the trimmed status, saved, and loaded back into User.get().
            User user = User.get();
            if(!user.isRegistered()) {
                UserManager.load(activity, user);
            }
            // store the trimmed status text as origin
            user.setOrigin(activity.currentUser.userInfo.trim());
            UserManager.save(activity, user);
            UserManager.load(activity, User.get());
            WeLikeUser updatedUser = null;

            // There are three avatar cases. A new avatar with needChange true is uploaded; an
            // avatar that was only loaded is left alone; no avatar goes to JabberLayer, with
            // needChange saying whether the removal is a change.
            if (activity.savedAvatar != null) {
                if (activity.needChange) {
                    updatedUser = connect.updateAvatar(activity.savedAvatar);
                    // Only a successful upload (a non-null user) updates the local avatar cache,
                    // MainActivity.mMyAvatar and the stored avatar path. A failed upload still
                    // goes on to the profile update below.
                    if (updatedUser != null) {
                        // The cached copy is resized and center-cropped to 256 before compression,
                        // whatever size savedAvatar was decoded at.
                        Bitmap avatarBitmap = BitmapUtils.resizeAndCropCenter(activity.savedAvatar, 256, false);
                        byte[] imageData = BitmapUtils.compress(avatarBitmap);

                        // add or update own avatar
                        AvatarsManager.getInstance(activity).setAvatar(activity.m_strUserID, imageData, "", activity.currentUser.userFullName);
                        MainActivity.mMyAvatar = avatarBitmap;
                        activity.currentUser.userAvatarPath = updatedUser.userAvatarPath;
                    }
                }
            } else {
                JabberLayer.getInstance().setMyAvatarNickname(activity.m_strUserID, null, activity.needChange, activity.currentUser.userFullName);
            }

            // The profile fields are sent through helper, then the user is handed to Connect and
            // written to disk, in that order.
            activity.helper.updateProfile(activity.currentUser.userFullName, activity.currentUser.userInfo,
                    activity.savedBirth, activity.savedGender, activity.currentUser.passions);

            connect.setUser(activity.currentUser);

            activity.currentUser.saveOnDisk(activity);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Dismisses the progress dialog and finishes with RESULT_OK. All of this is skipped
            // when the activity is gone or finishing.
            EditProfileActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                mLoadingDialog.dismiss();
            }catch(RuntimeException e) {
                e.printStackTrace();
            }

            // RESULT_OK is set only here, so the caller sees success only after the whole save
            // sequence has run.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
