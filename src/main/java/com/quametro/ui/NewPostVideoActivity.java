/*
 * Lets the user record or pick videos, runs each through an editing screen, and returns the edited
 * file paths and the post text to the calling activity. Videos arrive from a custom picker
 * (request 100), the system video picker (1002) or the camera (1001), and onActivityResult passes
 * a single video to GPUImageEditActivity (101). The edited result is stored in two parallel lists
 * of thumbnails and paths, which onResetScrollView draws as a horizontal strip. nSelectedIndex
 * decides whether an edited video replaces an entry or is appended: a thumbnail tap sets it, and
 * the choose and take buttons reset it to -1. Typing in the post text filters cached hashtags into
 * a popup list, and a timer that runs between onResume and onPause asks the server for more tags
 * when the last hashtag fragment changes.
 */
package com.quametro.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.Hashtag;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.loaders.HashtagLoader;
import com.quametro.manager.SharedDataManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.NewPostSwipeFragment;
import com.quametro.util.FileProvider7;
import com.quametro.util.PermissionUtils;
import com.quametro.util.UtilDisplay;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewPostVideoActivity extends AppCompatActivity {
    /**
     * Filtered tags shown in the popup. TagAdapter is built on this same list object, so
     * filterHashtags refills it in place and must not replace it.
     */
    public ArrayList<Hashtag> mHashtags = new ArrayList<>();

    public EditText        mEditTextPost;
    public LinearLayout    mLinearLayoutHashtag;

    public TagAdapter      mTagAdapter;

    /**
     * Post text as it was when send was last attempted.
     */
    public String	        mStrPostText;
    /**
     * Last hashtag fragment the timer sent to the server. Each tick compares against it so the
     * same fragment is not fetched twice in a row.
     */
    public String	        mLastSearchedHashtag = "";

    /**
     * Created by startTimer and set back to null by stopTimer.
     */
    public Timer           mHashtagTimer;
    /**
     * Index of the thumbnail whose video is being replaced, or -1 when the next edited video is
     * appended. OnClickGallery also uses it to choose between the custom picker and the system
     * picker.
     */
    public int             nSelectedIndex = -1;
    public TextView        mTextViewSelectPhoto;
    public ImageView       mImageViewChoosePhoto;
    public ImageView       mImageViewTakePhoto;

    /**
     * Parallel to mNewPostVideoUrls: entry i of both lists describes the same video, so every add,
     * set and remove touches both.
     */
    public ArrayList<Bitmap> mNewPostVideoThumbs = new ArrayList<>();
    public ArrayList<String> mNewPostVideoUrls = new ArrayList<>();
    public HorizontalScrollView scrollPhoto;
    public LinearLayout         layoutPhoto;

    /**
     * True when the last video came from the camera (request 1001) rather than a picker. It is
     * handed to the caller as "needDelete".
     */
    public boolean needDeleteFile = false;

    /**
     * Succeeds only when at least one edited video path exists, returning RESULT_OK with the post
     * text, the delete flag and the path list. Otherwise it marks the select-video label as
     * required and focuses it, and the activity stays open.
     */
    public void AttemptSendPost() {
        // Reset errors.
        mEditTextPost.setError(null);
        mTextViewSelectPhoto.setError(null);

        mStrPostText = mEditTextPost.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // A post needs at least one video.
        if (mNewPostVideoUrls.size() > 0) {
            cancel = false;
            Intent intent = new Intent();
            intent.putExtra("postTitle", mStrPostText);
            intent.putExtra("needDelete", needDeleteFile);
            intent.putStringArrayListExtra("files", mNewPostVideoUrls);
            setResult(RESULT_OK, intent);
            finish();
        }else {
            cancel = true;
            mTextViewSelectPhoto.setError(getString(R.string.string_error_field_required));
            focusView = mTextViewSelectPhoto;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }
    }

    public void OnClickBtnClose(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void OnClickBtnSend(View view) {
        AttemptSendPost();
    }

    /**
     * With no thumbnail selected, opens the custom pick action with video and social flags; its
     * answer comes back under request 100 as an "all_path" array. When a thumbnail is being
     * replaced, it goes through takeGallery and the system picker instead (request 1002).
     */
    public void OnClickGallery(){
        if(nSelectedIndex == -1) {
            Intent pickIntent = new Intent("yabb.ACTION_PICK");
            pickIntent.putExtra("isVideo", true);
            pickIntent.putExtra("isSocial", true);
            startActivityForResult(pickIntent, 100);
        }else {
            takeGallery();
        }
    }

    public void OnClickTake() {
        // Camera permission is requested under code 1, and onRequestPermissionsResult calls this
        // method again once it is granted.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermissions(this, 1, Manifest.permission.CAMERA);
        } else {
            final String action = MediaStore.ACTION_VIDEO_CAPTURE;

            Intent intent = new Intent(action);
            // Recording starts only if some installed activity can handle the capture intent. Its
            // result arrives as request 1001.
            if (intent.resolveActivity(getPackageManager())!=null) {
                try {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(intent, 1001);
                }catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds mHashtags from the shared cache using a case-sensitive substring match, so an empty
     * text keeps every cached tag. For example, "cat" matches "cats" and "concat" but not "Cat".
     */
    public final void filterHashtags(String text){

        mHashtags.clear();
        ArrayList<Hashtag> arrayListSharedHashtags = SharedDataManager.getInstance().getHashtags();
        for(int i = 0; i < arrayListSharedHashtags.size(); i ++){
            Hashtag hashtag = arrayListSharedHashtags.get(i);
            if(hashtag.tag_title.contains(text)){
                mHashtags.add(hashtag);
            }
        }
        mTagAdapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden after the activity is asked to finish, on every exit path that
        // goes through finish().
        UiUtils.hideOnScreenKeyboard(this, mEditTextPost);
    }

    /**
     * Shows the cached matches at once. When showLoading is true, it also starts a HashtagLoader
     * fetch whose results are added to the shared cache and then filtered again with the same
     * text, so the list covers both old and new tags.
     */
    public void loadHashtags(final String searchtext, boolean showLoading){
        filterHashtags(searchtext);

        if(showLoading == false){
            return;
        }

        HashtagLoader hashtagLoader = new HashtagLoader(this, searchtext, 1);
        hashtagLoader.setListenerLoadFinished(arrayListHashtags -> {
            SharedDataManager.getInstance().addHashtags(arrayListHashtags);
            filterHashtags(searchtext);
        });
        hashtagLoader.execute();
    }

    public final void menuItemCancelOnClick(){
        setResult(RESULT_CANCELED);
        finish();
    }

    //Option Menu Actions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the cancel action is handled here; every other item goes to the superclass.
        switch (id) {
            case R.id.action_cancel:
                menuItemCancelOnClick();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recycles list rows with a ViewHolder kept in each row's tag, so the view lookup runs only
     * when a row is first inflated.
     */
    public static class TagAdapter extends ArrayAdapter<Hashtag> {

        public TagAdapter(Context context, int resource, ArrayList<Hashtag> hashtags) {
            super(context, resource, hashtags);
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tag, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.textViewHashtag = (TextView) view.findViewById(R.id.textview_tagname);

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Hashtag hashtag = getItem(position);
            // When the item is null, a recycled row keeps the title it showed before.
            if(hashtag != null) {
                viewHolder.textViewHashtag.setText(hashtag.tag_title);
            }
            return view;
        }

        public static class ViewHolder {

            public TextView    textViewHashtag;

            /**
             * Private, but still reachable from TagAdapter because both belong to the same
             * top-level class.
             */
            private ViewHolder() {}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_video_post);

        scrollPhoto = (HorizontalScrollView) findViewById(R.id.scroll_photo);
        layoutPhoto = (LinearLayout) findViewById(R.id.layout_photos);

        ImageView imgPhoto = findViewById(R.id.ID_IMGVIEW_NEW_POST);
        // The main image opens the take/choose dialog and leaves nSelectedIndex as it is.
        imgPhoto.setOnClickListener(v->{
            showVideoUploadOption();
        });

        mTextViewSelectPhoto = findViewById(R.id.ID_TXTVIEW_SELECT_PHOTO);

        mEditTextPost = (EditText) findViewById(R.id.ID_EDTTEXT_POST);
        // onTextChanged opens the full tag list when the character just before the cursor is '#'.
        // afterTextChanged then narrows the list to the text after the last '#'.
        mEditTextPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int nCursurPos = mEditTextPost.getSelectionEnd();
                // A cursor position above zero keeps substring(nCursurPos-1, nCursurPos) in range;
                // that substring is the character just typed.
                if(nCursurPos > 0){
                    String strCurPostString = mEditTextPost.getText().toString();
                    String strCurChar = strCurPostString.substring(nCursurPos-1,nCursurPos);
                    if(strCurChar.equals("#")){
                        filterHashtags("");
                        // The tag popup takes the thumbnail strip's place only when it has
                        // something to show; otherwise the strip stays visible.
                        if(mHashtags.size() > 0) {
                            mLinearLayoutHashtag.setVisibility(View.VISIBLE);
                            scrollPhoto.setVisibility(View.GONE);
                        }
                        else {
                            mLinearLayoutHashtag.setVisibility(View.GONE);
                            scrollPhoto.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String postText = editable.toString();
                // Clearing the text hides the popup and brings the strip back.
                if(postText.length() ==0){
                    mLinearLayoutHashtag.setVisibility(View.INVISIBLE);
                    scrollPhoto.setVisibility(View.VISIBLE);
                }else {
                    // For "hi #ca", the last '#' is at 3 and the filter is "ca". With no '#',
                    // nEndPos is -1 and the whole text becomes the filter.
                    int nEndPos = postText.lastIndexOf("#");
                    if (nEndPos < postText.length()) {
                        String strHashtagFilter = mEditTextPost.getText().toString();
                        strHashtagFilter = strHashtagFilter.substring(nEndPos + 1, postText.length());

                        filterHashtags(strHashtagFilter);
                        if (mHashtags.size() > 0) {
                            mLinearLayoutHashtag.setVisibility(View.VISIBLE);
                            scrollPhoto.setVisibility(View.GONE);
                        }else {
                            mLinearLayoutHashtag.setVisibility(View.GONE);
                            scrollPhoto.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        mImageViewChoosePhoto = findViewById(R.id.ID_IMGVIEW_CHOOSE_PHOTO);
        mImageViewTakePhoto = findViewById(R.id.ID_IMGVIEW_TAKE_PHOTO);

        // Resetting the selection to -1 makes the next edited video an append and sends
        // OnClickGallery to the custom picker.
        mImageViewChoosePhoto.setOnClickListener(v->{
            nSelectedIndex = -1;
            OnClickGallery();
        });

        mImageViewTakePhoto.setOnClickListener(v->{
            nSelectedIndex = -1;
            OnClickTake();
        });

        // The post text field stays hidden while the main image has no drawable.
        if(imgPhoto.getDrawable() == null)
            mEditTextPost.setVisibility(View.INVISIBLE);
        else
            mEditTextPost.setVisibility(View.VISIBLE);

        mLinearLayoutHashtag = (LinearLayout) findViewById(R.id.linearlayout_container);
        ListView listViewHashtag = (ListView) findViewById(R.id.listview_hashtag);
        mTagAdapter = new TagAdapter(this,R.layout.list_item_tag, mHashtags);
        listViewHashtag.setAdapter(mTagAdapter);

        listViewHashtag.setOnItemClickListener(mTagItemClickListener);
        // Fills the list from the cache and starts a server fetch with an empty search text.
        loadHashtags("", true);
    }

    public AdapterView.OnItemClickListener mTagItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Replaces everything after the last '#' with the chosen title plus a space. For
            // example, "hi #ca" and "cat" become "hi #cat ". With no '#', the whole text becomes
            // the title and a space.
            Hashtag hashtag = mHashtags.get(position);

            String postText = mEditTextPost.getText().toString();

            int nEndPos = postText.lastIndexOf("#");
            String strPreText = "";

            if (nEndPos > -1) {
                strPreText = postText.substring(0, nEndPos + 1);
            }

            String strMentionText = strPreText + hashtag.tag_title + " ";

            mEditTextPost.setText(strMentionText);

            int nTextLength = mEditTextPost.getText().length();
            // The cursor moves to the end so typing continues after the inserted tag.
            mEditTextPost.setSelection(nTextLength);

            mLinearLayoutHashtag.setVisibility(View.INVISIBLE);
            scrollPhoto.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 retries taking a video and code 2 retries the system picker once the needed
        // permission is granted.
        if (requestCode == 1) {
            // Each request asks for a single permission, so only the first result is checked.
            // Request codes other than 1 and 2 are ignored.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OnClickTake();
            }
            else {
                Toast.makeText(this,R.string.string_go_to_setting_enable_camera_permission,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            if (requestCode == 2) {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeGallery();
                }
                else {
                    Toast.makeText(this,R.string.string_go_to_setting_enable_storage_permission,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results from any request are dropped, so a cancelled pick or edit leaves both
        // video lists unchanged.
        if(resultCode != RESULT_OK)
            return ;

        // Camera (1001) and system picker (1002) both return a Uri, which is turned into a path
        // and passed to the editor as "videoUri".
        if(requestCode == 1001 || requestCode == 1002){
            Uri uri=data.getData();
            if(uri == null){
                return ;
            }
            String realPath = FileProvider7.getUriRealPath(this, uri);

            // Only a freshly recorded video is a temporary file.
            if(requestCode == 1001) {
                needDeleteFile = true;
            }else {
                needDeleteFile = false;
            }

            Intent intent = new Intent(this, GPUImageEditActivity.class);
            intent.setAction("Video");
            intent.putExtra("videoUri", realPath);
            startActivityForResult(intent, 101);
        }else if(requestCode == 100){
            // The custom picker returns plain paths. Only a selection of exactly one path is
            // forwarded to the editor; an empty or multiple selection does nothing.
            String[] paths = data.getStringArrayExtra("all_path");
            if(paths != null && paths.length > 0) {

                if(paths.length == 1) {
                    Intent intent = new Intent(this, GPUImageEditActivity.class);
                    intent.setAction("Video");
                    intent.putExtra("videoUri", paths[0]);
                    startActivityForResult(intent, 101);
                }
            }
        }else if(requestCode == 101){
            // The editor returns the post text under "RESULT_COMMENT" and the edited file under
            // "RESULT_EDIT_VIDEO". A null path leaves the lists, text and buttons untouched.
            String strMsg = data.getStringExtra("RESULT_COMMENT");
            String strPath = data.getStringExtra("RESULT_EDIT_VIDEO");
            if(strPath != null){
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(strPath, MediaStore.Images.Thumbnails.MINI_KIND);

                // Change both lists together to keep them the same length and order. A tapped
                // thumbnail is replaced; otherwise the video is added.
                if (nSelectedIndex >= 0 && nSelectedIndex < mNewPostVideoUrls.size()) {
                    mNewPostVideoThumbs.set(nSelectedIndex, thumb);
                    mNewPostVideoUrls.set(nSelectedIndex, strPath);
                } else {
                    mNewPostVideoThumbs.add(thumb);
                    mNewPostVideoUrls.add(strPath);
                }

                // The editor's text replaces whatever was typed in the post field.
                mEditTextPost.setText(strMsg);
                // Both add buttons stay disabled until a video is removed from the strip. More
                // videos can still be swapped in through the thumbnails or the main image.
                mImageViewChoosePhoto.setEnabled(false);
                mImageViewTakePhoto.setEnabled(false);

                mEditTextPost.setVisibility(View.VISIBLE);

                onResetScrollView();
            }
        }
    }

    /**
     * Storage permission is requested under code 2, and onRequestPermissionsResult calls this
     * method again when it is granted. The chooser's result arrives as request 1002.
     */
    public final void takeGallery() {
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermissions(this, 2, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.string_select_file)), 1002);
        }
    }

    /**
     * Clears the strip and rebuilds it from the thumbnail list, showing the post field when at
     * least one video exists and the select prompt when none do.
     */
    public final void onResetScrollView(){
        layoutPhoto.removeAllViews();

        if(mNewPostVideoThumbs.size() > 0) {
            mTextViewSelectPhoto.setVisibility(View.INVISIBLE);
            mEditTextPost.setVisibility(View.VISIBLE);
        }else {
            mTextViewSelectPhoto.setVisibility(View.VISIBLE);
            mEditTextPost.setVisibility(View.INVISIBLE);
        }

        for(int i = 0; i < mNewPostVideoThumbs.size(); i ++){
            NewPostSwipeFragment swipeFragment = new NewPostSwipeFragment(getBaseContext(), mNewPostVideoThumbs.get(i));
            LinearLayout linearLayout = new LinearLayout(getBaseContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Each thumbnail is wrapped in a vertical layout padded 10 pixels on each side,
            // filling the strip's height.
            linearLayout.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);

            linearLayout.addView(swipeFragment);

            // The loop index is copied into a final local so each listener keeps the position it
            // was built for. Every change rebuilds the whole strip, so these positions always
            // match the current lists; removing the first of two videos leaves the other at index
            // 0.
            int index = i;
            // The remove and tap listeners are attached through NewPostSwipeFragment's static
            // fields right after each instance is built.
            NewPostSwipeFragment.layoutRemove.setOnClickListener(v->{
                mNewPostVideoThumbs.remove(index);
                mNewPostVideoUrls.remove(index);

                mImageViewChoosePhoto.setEnabled(true);
                mImageViewTakePhoto.setEnabled(true);

                // onResetScrollView sets this visibility again from the remaining count, so the
                // GONE state lasts only until the rebuild.
                mEditTextPost.setVisibility(View.GONE);

                onResetScrollView();
            });

            NewPostSwipeFragment.imgPhoto.setOnClickListener(v->{
                // Remembers which entry to replace, then offers take or choose. Both lists are
                // updated at this index when the edit returns.
                nSelectedIndex = index;
                showVideoUploadOption();
            });

            layoutPhoto.addView(linearLayout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The hashtag timer runs only while the activity is in the foreground.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        startTimer();
        FirebaseAnalytics appTracker = YabbManager.getTracker();
        if (appTracker != null) {
            // The screen is reported to analytics only when the shared tracker exists.
            appTracker.setCurrentScreen(this, "New Post Video Screen", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Item 0 records a video, item 1 picks one, and cancel only closes the dialog. Any replacement
     * target the caller set in nSelectedIndex is kept.
     */
    public final void showVideoUploadOption(){
        final CharSequence[] items = {
                this.getString(R.string.string_take_video),
                this.getString(R.string.string_choose_from_library),
                this.getString(R.string.string_cancel)};

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.string_add_video);

        dlgAlert.setItems(items,(dialogInterface, i) -> {
            if (i==0) {
                OnClickTake();
            } else {
                if (i==1) {
                    OnClickGallery();
                }
            }
            // A failure while dismissing is printed and ignored.
            try{dialogInterface.dismiss();}catch (RuntimeException e){e.printStackTrace();}
        });

        dlgAlert.show();
    }

    public final void startTimer(){
        // A new Timer is created on each resume, because stopTimer cancels the old one and a
        // cancelled Timer cannot schedule again.
        mHashtagTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks after finish has been requested do nothing.
                if(isFinishing()){
                    return;
                }

                UtilDisplay.dispatch(()-> {
                    String strMention = mEditTextPost.getText().toString();
                    if (strMention.length() == 0) {
                        return;
                    }

                    // Search the server again only when the last hashtag has changed.
                    String[] mentionArray = strMention.split("#");
                    if (mentionArray.length > 0 && !mLastSearchedHashtag.equals(mentionArray[mentionArray.length - 1])) {
                        mLastSearchedHashtag = mentionArray[mentionArray.length - 1];
                        loadHashtags(mLastSearchedHashtag, true);
                    }
                });
            }
        };
        // The first tick runs at once, then one runs every 1500 ms.
        mHashtagTimer.schedule(timerTask, 0, 1500);
    }

    public final void stopTimer(){
        if(mHashtagTimer != null){
            mHashtagTimer.cancel();
            mHashtagTimer.purge();
            // Nulling the field makes a later call do nothing, and lets startTimer create a fresh
            // timer.
            mHashtagTimer = null;
        }
    }
}
