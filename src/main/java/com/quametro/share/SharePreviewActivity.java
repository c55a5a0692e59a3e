/*
 * Turns content shared from another app into a preview and then either sends it to chats or posts
 * it to the social stream. onCreate reads the launch intent through addMediaSource, which fills
 * mediaForSend with images, one video, a YouTube link, a web or map link, or a file; the pager,
 * the thumbnail strip and the single-item preview views all read that list. On send, send() builds
 * either an upload-service Intent or an Outgoing object and starts JabberWaitThread, which waits
 * for JabberLayer to become active and calls createChats. One-to-one recipients are first added
 * through InteractorServiceHelper, whose ADDCHAT broadcast feeds SendToChatsTask, while
 * MEDIA_UPLOAD broadcasts advance the sentMedia and notSentMedia counters until the window closes.
 * Posting runs PostToSocialTask instead.
 */
package com.quametro.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.data.Outgoing;
import com.quametro.api.data.OutgoingMessage;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.LocationService;
import com.quametro.models.FriendItemModel;
import com.quametro.models.MediaItemModel;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.MediaUploadService;
import com.quametro.ui.CommonFragmentActivity;
import com.quametro.ui.DialogProgress;
import com.quametro.ui.fragments.PhotoSwipeFragment;
import com.quametro.util.BitmapUtils;
import com.quametro.util.FileUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.VersionUtils;
import com.quametro.util.ffmpeg.FfmpegController;

import im.delight.android.webview.AdvancedWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The activity is its own listener for the buttons, the touch overlay and the AdvancedWebView page
 * events, so onClick, onTouch and onPage* all dispatch on the view or event they receive.
 */
public class SharePreviewActivity extends CommonFragmentActivity implements View.OnClickListener, View.OnTouchListener, AdvancedWebView.Listener {

    public MyPagerAdapter myPagerAdapter;
    public ViewPager viewpager;
    // mediaType: 1 image, 2 video, 3 YouTube link, 4 web link, 5 map location, 6 file
    public ArrayList<MediaItemModel> mediaForSend = new ArrayList<>();
    /**
     * Recipients copied in onCreate from the static ShareAvtivity.friendsForSend; each friend's
     * phone value is used directly as a chat id, and JabberLayer.isGroupChat splits them into
     * group and one-to-one chats.
     */
    public ArrayList<FriendItemModel> friendsForSend = new ArrayList<>();
    public DialogProgress mProgress;
    /**
     * Set only when the launch intent carries extras; post() and send() return at once while it is
     * null, and addMediaSource is called only after it has been assigned.
     */
    public Intent mIntent;
    /**
     * Chooses post() over send() for the send buttons and selects the branch taken in
     * PostToSocialTask.onPostExecute.
     */
    public boolean shareToSocial = false;
    /**
     * Index of the pager page on screen; remove() deletes this index from mediaForSend and the
     * thumbnail strip highlights it.
     */
    public int mCurrentPage = 0;
    /**
     * Upload request for MediaUploadService built by send(); createBroadcastMessages checks it
     * before outgoingObjectToSend, so when it is set it takes priority.
     */
    public Intent mediaIntentToSend;
    /**
     * Message payload for link, map and YouTube items, stored directly in the chat provider by
     * sendOutgoingObject instead of going through the upload service.
     */
    public Outgoing outgoingObjectToSend;
    /**
     * Starts at 1, so it is the 1-based number of the item being reported; once it exceeds
     * mediaForSend.size() every item has been reported. With 3 items it goes 1, 2, 3 and reaches 4
     * after the third report, which schedules closing.
     */
    public int sentMedia = 1;
    /**
     * Counts MEDIA_UPLOAD reports whose errorcode is not 0, including reports that carry no
     * errorcode at all, since that defaults to -1.
     */
    public int notSentMedia = 0;

    public IconButton btnClose;
    public IconButton btnDelete;
    public LinearLayout layoutEdit;
    public EditText editText;
    public IconButton btnSend;
    public LinearLayout layoutHScroll;
    public RecyclerView layoutThumb;

    public LinearLayout layoutStatus;
    public TextView lblStatus;
    public ProgressBar progressBar;

    public RelativeLayout layoutTouch;

    public AdvancedWebView webView;
    public ProgressBar mProgressBar;

    public VideoView videoView;
    public ImageButton btnVideoPlay;
    public LinearLayout layoutYoutube;
    public HorizontalAdapter thumbAdapter;


    /**
     * Broadcast receiver that starts sending once the chats have been created
     * and tracks the progress of the media uploads.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final android.content.Context context,
                final android.content.Intent intent) {

            // One receiver serves both actions registered in onResume; the two branches below test
            // the action independently.
            final String action = intent.getAction();

            // The chat ids come either as a "chatids" array or as a single "chatid". When neither
            // is present, only the group chats (if any) are sent to, and the method returns.
            if("com.quametro.ADDCHAT".equals(action)) {

                String[] group_chatids = getGroupChatIds();
                String[] chatids;

                if (intent.hasExtra("chatids")) {
                    chatids = intent.getStringArrayExtra("chatids");
                } else {

                    if (intent.hasExtra("chatid")) {
                        chatids = new String[1];
                        chatids[0] = intent.getStringExtra("chatid");
                    }else{

                        if(group_chatids!=null && group_chatids.length>0){
                            SendToChatsTask task = new SendToChatsTask(SharePreviewActivity.this, group_chatids);
                            task.execute();
                        }

                        return;
                    }
                }

                // Group chat ids are appended after the ids returned for one-to-one chats so that
                // a single SendToChatsTask covers both. For example, 2 returned ids and 1 group id
                // give an array of length 3 with the group at index 2.
                if(group_chatids!=null && group_chatids.length>0){

                    String[] all_chat_ids = new String[chatids.length + group_chatids.length];

                    System.arraycopy(chatids, 0, all_chat_ids, 0, chatids.length);
                    System.arraycopy(group_chatids, 0, all_chat_ids, chatids.length, group_chatids.length);

                    SendToChatsTask task = new SendToChatsTask(SharePreviewActivity.this, all_chat_ids);
                    task.execute();

                    return;
                }

                // No group chats among the recipients, so only the returned ids are used.
                SendToChatsTask task = new SendToChatsTask(SharePreviewActivity.this, chatids);
                task.execute();

            }

            // Each report advances the count by one item. Progress is computed before sentMedia is
            // incremented, so with 4 items the first report sets the bar to 25 and the fourth sets
            // it to 100.
            if ("com.quametro.MEDIA_UPLOAD".equals(action)) {

                int errorcode = intent.getIntExtra("errorcode", -1);
                // Multiplying by 1.0f forces float division; with integer division 1/4 would be 0
                // and the bar would stay empty until the last item.
                float persent = (sentMedia / (mediaForSend.size() * 1.0f));
                progressBar.setProgress((int) (persent * 100));

                if(errorcode == 0){
                    // The label shows "item of total" only for successful uploads; a failed report
                    // leaves the previous text and only raises notSentMedia.
                    lblStatus.setText(String.format(Locale.getDefault(), getResources().getString(R.string.string_sending__of__), sentMedia, mediaForSend.size()));

                }else{

                    notSentMedia ++;
                }

                sentMedia ++;

                // After the last report, a one-second delay keeps the full bar visible, then the
                // code shows the failure count or a success toast and closes with RESULT_OK.
                if(sentMedia > mediaForSend.size()){
                    new Handler().postDelayed(() -> {

                        if(notSentMedia > 0) {

                            // Formats the failed count against the total, e.g. 1 and 3 for one
                            // failure out of three items.
                            Toast.makeText(SharePreviewActivity.this, String.format(Locale.getDefault(), getResources().getString(R.string.string_failed__of__), notSentMedia, mediaForSend.size()),
                                    Toast.LENGTH_LONG).show();
                        }else{

                            Toast.makeText(SharePreviewActivity.this, R.string.string_success_sent, Toast.LENGTH_LONG)
                                    .show();
                        }

                        closeWindow();
                    }, 1000);
                }
            }
        }
    };

    /**
     *  Get all added group chats from friends list
     */

    public final String[] getGroupChatIds (){

        // Collects distinct phone values that JabberLayer reports as group chats, in the order
        // they appear in friendsForSend. The contains check drops duplicates, and the result is an
        // empty array rather than null when there are none.
        List<String> chatids = new ArrayList<>();

        for(FriendItemModel friendModel : friendsForSend){

            if(JabberLayer.getInstance().isGroupChat(friendModel.phone) && !chatids.contains(friendModel.phone)){
                chatids.add(friendModel.phone);
            }
        }

        String[] ids = new String[chatids.size()];
        chatids.toArray(ids);

        return ids;

    }

    /**
     * Complement of getGroupChatIds: the same scan keeps only non-group ids, so between them the
     * two methods split the distinct recipient ids.
     */
    public final String[] getChatIds (){

        List<String> chatids = new ArrayList<>();

        for(FriendItemModel friendModel : friendsForSend){

            if(!JabberLayer.getInstance().isGroupChat(friendModel.phone) && !chatids.contains(friendModel.phone)){
                chatids.add(friendModel.phone);
            }
        }

        String[] ids = new String[chatids.size()];
        chatids.toArray(ids);

        return ids;
    }

    /**
     * Holds the running wait thread; the thread clears this field itself when it finishes.
     */
    public JabberWaitThread mThread;

    /**
     * Worker thread started by send() that blocks until the Jabber connection is active, then
     * hands control back to the UI thread to create chats.
     */
    public class JabberWaitThread extends Thread {

        /**
         * Handler() with no argument binds to the looper of the thread that constructs it. The
         * thread object is constructed in send(), on the UI thread, so the runnables posted below
         * may touch views.
         */
        public Handler mHandler = new Handler();

        /**
         * Private, so only the enclosing activity creates it.
         */
        private JabberWaitThread() {}

        @Override
        public void run() {



            // The status strip is shown and reset before the wait begins, so the user sees the
            // preparing state during polling.
            mHandler.post(() -> {

                layoutStatus.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                lblStatus.setText(getString(R.string.string_preparing__));

            });

            // Polls every 30 ms with no timeout; an interrupt is logged and polling continues, so
            // the loop ends only when JabberLayer becomes active.
            while (!JabberLayer.getInstance().isActive()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // createChats starts services and AsyncTasks, so it is posted to the UI thread rather
            // than called here.
            mHandler.post(() -> {
                createChats();
            });

            // Cleared from this worker thread once the hand-off has been posted.
            mThread = null;
        }
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {


        // The window feature and fullscreen flag are set before setContentView, because window
        // features must be requested before content is added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sharepreview);

        // Launching without extras leaves mIntent null and mediaForSend empty, so the screen shows
        // nothing to send, and send() and post() return early.
        if(getIntent().getExtras() != null){

            mIntent = getIntent();
            shareToSocial = mIntent.getBooleanExtra("shareToSocial", false);

            // Recipients come from a static list on ShareAvtivity and are copied into this
            // activity's own list.
            ArrayList<FriendItemModel> arrForSend = ShareAvtivity.friendsForSend;
            if(arrForSend != null && arrForSend.size() > 0){
                friendsForSend.addAll(arrForSend);
            }

            // addMediaSource may call finish() when the intent has no action. finish() only
            // schedules closing, so the view setup below still runs.
            addMediaSource();
        }

        // The pages are built from mediaForSend by the adapter, not from this list.
        ArrayList<Fragment> fragments = new ArrayList<>();
        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(myPagerAdapter);
        viewpager.setOnPageChangeListener(mPageChangeListener);
        // Keeps one neighbouring page on each side alive while swiping.
        viewpager.setOffscreenPageLimit(1);

        viewpager.setCurrentItem(0, false);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);



        layoutEdit = (android.widget.LinearLayout) findViewById(R.id.layoutEdit);
        editText = (android.widget.EditText) findViewById(R.id.editText);
        btnSend = (com.joanzapata.iconify.widget.IconButton) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        layoutHScroll = (android.widget.LinearLayout) findViewById(R.id.layoutHScroll);

        layoutThumb = (androidx.recyclerview.widget.RecyclerView) findViewById(R.id.layoutThumb);
        // The adapter uses the application context only to resolve highlight colours.
        thumbAdapter = new HorizontalAdapter(getApplication());
        LinearLayoutManager linearlayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        layoutThumb.setLayoutManager(linearlayout);
        layoutThumb.setAdapter(thumbAdapter);

        layoutStatus = findViewById(R.id.layoutStatus);
        lblStatus = findViewById(R.id.lblStatus);
        progressBar = findViewById(R.id.progressBar);

        // A touch overlay whose events onTouch uses to hide the keyboard before forwarding them to
        // the pager.
        layoutTouch = (RelativeLayout)findViewById(R.id.layoutTouch);
        layoutTouch.setOnTouchListener(this);

        webView = (AdvancedWebView) findViewById(R.id.webView);
        //progress bar
        mProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);

        videoView = (android.widget.VideoView)findViewById(R.id.videoView);
        btnVideoPlay = (android.widget.ImageButton) findViewById(R.id.btnVideoPlay);

        // A single non-image item gets its own preview view. Multiple items, which addMediaSource
        // produces only for images, and a single image use the pager instead.
        if(mediaForSend.size() == 1) {
            MediaItemModel mediaItemModel = mediaForSend.get(0);

            // Video: the web view is hidden and a VideoView with an overlay play button is shown.
            if (mediaItemModel.mediaType == 2) {

                btnVideoPlay.setOnClickListener(this);

                webView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                btnVideoPlay.setVisibility(View.VISIBLE);
                // On completion the play button returns and the URI is set again, so the next
                // press plays from the start.
                videoView.setOnCompletionListener((mp) -> {
                    btnVideoPlay.setVisibility(View.VISIBLE);
                    MediaItemModel _mediaItemModel = mediaForSend.get(0);
                    videoView.setVideoURI(Uri.parse(_mediaItemModel.videoPath));
                });

                videoView.setVideoURI(Uri.parse(mediaItemModel.videoPath));
            } else if (mediaItemModel.mediaType == 3) {
                // YouTube: a player fragment is added into layoutYoutube and initialized with the
                // API key from resources.
                layoutYoutube = findViewById(R.id.layoutYoutube);
                layoutYoutube.setVisibility(View.VISIBLE);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                androidx.fragment.app.Fragment fragment = new YouTubePlayerSupportFragment();
                ft.add(R.id.layoutYoutube, fragment);

                // Commit changes
                ft.commit();
                //Initialize YouTube player and set a listener for callbacks
                ((YouTubePlayerSupportFragment)fragment).initialize(getString(R.string.google_api_key), new YouTubePlayer.OnInitializedListener()
                {

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player,
                                                        boolean wasRestored) {

                        // cueVideo loads the video without starting playback. This is skipped when
                        // the player was restored, which keeps its own state.
                        if (!wasRestored && mediaForSend.size() > 0) {
                            MediaItemModel _mediaItemModel = mediaForSend.get(0);
                            player.cueVideo(getYoutubeId(_mediaItemModel.videoPath));
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult result) {
                    }
                });
            } else if ((mediaItemModel.mediaType == 4) || (mediaItemModel.mediaType == 5)) {
                // Link or map: the caption box is hidden and the delete button is relabelled with
                // a send icon; onClick then treats btnDelete as send or post for these two types.
                layoutEdit.setVisibility(View.GONE);
                btnDelete.setText("{fa-send}");

                webView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                btnVideoPlay.setVisibility(View.GONE);

                // Registers this activity for page start and finish, which toggle mProgressBar.
                webView.setListener(this, this);
                webView.setDesktopMode(false); //set Desktop mode on or off
                webView.loadUrl(mediaItemModel.linkPath);

                // Forwards page load progress, reported from 0 to 100, to the bar.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        mProgressBar.setProgress(progress);
                    }
                });
            } else if (mediaItemModel.mediaType == 6){
                // File: shows the file name and formatted size as a small HTML page. The name is
                // HTML-escaped, so characters such as < appear literally instead of being parsed.
                webView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                btnVideoPlay.setVisibility(View.GONE);
                // Only the colour changes; btnSend keeps its click listener.
                btnSend.setTextColor(getResources().getColor(R.color.dark_gray));

                webView.setDesktopMode(false); //set Desktop mode on or off

                String content = String.format("<html><body><div style=\"text-align:center;margin-top:150px;margin-right:20px;margin-left:20px;font-family: Arial;font-size: 15pt;\">%s</div><div style=\"text-align:center;margin-top:20px;font-family:Arial;font-size:14px\">%s</div></body></html>", TextUtils.htmlEncode(mediaItemModel.fileName), FileUtils.getFileSizeWithFormat(mediaItemModel.fileSize));
                webView.loadHtml(content);
            }
        }

        // Sizes the thumbnail strip now that mediaForSend is filled.
        updateHScrollView();

        //progressDialog
        mProgress = new DialogProgress(this);
        // The progress dialog cannot be dismissed by the back key or by an outside touch, only by
        // the tasks.
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(false);
        }

    @Override
    public void onDestroy() {
        // Web view lifecycle calls are forwarded only for link and map items, the types that
        // loaded a URL into it.
        if(mediaForSend.size() == 1){
            MediaItemModel mediaItemModel = mediaForSend.get(0);
            if((mediaItemModel.mediaType == 4) || (mediaItemModel.mediaType == 5)) {
                webView.onDestroy();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering here, paired with registration in onResume, means ADDCHAT and MEDIA_UPLOAD
        // broadcasts that arrive while the activity is paused are not delivered to it.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(SharePreviewActivity.this)
                    .unregisterReceiver(receiver);
        }

        if(mediaForSend.size() == 1){
            MediaItemModel mediaItemModel = mediaForSend.get(0);
            if((mediaItemModel.mediaType == 4) || (mediaItemModel.mediaType == 5)) {
                webView.onPause();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (receiver != null) {
            // Register for chat creation and media upload results.
            IntentFilter intentFilter = new IntentFilter();
            // Both actions share the single receiver above.
            intentFilter.addAction("com.quametro.ADDCHAT");
            intentFilter.addAction("com.quametro.MEDIA_UPLOAD");
            LocalBroadcastManager.getInstance(SharePreviewActivity.this)
                    .registerReceiver(receiver, intentFilter);
        }

        if(mediaForSend.size() == 1){
            MediaItemModel mediaItemModel = mediaForSend.get(0);
            if((mediaItemModel.mediaType == 4) || (mediaItemModel.mediaType == 5)) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Closing by the button reports RESULT_CANCELED, while closeWindow reports RESULT_OK. The
        // checks are separate ifs, but a view matches at most one of them.
        if(btnClose == v){
            setResult(RESULT_CANCELED);

            finish();
        }

        // For a single link or map item btnDelete acts as send, as relabelled in onCreate.
        // Otherwise it removes the current page; for a single video, image, YouTube or file item
        // updateHScrollView has already hidden it.
        if(btnDelete == v){
            if(mediaForSend.size() == 1){
                MediaItemModel mediaItemModel = mediaForSend.get(0);
                if((mediaItemModel.mediaType == 4) || (mediaItemModel.mediaType == 5)) {
                    if(shareToSocial)
                        post();
                    else
                        send();
                }
            }else {
                remove();
            }
        }

        if(btnSend == v){
            if(shareToSocial)
                post();
            else
                send();
        }

        // Hides the overlay so it does not cover playback; the completion listener shows it again.
        if(btnVideoPlay == v){
            btnVideoPlay.setVisibility(View.GONE);
            videoView.start();
        }
    }



    /**
     * Reports success to the caller and closes; used after sending, after posting and after the
     * rejection dialog in post().
     */
    public final void closeWindow (){

        setResult(RESULT_OK);

        finish();
    }

    /**
     * A single map or file item cannot be posted: a dialog explains this, and its OK button closes
     * the window with RESULT_OK. Every other case hides the keyboard and posts the caption.
     */
    public final void post(){
        if(mIntent == null)
            return;

        if(mediaForSend.size() == 1){
            MediaItemModel mediaItemModel = mediaForSend.get(0);

            if((mediaItemModel.mediaType == 5) || (mediaItemModel.mediaType == 6)){

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setCancelable(true);

                builderSingle.setMessage(R.string.string_you_can_not_post_location_file);
                builderSingle.setPositiveButton(R.string.string_ok, (dialog, which) -> {

                    closeWindow();
                });

                builderSingle.show();

                return;
            }

        }

        hideSoftKeyboard();
        postStreamToSocial(editText.getText().toString());
    }

    /**
     * Nothing is sent here: the method only prepares mediaIntentToSend or outgoingObjectToSend and
     * starts JabberWaitThread, which leads to createChats and SendToChatsTask.
     */
    public final void send(){
        if(mIntent == null)
            return;

        if(mediaForSend.size() == 0) {
            return;
        }

        hideSoftKeyboard();

        // A single image is not handled in this block; it falls through to the multi-image path
        // below.
        if(mediaForSend.size() == 1) {

            MediaItemModel mediaItemModel = mediaForSend.get(0);

            if(mediaItemModel.mediaType == 3) {

                // The thumbnail is stored in MediaStorage under the video id plus "-thumb", and
                // that key goes into OutgoingYoutube. If the thumbnail download failed, thumb is
                // null and the width and height are sent as 0.
                String ytKey = getYoutubeId(mediaForSend.get(0).videoPath) + "-thumb";
                MediaStorage.getInstance().putBitmap(ytKey, mediaForSend.get(0).thumb);
                String comment = editText.getText().toString();

                Bitmap thumb = mediaForSend.get(0).thumb;
                outgoingObjectToSend = new OutgoingYoutube(null, null, ytKey, comment, getYoutubeId(mediaForSend.get(0).videoPath), mediaForSend.get(0).imagePath,
                        thumb != null ? thumb.getWidth() : 0, thumb != null ? thumb.getHeight() : 0);

            }

            if(mediaItemModel.mediaType == 4){

                // Link: the message body is the URL alone.
                outgoingObjectToSend = new OutgoingMessage(null, null, mediaForSend.get(0).linkPath);
            }

            if(mediaItemModel.mediaType == 5){

                String linkPath = mediaForSend.get(0).caption != null ? mediaForSend.get(0).caption + mediaForSend.get(0).linkPath : mediaForSend.get(0).linkPath;
                outgoingObjectToSend = new OutgoingMessage(null, null, linkPath);

            }

            // Video: a one-element selected_videos array with the comment, with whisper mode off.
            if(mediaItemModel.mediaType == 2) {
                Intent intent = new Intent(SharePreviewActivity.this, MediaUploadService.class);

                intent.setAction("com.quametro.UPLOAD_MEDIA");
                String[] videos = new String[1];
                videos[0] = mediaItemModel.videoPath;

                intent.putExtra("selected_videos", videos);
                String comment = editText.getText().toString();
                intent.putExtra("comment", comment);

                intent.putExtra("whisper_mode_enabled", false);
                intent.putExtra("whisper_mode_timeout", 0);
                mediaIntentToSend = intent;
            }

            if(mediaItemModel.mediaType == 6){

                // The file is copied into media storage under a random name that keeps the
                // original extension. "report.final.pdf" splits into three parts and becomes
                // "file_<uuid>.pdf"; "README" or an empty name becomes "file_<uuid>". Any existing
                // file with that name is deleted first.
                String uuid = UUID.randomUUID().toString();
                String fileName;

                if(!TextUtils.isEmpty(mediaItemModel.fileName)) {

                    String[] fileparts = mediaItemModel.fileName.split("\\.");

                    if (fileparts.length > 1) {
                        fileName = String.format("file_%s.%s", uuid, fileparts[fileparts.length - 1]);
                    } else {
                        fileName = String.format("file_%s", uuid);
                    }
                }else{
                    fileName = String.format("file_%s", uuid);
                }

                String newfileName = MediaStorage.getInstance().getMediaPath(fileName);
                File file = new File(newfileName);

                if(file.exists()){
                    file.delete();
                }

                // If the copy fails, a "1 of 1 failed" toast is shown and the method returns
                // before any thread starts, so nothing is sent.
                try (FileInputStream fin = MediaStorage.getSourceStream(this, Uri.fromFile(new File(mediaItemModel.filePath)))) {

                    MediaStorage.copyToFile(fin, file);
                }catch (IOException e){
                    Toast.makeText(this, String.format(Locale.getDefault(), getResources().getString(R.string.string_failed__of__), 1, 1), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(SharePreviewActivity.this, MediaUploadService.class);

                intent.setAction("com.quametro.UPLOAD_MEDIA");
                String[] files = new String[1];
                // selected_files carries the original path, while newName carries the name of the
                // copy made above, and fileName carries the original display name.
                files[0] = mediaItemModel.filePath;

                intent.putExtra("selected_files", files);
                String comment = editText.getText().toString();
                intent.putExtra("comment", comment);
                intent.putExtra("fileName", mediaItemModel.fileName);
                intent.putExtra("newName", fileName);

                intent.putExtra("whisper_mode_enabled", false);
                intent.putExtra("whisper_mode_timeout", 0);
                mediaIntentToSend = intent;
            }

            // Every single non-image item stops here after starting the wait thread; only images
            // reach the code below.
            if(mediaItemModel.mediaType != 1) {
                mThread = new JabberWaitThread();
                mThread.start();

                return;
            }
        }

        // Images: the imagePath of every item, in list order, goes into selected_photos.
        String[] images = new String[mediaForSend.size()];
        Intent intent = new Intent(SharePreviewActivity.this, MediaUploadService.class);

        intent.setAction("com.quametro.UPLOAD_MEDIA");
        int i = 0;
        for(MediaItemModel mediaItemModel : mediaForSend){

            images[i] = mediaItemModel.imagePath;
            i ++;
        }

        intent.putExtra("selected_photos", images);
        String comment = editText.getText().toString();
        intent.putExtra("comment", comment);

        intent.putExtra("whisper_mode_enabled", false);
        intent.putExtra("whisper_mode_timeout", 0);

        mediaIntentToSend = intent;

        // The thread starts only after mediaIntentToSend is stored, because
        // createBroadcastMessages reads it later.
        mThread = new JabberWaitThread();
        mThread.start();
    }

    /**
     * Removes the item on the current page. Because getItemPosition returns POSITION_NONE, the
     * pager rebuilds every page, and updateHScrollView switches to the single-item layout when one
     * item is left.
     */
    public final void remove(){
        if(mediaForSend == null || mediaForSend.size() == 0)
            return;

        mediaForSend.remove(mCurrentPage);
        myPagerAdapter.notifyDataSetChanged();

        updateHScrollView();
    }

    /**
     * One-to-one recipients are first registered through addchat, and the resulting ADDCHAT
     * broadcast continues the send in the receiver. With only group recipients the send starts at
     * once; with no recipients nothing is started and the status stays at "preparing".
     */
    public final void createChats() {

        String [] chatids = getChatIds();

        if(chatids!=null && chatids.length > 0){

            List<String> li = Arrays.asList(chatids);
            InteractorServiceHelper interactorServiceHelper = new InteractorServiceHelper(this);
            interactorServiceHelper.addchat(ApiUtils.packPhones(li));

        }else {

            String [] group_chatids = getGroupChatIds();

            if(group_chatids!=null && group_chatids.length > 0){
                SendToChatsTask task = new SendToChatsTask(SharePreviewActivity.this, group_chatids);
                task.execute();
            }
        }
    }

    /**
     * Runs on SendToChatsTask's worker thread. The chat id array is attached to the upload intent,
     * which is started as a foreground service from Android O onward, as newer versions require
     * for services started this way.
     */
    public final void createBroadcastMessages(String[] chatids) {

        if (mediaIntentToSend != null) {
            mediaIntentToSend.putExtra("chat-id-array", chatids);

            if (VersionUtils.hasO()) {
                startForegroundService(mediaIntentToSend);
            } else {
                startService(mediaIntentToSend);
            }

        } else if (outgoingObjectToSend != null) {

            sendOutgoingObject(outgoingObjectToSend, chatids);
        }
    }

    /**
     * The same Outgoing instance is reused for every chat: chatid, and for YouTube also key, are
     * overwritten on each iteration before the object is stored.
     */
    public final void sendOutgoingObject(Outgoing data, String[] chatids) {

        for (String chatid : chatids) {

            data.chatid = chatid;

            if (data instanceof OutgoingYoutube) {
                OutgoingYoutube outgoingYoutube = (OutgoingYoutube) data;
                // A new message key is requested from JabberLayer for this chat and set on the
                // object before it is added to the provider.
                data.key = JabberLayer.getInstance().requestNewMessage(chatid, outgoingYoutube.comment, null /* type */, false /* true = media */);
                ChatProviderManager.addOutgoingYoutube(getContentResolver(), outgoingYoutube);

            }else if(data instanceof OutgoingMessage){

                OutgoingMessage outgoingMessage = (OutgoingMessage) data;

                // Plain messages are stored by chat id and body; the object itself is not passed
                // on.
                ChatProviderManager.addOutgoingMessage(getContentResolver(), chatid, outgoingMessage.body, null);
            }
        }

        // After every chat's message is stored, YabbApiSend runs on a separate thread; a
        // JSONException is only logged.
        new Thread(()->{

            try {
                JabberLayer.getInstance().YabbApiSend();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A single item shrinks the strip to 20 dp high and hides the thumbnails. The delete button is
     * hidden for video, image, YouTube and file items and stays for link and map, where it acts as
     * send. Several items get 60 dp per thumbnail, so 5 items give a 300 dp by 60 dp strip.
     */
    public final void updateHScrollView(){
        android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams)layoutHScroll.getLayoutParams();
        if(mediaForSend.size() == 1) {

            MediaItemModel mediaItemModel = mediaForSend.get(0);

            if(mediaItemModel.mediaType == 2 || mediaItemModel.mediaType == 1 || mediaItemModel.mediaType == 3 || mediaItemModel.mediaType == 6){
                btnDelete.setVisibility(android.view.View.GONE);
            }

            param.height = UtilDisplay.dp2px(20, this);
            layoutHScroll.setLayoutParams(param);

            layoutThumb.setVisibility(android.view.View.GONE);
        }else {
            param.width = UtilDisplay.dp2px(mediaForSend.size()*60, this);
            param.height = UtilDisplay.dp2px(60, this);
            layoutHScroll.setLayoutParams(param);

            layoutThumb.setVisibility(android.view.View.VISIBLE);
        }

        thumbAdapter.notifyDataSetChanged();

    }

    /**
     * Posting needs a current user from Connect; without one the method returns silently and
     * leaves the dialog closed.
     */
    public final void postStreamToSocial(String post){
        Connect connect = Connect.getInstance(this);
        com.quametro.connect.WeLikeUser user = connect.getCurrentUser();
        if(user == null)
            return;

        PostToSocialTask task = new PostToSocialTask(this, post);
        task.execute();
    }

    public final String getYoutubeId (String youtubeUrl) {
        String video_id=null;
        String expression = "^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(youtubeUrl);
        if (matcher.matches()){
            video_id = matcher.group(1);
        }
        return video_id;
    }

    /**
     * Builds the thumbnail address from the extracted id.
     */
    public String getYoutubeThumbnailUrlFromVideoUri(final String videoUri) {
        return "https://img.youtube.com/vi/" + getYoutubeId(videoUri) + "/0.jpg";
    }

    /**
     * For ACTION_SEND, the MIME type picks the image, video or text handler. When no handler
     * applies, the fallbacks are EXTRA_STREAM as a file, then the first ClipData item, then the
     * data URI, each treated as a file. A handler that finds its extra returns even if it adds
     * nothing.
     */
    public final void addMediaSource (){
        String action = mIntent.getAction();
        String type = mIntent.getType();

        // Without an action the activity finishes, leaving mediaForSend empty.
        if(action == null){
            finish();
            return;
        }

        if (Intent.ACTION_SEND.equals(action)) {

            if (type != null && type.startsWith("image/")) {
                Uri imageUri = mIntent.getParcelableExtra (Intent.EXTRA_STREAM);
                if (imageUri != null) {

                    addImageSource(imageUri);
                    return;
                }

            } else if (type != null && type.startsWith("video/")) {
                Uri videoUri = mIntent.getParcelableExtra (Intent.EXTRA_STREAM);
                if (videoUri != null) {
                    addVideoeSource(videoUri);
                    return;
                }

            } else if (type != null && type.startsWith("text/")) {
                Bundle extras = mIntent.getExtras();
                if (extras != null) {
                    String link = extras.getString(Intent.EXTRA_TEXT);
                    if (link != null) {
                        addLinkSource(link);
                        return;
                    }
                }
            }

            Uri streamUri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                addFileSource(streamUri);
                return;
            }

            if(mIntent.getClipData() !=null ){
                ClipData.Item item = mIntent.getClipData().getItemAt(0);

                if (item != null && item.getUri() != null) {

                    addFileSource(item.getUri());
                    return;
                }
            }

            Uri fileUri = mIntent.getData();
            if (fileUri != null) {
                addFileSource(fileUri);
            }

        }

        // Multiple images stop once more than 16 have been added, so at most 17 are kept: with 20
        // URIs the loop breaks after the 17th. Images whose path cannot be resolved are not
        // counted. Non-image multiple shares keep only the first URI, as a file.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> imageUris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (type != null && type.startsWith("image/") && imageUris != null && imageUris.size() > 0) {

                for(Uri uri : imageUris) {
                    addImageSource(uri);
                    if(mediaForSend.size() > 16)
                        break;
                }
            }else if (type != null && imageUris != null && imageUris.size() > 0) {

                addFileSource(imageUris.get(0));
            }
        }
    }

    /**
     * Decodes a preview sampled to about 800 px and a thumbnail sampled to about 256 px. A URI
     * that resolves to no usable path is dropped silently.
     */
    public final void addImageSource (Uri uri){
        MediaItemModel mediaItemModel = new MediaItemModel();
        String path = convertLocalPath(uri);

        if(!TextUtils.isEmpty(path)) {

            mediaItemModel.mediaType = 1;
            mediaItemModel.image = BitmapUtils.decodeSampledBitmapFromFile(path, 800, 800);
            mediaItemModel.thumb = BitmapUtils.decodeSampledBitmapFromFile(path, 256, 256);
            mediaItemModel.imagePath = path;
            mediaForSend.add(mediaItemModel);
        }
    }

    public final void addLinkSource (String url){

        MediaItemModel mediaItemModel = new MediaItemModel();

        if(null != getYoutubeId(url)) {

            mediaItemModel.mediaType = 3;
            mediaItemModel.videoPath = url;
            mediaItemModel.imagePath = getYoutubeThumbnailUrlFromVideoUri(mediaItemModel.videoPath);

            addLinkAsyncTask task = new addLinkAsyncTask(SharePreviewActivity.this, mediaItemModel);
            task.execute();

        } else {

            url.contains("https://");
            String[] elListOpcions = url.split("https://");

            if (url.contains("goo.gl/maps")) {
                mediaItemModel.mediaType = 5;
                if (elListOpcions.length > 1) {
                    mediaItemModel.caption = elListOpcions[0];
                    mediaItemModel.linkPath = "https://" + elListOpcions[1];
                }else {
                    mediaItemModel.linkPath = url;
                }
            } else {

                mediaItemModel.mediaType = 4;
                if (elListOpcions.length > 1) {
                    mediaItemModel.linkPath = "https://" + elListOpcions[1];
                }else {
                    mediaItemModel.linkPath = url;
                }
            }
        }

        mediaForSend.add(mediaItemModel);
    }

    /**
     * The first frame at time 0 is extracted through FfmpegController, compressed and decoded as
     * the preview image. Any failure, or an empty path, leaves the video out of mediaForSend.
     */
    public final void addVideoeSource (Uri uri){
        MediaItemModel mediaItemModel = new MediaItemModel();
        String path = convertLocalPath(uri);

        mediaItemModel.videoPath = path;
        mediaItemModel.mediaType = 2;

        if(!TextUtils.isEmpty(path)) {
            try {
                byte[] imageData = BitmapUtils.compress(
                        FfmpegController.getVideoFrame(
                                mediaItemModel.videoPath
                                , 0
                        )
                );
                mediaItemModel.image = BitmapUtils.decodeSampledBitmapFromByteArray(imageData, 800, 800);
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            mediaForSend.add(mediaItemModel);
        }
    }

    /**
     * Content URIs resolve through the media data column. When that is empty and the authority
     * belongs to a Google provider, the stream is copied to a temp file. File URIs go through
     * getPath, and other schemes return null. A path inside the app's own data directory is always
     * rejected with null.
     */
    public final String convertLocalPath(Uri originalUri) {
        String resultPath = null;
        if (originalUri != null) {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(originalUri.getScheme())) {
                resultPath = MediaStorage.getDataColumn(this, originalUri, null, null);
                if (!TextUtils.isEmpty(resultPath)) {
                    // A path found in the data column is final: when it lies inside the data
                    // directory, null is returned without trying the copy fallback.
                    return isInsideAppDataDir(resultPath) ? null : resultPath;
                }

                if (originalUri.getAuthority().contains("com.google.android")) {
                    try {
                        File tmpFile = MediaStorage.getInstance().createTempPhotoFileWithName(this, UUID.randomUUID().toString());

                        try (FileInputStream fin = MediaStorage.getSourceStream(this, originalUri)) {
                            // copyToFile returning false leaves resultPath null, which ends in the
                            // final return null.
                            if (MediaStorage.copyToFile(fin, tmpFile)) {
                                resultPath = tmpFile.getAbsolutePath();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    if (resultPath != null) {
                        return resultPath;
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(originalUri.getScheme())) {
                String filePath = getPath(originalUri, this);
                if (filePath != null && isInsideAppDataDir(filePath)) {
                    return null;
                }
                return filePath;
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "<dataDir>/files/../x" still counts as
     * inside. The separator suffix keeps a sibling such as "<dataDir>2" from matching. If
     * resolution fails the path is treated as inside, so it is rejected.
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Queries the DATA column through managedQuery and reads the first row; when the query returns
     * no cursor, the URI's own path is used.
     */
    public final String getPath(Uri uri, Activity activity) {

        String selectedImagePath;
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

        if (cursor == null) {

            selectedImagePath = uri.getPath();
        } else {

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            selectedImagePath = cursor.getString(column_index);
        }
        return selectedImagePath;
    }

    /**
     * The name is the text after the last '/', so "/x/Download/a.pdf" gives "a.pdf". The size
     * comes from FileUtils, and an unresolvable URI adds nothing.
     */
    public final void addFileSource (Uri uri){

        MediaItemModel mediaItemModel = new MediaItemModel();

        String path = convertLocalPath(uri);

        if(!TextUtils.isEmpty(path)) {
            mediaItemModel.mediaType = 6;
            mediaItemModel.filePath = path;

            mediaItemModel.fileSize = FileUtils.getFileSize(path);
            mediaItemModel.fileName = path.substring(path.lastIndexOf("/") + 1);
            mediaForSend.add(mediaItemModel);
        }
    }

    // keeps the highlighted thumbnail in sync with the current page
    public ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Swiping updates mCurrentPage and rebinds the thumbnails so the highlight follows.
        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            thumbAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Uses editText's window token, so it applies to the whole window, whichever view has focus.
     */
    public final void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Lifting a finger on the overlay hides the keyboard. Every event is then forwarded to the
        // pager and consumed by returning true, so swipes on the overlay still page.
        if(layoutTouch == view){

            if (event.getAction() == MotionEvent.ACTION_UP) {

                hideSoftKeyboard();
            }
        }

        viewpager.onTouchEvent(event);

        return true;
    }



    /**
     * Adapter class for Pager Activity
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter is given only the fragment manager; pages are built on demand
         * from mediaForSend.
         */
        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each page shows the item's preview bitmap decoded at about 800 px.
            return PhotoSwipeFragment.newInstance(mediaForSend.get(position).image);
        }

        @Override
        public int getCount() {
            // A single non-image item has its own preview view, so the pager shows no pages.
            if(mediaForSend.size() == 1) {
                MediaItemModel mediaItemModel = mediaForSend.get(0);
                if (mediaItemModel.mediaType == 3 || mediaItemModel.mediaType == 2 || mediaItemModel.mediaType == 4 || mediaItemModel.mediaType == 5 || mediaItemModel.mediaType == 6) {
                    return 0;
                }
            }

            return mediaForSend.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // which remove() needs because removing an item shifts the indices of those after it.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Thumbnail strip with one button per item in mediaForSend; the current page's thumbnail gets
     * a blue background.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<SharePreviewActivity.HorizontalAdapter.ThumbHolder> {

        public Context context;
        public HorizontalAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getItemCount() {
            return mediaForSend.size();
        }

        @Override
        public void onBindViewHolder(SharePreviewActivity.HorizontalAdapter.ThumbHolder holder, @SuppressLint("RecyclerView") final int position) {

            final MediaItemModel mediaItemModel = mediaForSend.get(position);

            holder.imageTHumb.setImageBitmap(mediaItemModel.thumb);
            // Highlight depends only on mCurrentPage, so every change to it is followed by
            // notifyDataSetChanged.
            if (mCurrentPage == position)
                holder.imageTHumb.setBackgroundColor(context.getResources().getColor(R.color.blue));
            else
                holder.imageTHumb.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            holder.imageTHumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The position captured at bind time is used on click; notifyDataSetChanged rebinds
            // every holder, so captured positions are refreshed after a remove.
            holder.imageTHumb.setOnClickListener(view -> {
                mCurrentPage = position;
                viewpager.setCurrentItem(position, true);
                notifyDataSetChanged();
            });
        }

        @Override
        public SharePreviewActivity.HorizontalAdapter.ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            SharePreviewActivity.HorizontalAdapter.ThumbHolder viewHolder = null;

            View photoView;

            // Inflated without attaching to the parent, as RecyclerView attaches the view itself.
            photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_imagethumb, parent, false);
            viewHolder = new SharePreviewActivity.HorizontalAdapter.ThumbHolder(photoView);

            return viewHolder;

        }

        public class ThumbHolder extends RecyclerView.ViewHolder {

            public ImageButton imageTHumb;

            public ThumbHolder(View view) {
                super(view);

                imageTHumb = (android.widget.ImageButton)view.findViewById(R.id.imageButton);
            }
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Shows the web progress bar for each page load; onPageFinished hides it again.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Downloads a YouTube thumbnail while the progress dialog is shown. The weak reference lets
     * the activity be collected during the download, and every step stops once the activity is
     * gone or finishing.
     */
    public static class addLinkAsyncTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<SharePreviewActivity> activityReference;
        public MediaItemModel itemModel;

        public addLinkAsyncTask(SharePreviewActivity context, MediaItemModel itemModel) {
            activityReference = new WeakReference<>(context);
            this.itemModel = itemModel;
        }


        @Override
        public void onPreExecute() {
            SharePreviewActivity activity = activityReference.get();

            // show() can throw when the window is no longer valid; the error is only logged.
            if (activity == null || activity.isFinishing()) return;
            try {
                activity.mProgress.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            SharePreviewActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return null;

            // The bitmap is written into the same item object already in mediaForSend, where
            // send() later reads it.
            itemModel.thumb = activity.doDownloadThumb(itemModel.imagePath);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoids) {

            SharePreviewActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;
            try {
                activity.mProgress.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the status strip, hands the chat ids to createBroadcastMessages on a worker thread,
     * then completes progress for item types that have no upload.
     */
    public static class SendToChatsTask extends AsyncTask<Void, Void, Void> {

        public String[] chatids;
        public WeakReference<SharePreviewActivity> activityReference;

        public SendToChatsTask(SharePreviewActivity activity, String[] chatids_) {
            activityReference = new WeakReference<>(activity);
            chatids = chatids_;
        }

        @Override
        public void onPreExecute() {
            SharePreviewActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            activity.layoutStatus.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(0);
            // sentMedia is 1 at this point, so the label reads "1 of N".
            activity.lblStatus.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.string_sending__of__), activity.sentMedia, activity.mediaForSend.size()));
        }

        @Override
        public Void doInBackground(Void... voids) {

            SharePreviewActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return null;

            // Runs off the main thread, so provider writes and service start do not block the UI.
            activity.createBroadcastMessages(chatids);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoids) {
            SharePreviewActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;

            if(activity.mediaForSend.size() == 1) {
                MediaItemModel mediaItemModel = activity.mediaForSend.get(0);

                // YouTube, link and map items send no upload intent, so their completion is
                // handled here rather than by the MEDIA_UPLOAD branch. sentMedia goes from 1 to 2,
                // which exceeds 1, so the window closes after one second.
                if(mediaItemModel.mediaType == 3 || mediaItemModel.mediaType == 4 || mediaItemModel.mediaType == 5) {

                    activity.progressBar.setProgress(100);
                    activity.lblStatus.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.string_sending__of__), activity.sentMedia, activity.mediaForSend.size()));
                    activity.sentMedia++;

                    if (activity.sentMedia > activity.mediaForSend.size()) {
                        new Handler().postDelayed(() -> {
                            Toast.makeText(activity, R.string.string_success_sent, Toast.LENGTH_LONG).show();
                            activity.closeWindow();
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Publishes the shared content to the social stream with the comment, dispatching on the
     * single item's type or posting the image list.
     */
    public static class PostToSocialTask extends AsyncTask<Void, Void, Post> {

        public String comment;
        public WeakReference<SharePreviewActivity> activityReference;

        public PostToSocialTask(SharePreviewActivity activity, String comment_) {
            activityReference = new WeakReference<>(activity);

            comment = comment_;
        }

        @Override
        public void onPreExecute() {
            SharePreviewActivity activity = activityReference.get();


            if (activity == null || activity.isFinishing()) return;

            try {
                activity.mProgress.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Post doInBackground(Void... voids) {

            Post post = null;

            SharePreviewActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return post;

            try {
                User user = new User();
                // The stored user's key is set on the Connect instance before any request is made.
                UserManager.load(activity, user);
                Connect connect = Connect.getInstance(activity);
                connect.SetApiKey(user.getXPoweredBy());

                MediaItemModel mediaItemModel;
                int postid = -1;

                if(activity.mediaForSend.size() == 1) {
                    mediaItemModel = activity.mediaForSend.get(0);

                    if(mediaItemModel.mediaType == 3) {

                        // YouTube and web links are posted as link posts using the original URL.
                        return connect.sendLinkPost(mediaItemModel.videoPath, comment);

                    }else if(mediaItemModel.mediaType == 4){

                        return connect.sendLinkPost(mediaItemModel.linkPath, comment);

                    }else if(mediaItemModel.mediaType == 2){

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(mediaItemModel.videoPath);
                        // The bitrate is in bits per second, so 3,500,000 gives 3500 and triggers
                        // recompression at 2000. When the metadata is missing, parseInt throws and
                        // the outer catch returns null, which counts as a failed post.
                        int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                        retriever.release();

                        String videoPath = mediaItemModel.videoPath;

                        // recompress videos above 2000 kbit/s
                        if(bitrate/1000 > 2000){

                            videoPath = JabberLayer.getInstance().newCompressVideo(mediaItemModel.videoPath, false, 2000);
                        }

                        return connect.postVideo(comment, videoPath, LocationService.getInstance().getMyLocation());
                    }
                }

                // One image goes through postPhoto. With several, the first sendMultiPost call
                // uses postid -1, and the id it returns is passed with every later image so they
                // join the same post.
                for(MediaItemModel item : activity.mediaForSend){

                    if(activity.mediaForSend.size() == 1)
                        post = connect.postPhoto(comment, item.image);
                    else {
                        post = connect.sendMultiPost(comment, item.image, postid);

                        if (postid == -1)
                            postid = post.postID;
                    }
                }



            }catch (Exception e) {
                e.printStackTrace();
                // Any failure yields null, which onPostExecute reports as all items failed.
                return null;
            }

            return post;
        }

        @Override
        public void onPostExecute(Post result) {
            SharePreviewActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) return;

            // With shareToSocial, a null result dismisses the dialog and reports all items as
            // failed; any other result waits one second, then shows success and closes. Without
            // it, a single YouTube or link item completes the progress display the way
            // SendToChatsTask does.
            if(activity.shareToSocial && result == null) {
                try {
                    activity.mProgress.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                Toast.makeText(activity, String.format(Locale.getDefault(), activity.getResources().getString(R.string.string_failed__of__), activity.mediaForSend.size(), activity.mediaForSend.size()), Toast.LENGTH_LONG).show();
            } else if(activity.shareToSocial) {
                new Handler().postDelayed(() -> {
                    try {
                        activity.mProgress.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(activity, R.string.string_success_post, Toast.LENGTH_LONG).show();
                    activity.closeWindow();
                }, 1000);
            } else {
                if (activity.mediaForSend.size() == 1) {
                    MediaItemModel mediaItemModel = activity.mediaForSend.get(0);

                    if(mediaItemModel.mediaType == 3 || mediaItemModel.mediaType == 4) {

                        activity.progressBar.setProgress(100);
                        activity.lblStatus.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.string_sending__of__), activity.sentMedia, activity.mediaForSend.size()));
                        activity.sentMedia++;

                        if (activity.sentMedia > activity.mediaForSend.size()) {
                            new Handler().postDelayed(() -> {
                                try {
                                    activity.mProgress.dismiss();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(activity, R.string.string_success_sent, Toast.LENGTH_LONG).show();
                                activity.closeWindow();
                            }, 1000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from addLinkAsyncTask's worker thread. The read timeout is one hour, any failure is
     * logged and returns null, and the connection is disconnected in every case.
     */
    public final Bitmap doDownloadThumb(String thumbUrl){
        HttpURLConnection urlConnection = null;
        Bitmap thumb = null;
        try {
            URL url = new URL(thumbUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(60 * 60 * 1000); // 1 hour
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());

            thumb = BitmapFactory.decodeStream(is);
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {

            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return thumb;
    }
}
