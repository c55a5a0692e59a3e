/*
 * Shows one media message of a chat in full screen, lets the user page to neighbouring media,
 * plays videos, runs a countdown for received winks, and offers share, forward, delete and save
 * actions. onStart registers the MEDIA_SAVED receiver and calls gotoNewMedia, which reads the
 * message type and either shows a GIF or starts a MediaDisplayer task. MediaDisplayer shows a
 * thumbnail or the stored bitmap and requests a download when the file is missing. When a download
 * finishes, the broadcast receiver shows the saved image through onSavedBitmap or starts ExoPlayer
 * for a video. messageid is the shared cursor: paging and deletion replace it, clear mediaLoaded
 * and call gotoNewMedia again, while two timers refresh the download percentage and the wink
 * countdown. Share results from ShareSDK and Facebook come back as callbacks that dismiss the
 * upload dialog, show a toast and, after a successful login, repeat the pending share.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.twitter.Twitter;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mob.tools.utils.UIHandler;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.gpuimage.movie.GPUPlayerView;
import com.quametro.gpuimage.movie.MovieWrapperView;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.manager.LocationService;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.widget.TouchImageView;
import com.quametro.util.Base64Utils;
import com.quametro.util.BitmapUtils;
import com.quametro.util.DateTimeUtils;
import com.quametro.util.UtilDisplay;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PlatformActionListener so ShareSDK reports share and authorize results to onComplete,
 * onError and onCancel, and Handler.Callback so those results, repacked as Messages, reach
 * handleMessage here.
 */
public class ViewMediaActivity extends CommonActionBarActivity implements PlatformActionListener, Handler.Callback {

    /**
     * imagePath and socialKind keep the pending share target, so that after a Twitter authorize or
     * a Facebook login succeeds the callbacks can call SharePhoto4Social again with the same
     * arguments.
     */
    public String imagePath;
    public int socialKind;
    public MediaDisplayer task;
    /**
     * Written by MediaDisplayer.doInBackground on a worker thread and by the broadcast receiver,
     * and read on the main thread, hence volatile; while false, gotoNewMedia starts a new
     * MediaDisplayer for the current message.
     */
    public volatile boolean mediaLoaded = false;
    public String chatId;
    public MenuItem shareItem;
    public View mProgress;
    public boolean actionBarShowed = true;
    public TextView titleView;
    public TextView titleSubView;
    public TextView downProgress;
    /**
     * Type of the current message as read from the provider: 2 takes the video path (player and
     * play button), 1 and 9 take the image path; set by gotoNewMedia and again inside
     * MediaDisplayer.doInBackground.
     */
    public int messageType;
    public ImageButton btnVideoPlay;
    /**
     * Id of the message on screen; paging and deletion overwrite it before calling gotoNewMedia,
     * and the receiver ignores broadcasts whose "messageid" differs from it.
     */
    public String messageid;
    /**
     * Records that gotoNewMedia wanted the share item visible before onCreateOptionsMenu had
     * created it, so the menu shows the item once it exists.
     */
    public boolean shouldShareItemEnabled = false;

    /**
     * Orientation of the first bitmap shown for the message (thumbnail or saved image); setBitmap
     * rotates later bitmaps by 90 degrees when their orientation disagrees with it.
     */
    public boolean isLandscape = false;

    public String mGifID = null; //it is not null if it is a gif image
    public String mGifUrl = null; //it is not null if it is a gif image

    /**
     * Non-null only while a ShareSDK upload or authorize dialog is showing; handleMessage drops
     * every result that arrives while it is null.
     */
    public ProgressDialog mUploadingProgress;
    public SendPostTask mSendPostTask;
    /**
     * Seconds left on a received wink; -1 means no countdown, and setActionBarTitle appends the
     * value only when it is 0 or more.
     */
    public int timeout = -1;
    public boolean receivedWink = false;

    public TouchImageView mMedia;

    /**
     * timer drives the one-second wink countdown and progresstimer the 100 ms download percentage;
     * onDestroy cancels and nulls both.
     */
    public Timer timer = new Timer();
    public Timer progresstimer = new Timer();

    public GPUPlayerView gpuPlayerView;
    public MovieWrapperView movieWrapperView;
    public SimpleExoPlayer player;

    /**
     * Runs on the progresstimer thread every 100 ms from onCreate and passes the view update to
     * UtilDisplay.dispatch instead of touching the views from the timer thread.
     */
    public TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {

            // Skips the update once the activity is closing, since the timer keeps firing until
            // onDestroy cancels it.
            if (isFinishing()) {
                return;
            }

            UtilDisplay.dispatch(()->{
                final long mediaSize = ChatProviderManager.getMediaSize( getContentResolver(),
                        messageid );
                // The percentage appears only while the spinner is visible for a video with a
                // known size; the size > 0 test keeps the division from running on zero. Example:
                // 512000 of 2048000 bytes gives 100*512000/2048000 = 25, shown as "( 25% )".
                if ( mProgress.getVisibility() == View.VISIBLE &&
                        messageType == 2 &&
                        mediaSize > 0 ) {
                    // The downloaded byte count comes from JabberLayer and not from this message,
                    // so the figure is tied to whatever download it is tracking.
                    long downloaded =  JabberLayer.getInstance().getDownloadedSize();
                    downProgress.setVisibility( View.VISIBLE );
                    downProgress.setText( String.format( Locale.getDefault(),"( %d%% )", ( 100*downloaded )/mediaSize ) );
                }else {
                    downProgress.setVisibility( View.GONE );
                    downProgress.setText( "" );
                }
            });
        }
    };

    public TimerTask timerTask = new TimerTask() {  //任务是定时修改时间，1000毫 秒的整数倍
        @Override
        public void run() {

            if (isFinishing()) {
                return;
            }

            // java.util.Timer runs this on its own thread, so it only posts a what=1 message and
            // leaves the title change and finish() to the handler.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Handler for the wink countdown. With timeout 5 the ticks show "(5)" down to "(1)", and on
     * the sixth tick, about five seconds after the timer starts at delay 0, timeout is 0 and
     * finish() is called.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                // finish() does not stop this handler: the title is still set to "(0)" and timeout
                // drops to -1 on the same tick.
                if(timeout == 0){
                    finish();
                }

                setActionBarTitle(timeout);
                timeout--;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives "com.quametro.MEDIA_SAVED" through LocalBroadcastManager while the activity is
     * started (registered in onStart, removed in onStop) and finishes the load that MediaDisplayer
     * requested.
     */
    public BroadcastReceiver mediaSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Broadcasts for other messages, such as a download still running for a page the user
            // has left, are ignored.
            if( !intent.getStringExtra( "messageid" ).equals( messageid ) )
                return;

            // Marks the current message as loaded, so a later gotoNewMedia for the same id does
            // not start another MediaDisplayer.
            mediaLoaded = true;

            final String mediaName = intent.getStringExtra( "media_name" );
            // This local reads the type from the provider and hides the field of the same name;
            // the test below uses both.
            final int messageType = ChatProviderManager.getMessageType( getContentResolver(), messageid );

            // A null "media_name" is treated as a failed download: a toast is shown and the
            // spinner is hidden, leaving whatever image is on screen.
            if(mediaName == null){
                UiUtils.toast(ViewMediaActivity.this, R.string.string_failed_to_download_image);
                mProgress.setVisibility(View.GONE);
                return;
            }

            // The image path is taken when the provider type is 1 or the activity's current type
            // is 9; any other type ends in this block, and only type 2 does more than return.
            if( messageType != 1 && ViewMediaActivity.this.messageType != 9 ) {

                if(messageType == 2){

                    // Passing null keeps the current thumbnail but hides the spinner and, because
                    // messageType is 2, shows the play button.
                    setBitmap(null,true);

                    if(!TextUtils.isEmpty(mediaName)) {
                        String path = MediaStorage.getInstance().getMediaPath(mediaName);
                        Uri uri = Uri.fromFile(new File(path));

                        // The old player and GPU view are removed first, then a player is prepared
                        // from the saved file, wrapped in a new GPUPlayerView and started;
                        // setUoGlPlayerView needs the player created in the step before it.
                        releasePlayer();
                        setUpSimpleExoPlayer( uri );
                        setUoGlPlayerView();
                        playVideo();
                    }
                }
                return;
            }
            // Reached for images only: shows the saved bitmap and starts the countdown if it is a
            // received wink.
            onSavedBitmap( context, mediaName );
        }
    };

    /**
     * Assumes setUpSimpleExoPlayer has created the player, because setPlayWhenReady is called
     * without a null check; the still image and play button are hidden while the video view is
     * shown.
     */
    public final void playVideo(){
        btnVideoPlay.setVisibility( View.GONE );
        movieWrapperView.setVisibility( View.VISIBLE );
        mMedia.setVisibility( View.GONE );
        player.setPlayWhenReady( true );
    }

    public final void pauseVideo(){
        // Does something only while the player is set to play, so repeated calls from onPause or
        // touches on the video are harmless; the still image and play button come back so the user
        // can resume.
        if( player != null && player.getPlayWhenReady() ){
            btnVideoPlay.setVisibility( View.VISIBLE );
            mMedia.setVisibility( View.VISIBLE );
            movieWrapperView.setVisibility( View.GONE );
            player.setPlayWhenReady( false );
        }
    }

    /**
     * Shows the saved bitmap and starts the countdown of a received wink.
     * @param context
     * @param mediaName is name of file
     */
    public final void onSavedBitmap( Context context, String mediaName ){
        final Bitmap bitmap = MediaStorage.getInstance().getBitmap( mediaName );
        // isLandscape is taken from this same bitmap, so the setBitmap call below never rotates
        // it.
        isLandscape = ( (bitmap!=null) && (bitmap.getWidth()>bitmap.getHeight()) );

        if( receivedWink )
            MediaStorage.getInstance().remove(mediaName);  //a received wink is not kept locally

        setBitmap( bitmap,true );
        // The title is first set with no countdown suffix (-1); for a received wink it is set
        // again with the remaining seconds.
        setActionBarTitle(-1);

        if(receivedWink){
            setActionBarTitle(timeout);
            // Ticks every 1000 ms starting at once. A TimerTask can be scheduled only once, and a
            // second schedule of timerTask throws IllegalStateException.
            timer.schedule(timerTask,0,1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Facebook callback manager so the share and login
        // callbacks registered in initFacebook are called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView; the overlay lets the image use the area under the
        // action bar.
        requestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_view_media );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
        messageid = getIntent().getStringExtra("message-id");
        // A timeout above zero on an incoming message marks a received wink; a sent message with a
        // timeout is shown as normal media.
        timeout = ChatProviderManager.getTimeout(getContentResolver(),messageid);
        receivedWink = (timeout>0 && ChatProviderManager.isIncomingMessage(getContentResolver(),messageid)); //if the message is one of wink

        //get the view
        mMedia = findViewById(R.id.media);
        // Zoom is limited to 4x; tapping the image shows or hides the action bar.
        mMedia.setMaxZoom(4f);
        mMedia.setOnClickListener(v -> toggleActionBarVisible());

        btnVideoPlay = findViewById( R.id.btnVideoPlay );
        btnVideoPlay.setOnClickListener( v -> playVideo() );

        //for video
        movieWrapperView = findViewById( R.id.videoView );
        // Any touch on the playing video pauses it, and returning true consumes the event so it
        // goes no further.
        movieWrapperView.setOnTouchListener( ( v, event ) -> {
            pauseVideo();
            return true; } );

        downProgress = findViewById(R.id.down_progress);
        downProgress.setVisibility(View.GONE);

        if(!receivedWink){
            mMedia.setNextPrevProc( gotoNextPage, gotoPrevPage );  //paging is disabled for a received wink
        }


        // The title and subtitle live in a custom action bar layout; setActionBarTitle writes the
        // sender name and the time into these two views.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View actionBarView = actionBar.getCustomView();
            titleView = actionBarView.findViewById(R.id.txtTitle);
            titleSubView = actionBarView.findViewById(R.id.txtSubTitle);
            titleSubView.setVisibility( View.VISIBLE );
        }
        setActionBarTitle(-1);

        chatId = getIntent().getStringExtra( "chat-id" );
        mProgress = findViewById( R.id.progress );
        getNextMediaMessageId();
        // The image stays disabled until setBitmap or a GIF load enables it, so touches do nothing
        // while loading.
        mMedia.setEnabled(false);

        // Starts the 100 ms percentage refresh at once; it runs until onDestroy cancels
        // progresstimer.
        progresstimer.schedule( progressTask, 0,100 );

        // Registers the Facebook share and login callbacks once per activity instance.
        initFacebook();
    }

    /**
     * Passed to TouchImageView as the next-page action. At the last media message it does nothing;
     * otherwise it switches messageid, clears mediaLoaded so gotoNewMedia starts a fresh load, and
     * reloads.
     */
    public Runnable gotoNextPage = new Runnable() {
        @Override
        public void run() {
            final String mid = getNextMediaMessageId();
            if( mid == null )
                return;

            messageid = mid;
            mediaLoaded = false;
            gotoNewMedia();
        }
    };

    /**
     * Same as gotoNextPage but towards earlier media, ending silently at the first one.
     */
    public Runnable gotoPrevPage = new Runnable() {
        @Override
        public void run() {
            String mid = getPrevMediaMessageId();
            if( mid == null )
                return;

            messageid = mid;
            mediaLoaded = false;
            gotoNewMedia();
        }
    };

    /**
     * Builds the title from the first message row: the sender's friend name (or "you") over a
     * relative time, with "(n)" appended when timeout is 0 or more.
     */
    public final void setActionBarTitle( int timeout ) {
        String name = getString( R.string.string_you );
        String time = getString( R.string.string_just_right_now );

        final ContentResolver cv = getContentResolver();
        final String  mid = messageid;
        if ( mid != null ) {

            final n.b.a.db.ContentQuery query = n.b.a.db.ContentQuery.fromResolver( cv );
            query.setUri( ChatContract.Messages.CONTENT_URI );
            query.setProjection( "userid", "timestamp" );
            // Rows with type -1 are excluded; only the first row that matches is used.
            query.where( "messageid=? AND type!=-1", messageid );
            final List<List<String>> rss = query.queryRows();

            if (rss != null && rss.size() > 0) {
                final List<String> rs = rss.get(0);
                if (rs != null && rs.size() > 1) {
                    final String number = rs.get(0);

                    // A null or "0" userid keeps the "you" name; any other value is looked up as a
                    // phone number among friends.
                    if (number != null && !"0".equals(number))
                        name = ChatProviderManager.getFriendNameByPhone( getContentResolver(), number );

                    long timestamp  = Long.parseLong(rs.get(1));
                    // A negative timestamp keeps the "just right now" text.
                    if (timestamp >= 0) {
                        time = DateTimeUtils.toRelativeDateTime(ViewMediaActivity.this,timestamp);
                    }
                }
            }
        }

        // Example: with timeout 3 the name gets the suffix "(3)"; with -1 it stays unchanged.
        if(timeout>=0){
            name = name+String.format(Locale.getDefault(),"(%d)",timeout);
        }
        titleView.setText( name );
        titleSubView.setText( time );
    }



    //=================================================================================
    /**
     * Get the id of the previous media message in the chat.
     * @return the message id, or null if there is none
     */
    public final String getPrevMediaMessageId() {
        // Linear search for messageid among the chat's media ids. If it is missing, idx goes from
        // -1 to -2 and null is returned; at index 0 it also returns null.
        final ContentResolver cv = getContentResolver();
        final String[] mids = ChatProviderManager.getMediaMessageIds( cv, chatId );

        int idx = -1;
        for (int i = 0; i < mids.length; i++) {
            if (mids[i].equals(messageid)) {
                idx = i;
                break;
            }
        }

        --idx;
        if (idx< 0) {
            return null;
        }else {
            return String.valueOf(mids[idx]);
        }

    }

    /**
     * Get the id of the next media message in the chat.
     *
     * @return the message id, or null if there is none
     */
    public final String getNextMediaMessageId() {
        // Linear search as in getPrevMediaMessageId. If messageid is missing, idx goes from -1 to
        // 0, so the first id of the list is returned; an empty list gives null because 0 > -1.
        final ContentResolver cv = getContentResolver();
        final String[] mids = ChatProviderManager.getMediaMessageIds(cv, chatId);

        int idx = -1;
        for (int i = 0; i < mids.length; i++) {
            if (mids[i].equals(messageid)) {
                idx = i;
                break;
            }
        }

        ++idx;
        if (idx > (mids.length - 1)) {
            return null;
        }else {
            return String.valueOf(mids[idx]);
        }

    }

    /**
     * Returns the position of the current media as "n / total" and stores it in the preferences.
     * @return
     */
    public final String getToastString() {

        // Returns null when messageid is not among the chat's media ids, and UiUtils.toast
        // receives that null.
        final ContentResolver cv = getContentResolver();
        final String[] mids = ChatProviderManager.getMediaMessageIds(cv, chatId);
        int idx = -1;
        for (int i = 0; i < mids.length; i++) {
            if (mids[i].equals(messageid)) {
                idx = i;
                break;
            }
        }

        if(idx<0){
            return null;
        }else {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The stored position counts from the end of the list. Example: 10 ids with the
            // current one at index 3 stores 10-3-1 = 6 and returns "4 / 10".
            editor.putInt("MEDIA_SELECTED_POSITION", mids.length - idx - 1);
            editor.apply();

            ++idx;
            return idx + " / " + mids.length;
        }

    }

    /**
     * Shows bm (rotated if needed), enables the image and, when loadCompleted is true, ends the
     * loading state; returns the bitmap actually shown, which may be a new object.
     */
    public final Bitmap setBitmap(Bitmap bm, boolean loadCompleted){
        // Any load step that reaches here enables sharing, even when bm is null.
        if(shareItem!=null)
            shareItem.setEnabled(true);

        if(bm!=null){
            boolean isBitmapLandscape = bm.getWidth()>bm.getHeight();
            // Example: isLandscape was set false from a 300x400 thumbnail and the full image is
            // 800x600, so it is rotated 90 degrees to 600x800 to match.
            if(isBitmapLandscape != isLandscape){
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap tmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                // The original is recycled after rotation, so callers must use the returned bitmap
                // and not the one they passed in.
                bm.recycle();
                bm = tmp;
            }

            mMedia.setImageBitmap(bm);
        }
        // The position toast ("4 / 10") is shown only for normal media; for a received wink any
        // toast still on screen is hidden instead.
        if (loadCompleted) {
            mProgress.setVisibility(View.GONE);
            if(!receivedWink){
                UiUtils.toast(ViewMediaActivity.this,getToastString());
            }else{
                UiUtils.hideToast();
            }
        }


        mMedia.setEnabled(true);

        // For a video the play button appears once loading is complete; playVideo hides it again.
        if(loadCompleted && messageType == 2){
            btnVideoPlay.setVisibility( View.VISIBLE );
        }

        return bm;
    }


    /**
     * Picks the share menu for an image: GIF messages go to shareOther, others get up to eight
     * actions whose indices the click handler maps below.
     */
    public final void shareImage() {

        String mediaName = ChatProviderManager.getMediaName(getContentResolver(), messageid);
        // The "gif_" check matches the media name format that gotoNewMedia parses for GIF ids.
        if(mediaName != null && mediaName.contains("gif_")){
            shareOther();
            return ;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(ViewMediaActivity.this);
        builder.setIcon(R.drawable.ic_logo);
        builder.setTitle(R.string.string_choose_action);

        CharSequence[] items = new CharSequence[8];
        items[0] = getString(R.string.string_send_by_email);
        items[1] = getString(R.string.string_share_on_facebook);
        items[2] = getString(R.string.string_share_on_twitter);
        items[3] = getString(R.string.string_share_in_news);
        items[4] = getString(R.string.string_forward_to_friend);
        items[5] = getString(R.string.string_delete);
        items[6] = getString(R.string.string_view_all_media);
        items[7] = getString(R.string.string_save_to_gallery);

        // items2 is items without its last entry, "save to gallery"; because it is a prefix,
        // indices 0 to 6 mean the same thing in both menus.
        CharSequence[] items2 = new CharSequence[7];

        System.arraycopy(items,0,items2,0,7);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean autosave = preferences.getBoolean("enable-photo_autosave", true);
        CharSequence[] shownItems = null;

        // When auto-save is on (the preference defaults to true) the save action is left out,
        // except for a received wink, which gets the full list.
        if(!receivedWink && autosave){
            shownItems = items2;
        }else{
            shownItems = items;
        }

        builder.setItems(shownItems, (dialog, index) -> {
            // The file path is resolved at click time; without a media url the click does nothing.
            final String mediaUrl1 = ChatProviderManager.getMediaUrl( getContentResolver(), messageid );
            if( mediaUrl1 == null )
                return;

            String filePath = MediaStorage.getInstance().getMediaPath( mediaUrl1 );

            // Email share goes through ShareSDK with the local file as the attached image.
            if (index == 0) {  //byEmail
                Platform email = ShareSDK.getPlatform(Email.NAME);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(getString(R.string.string_share_by_yabb));
                sp.setText(getString(R.string.string_from_yabb_messenger));
                sp.setImagePath(filePath);
                email.share(sp);
            } else if (index == 1) {
                // socialKind 0 is Facebook and 1 is Twitter in SharePhoto4Social.
                SharePhoto4Social( filePath,0 );

            } else if (index == 2) {
                SharePhoto4Social( filePath,1 );

            } else if (index == 3) {
                // The message body is posted as the news comment; SendPostTask turns a null or
                // empty body into "".
                String messageText = ChatProviderManager.getMessageBody(getContentResolver(), messageid);
                SharePhoto4News( filePath, messageText);

            } else if (index == 4) {
                forwardPicture();

            } else if (index == 5) {
                deleteMedia();

            } else if (index == 6) {
                viewAllMedia();

            } else if (index == 7){
                MediaStorage.saveMediaToGallery(this,mediaUrl1);

            }

        });
        builder.show();
    }

    /**
     * Stores the target first, so a login or authorize that interrupts the share can repeat this
     * call with the same path and kind.
     */
    public void SharePhoto4Social( String imagePath,int socialKind){
        this.imagePath = imagePath;
        this.socialKind = socialKind;
        // Login auth
        if(socialKind == 0) {  //facebook
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A token that exists and has not expired counts as logged in.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if ( isLoggedIn ) {
                // When ShareDialog cannot show photo content, nothing happens and no message is
                // shown.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap( BitmapFactory.decodeFile(imagePath) )
                            .build();
                    SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .build();
                    shareDialog.show(content);
                }
            } else {
                // After the login completes, the LoginManager callback in initFacebook calls this
                // method again.
                facebookLogin();
            }
        }else if (socialKind == 1){ //twitter
            Platform twitterPlatform = ShareSDK.getPlatform( Twitter.NAME );
            // The listener routes the authorize result through onComplete and handleMessage, which
            // call this method again after a successful login.
            twitterPlatform.setPlatformActionListener(this);
            boolean isAuthValid = twitterPlatform.isAuthValid();
            //authorize / first time login

            if ( !isAuthValid ) {
                twitterPlatform.authorize();
                // The uploading dialog stays up until handleMessage reports the authorize result
                // or the user cancels it.
                showUploadingDialog();
            } else {

                // Asks the user for tweet text in a dialog; the OK button shares that text with
                // the stored image path.
                final View content = LayoutInflater.from(this).inflate( R.layout.dialog_share_picture, null );
                TextView labelDescription = (TextView)content.findViewById( R.id.input_description );
                final EditText etPost = (EditText) content.findViewById( R.id.post_edit );
                labelDescription.setText( R.string.string_add_your_tweet );
                new AlertDialog.Builder( this )
                        .setIcon( 0 )
                        .setTitle( R.string.string_twitter_sharing)
                        .setView( content )
                        .setPositiveButton(getResources().getString(R.string.string_ok) , (dialog, which) -> {
                    // dismiss is wrapped in a try so that a RuntimeException from the dialog does
                    // not stop the share that follows.
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // The platform is fetched and given the listener again so the share result
                    // reaches handleMessage, where it is toasted.
                    Platform twitter = ShareSDK.getPlatform( Twitter.NAME );
                    twitter.setPlatformActionListener( this );

                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setText(etPost.getText().toString());
                    sp.setImagePath(this.imagePath);
                    twitter.share(sp);
                    showUploadingDialog();

                } )
                        .setNegativeButton(R.string.string_cancel, (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    //do nothing
                } )
                        .create()
                        .show();
            }
        }
    }

    public final void SharePhoto4News( String mediaName,  String comment) {
        // The task is kept in mSendPostTask, and onCancelled clears that reference;
        // SharePhoto4News and ShareVideo4News differ only in the isVideo flag.
        mSendPostTask = new SendPostTask(this, false, mediaName, comment);
        mSendPostTask.execute();
    }

    public final void ShareVideo4News( String mediaName,  String comment) {
        mSendPostTask = new SendPostTask(this, true, mediaName, comment);
        mSendPostTask.execute();
    }


    /**
     * Share menu for GIF messages: six actions with no news post and no save to gallery, so its
     * indices differ from shareImage from index 3 onwards.
     */
    public final void shareOther(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(ViewMediaActivity.this);
        builder.setIcon(R.drawable.ic_logo);
        builder.setTitle(R.string.string_choose_action);

        CharSequence[] items = new CharSequence[6];
        items[0] = getString(R.string.string_send_by_email);
        items[1] = getString(R.string.string_share_on_facebook);
        items[2] = getString(R.string.string_share_on_twitter);
        items[3] = getString(R.string.string_forward_to_friend);
        items[4] = getString(R.string.string_delete);
        items[5] = getString(R.string.string_view_all_media);

        builder.setItems(items, (dialog, index) -> {
            final String mediaUrl1 = ChatProviderManager.getMediaUrl( getContentResolver(), messageid );
            if( mediaUrl1 == null )
                return;

            String filePath = MediaStorage.getInstance().getMediaPath( mediaUrl1 );

            if (index == 0) {  //byEmail
                Platform email = ShareSDK.getPlatform(Email.NAME);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(getString(R.string.string_share_by_yabb));
                sp.setText(getString(R.string.string_from_yabb_messenger));
                sp.setImagePath(filePath);
                email.share(sp);
            } else if (index == 1) {
                SharePhoto4Social( filePath,0 );

            } else if (index == 2) {
                SharePhoto4Social( filePath,1 );

            } else if (index == 3) {
                forwardPicture();

            } else if (index == 4) {
                deleteMedia();

            } else if (index == 5) {
                viewAllMedia();

            }

        });
        builder.show();
    }

    /**
     * Share menu for videos: five actions, with news posting first and save to gallery last.
     */
    public final void shareVideo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder( ViewMediaActivity.this );
        builder.setIcon(R.drawable.ic_logo);
        builder.setTitle(R.string.string_choose_action);

        CharSequence[] items = new CharSequence[5];
        items[0] = getString(R.string.string_share_in_news);
        items[1] = getString(R.string.string_forward_to_friend);
        items[2] = getString(R.string.string_delete);
        items[3] = getString(R.string.string_view_all_media);
        items[4] = getString(R.string.string_save_to_gallery);

        builder.setItems( items, (dialog, index) -> {

            final String mediaUrl = ChatProviderManager.getMediaUrl( getContentResolver(), messageid );
            if( mediaUrl == null )
                return;

            String filePath = MediaStorage.getInstance().getMediaPath( mediaUrl );

            if (index == 0) {
                String messageText = ChatProviderManager.getMessageBody(getContentResolver(), messageid);
                ShareVideo4News( filePath, messageText);

            } else if (index == 1) {
                forwardVideo();

            }  else if (index == 2) {
                deleteMedia();

            } else if (index == 3) {
                viewAllMedia();
            } else if (index == 4){
                MediaStorage.saveMediaToGallery( this, mediaUrl );
            }
        });

        builder.show();
    }



    /**
     * Downloads the animated GIF for mGifID from mGifUrl; the listener compares each callback's id
     * with the current mGifID, so results for a GIF the user has paged away from are ignored.
     */
    public final void downloadGif(){

        GifImageDownloader downloadTask = new GifImageDownloader( this, mGifUrl, mGifID, null );
        downloadTask.downloadGifAnimateImage( new GifImageDownloader.GifImageDownloadListener() {
            @Override
            public void onLoadFailed(String gifID) {
                if( !mGifID.equals( gifID ) )
                    return;

                // On failure only the spinner is hidden and the image enabled; no error toast is
                // shown.
                mProgress.setVisibility(View.GONE);
                mMedia.setEnabled(true);
            }

            @Override
            public void onLoadSuccess(String gifID, String path) {
                try{
                    if (!mGifID.equals(gifID))
                        return;

                    // After a successful download the drawable is loaded again by id, shown, and
                    // the position toast is displayed.
                    Drawable gifDrawable = AnimatedMessage.getDrawable(ViewMediaActivity.this, mGifID);
                    mMedia.setImageDrawable(gifDrawable);
                    mMedia.setEnabled(true);
                    mProgress.setVisibility(View.GONE);

                    String toastStr = getToastString();
                    UiUtils.toast(ViewMediaActivity.this, toastStr);

                }
                catch ( IOException ex){
                    ex.printStackTrace();
                }

            }

            @Override
            public void onProgress(String gifID, long downedSize, long totalSize) {
                if( !mGifID.equals( gifID ) )
                    return;
            }
        } );
    }

    public void gotoNewMedia( ){

        // Reloads timeout for the new message and shows the title with it, so paging to a message
        // with no timeout drops the suffix.
        setActionBarTitle( timeout = ChatProviderManager.getTimeout( getContentResolver(), messageid ) );
        messageType = ChatProviderManager.getMessageType( getContentResolver(), messageid );

        // The play button is hidden first and shown again only if the new message is a video that
        // is already loaded.
        btnVideoPlay.setVisibility( View.GONE );

        if( mediaLoaded && messageType == 2){
            btnVideoPlay.setVisibility( View.VISIBLE );
        }

        String mediaUrl = ChatProviderManager.getMediaName(getContentResolver(), messageid);
        if (mediaUrl != null && mediaUrl.contains("gif_")) { //the format is gif_id.xx
            // Example: the media name "gif_12345.gif" splits on "_" to "12345.gif" and then on "."
            // to "12345".
            mGifID = mediaUrl.split("_")[1].split("\\.")[0];// Double Slash because split uses regex
            mGifUrl = ChatProviderManager.getThumbString(getContentResolver(),messageid);

        }else{
            mGifID = null;
            mGifUrl = null;
        }

        // If the options menu is not created yet, the flag makes onCreateOptionsMenu show the
        // share item later.
        if(shareItem!=null)
            shareItem.setVisible(true);
        else
            shouldShareItemEnabled = true;

        // A GIF whose drawable is already available is shown at once; otherwise it is downloaded.
        // Non-GIF media go to MediaDisplayer.
        if(mGifID != null && !mGifID.equals("")){
            pl.droidsonroids.gif.GifDrawable gifDrawable = null;
            try{
                gifDrawable = (pl.droidsonroids.gif.GifDrawable) AnimatedMessage.getDrawable(ViewMediaActivity.this, mGifID);
            }
            catch ( IOException ex){
                ex.printStackTrace();
            }
            if(gifDrawable!=null){
                mMedia.setImageDrawable(gifDrawable);
                mMedia.setEnabled(true);
                mProgress.setVisibility(View.GONE);

                String toastStr = getToastString();
                UiUtils.toast(ViewMediaActivity.this, toastStr);

            }else{
                downloadGif();
            }

        }else{
            // A new task is created on every call, but it runs only while mediaLoaded is false.
            task = new MediaDisplayer( this );
            if ( !mediaLoaded && task.getStatus().equals(AsyncTask.Status.PENDING) ) {
                mMedia.setEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
                // The task is created on the line above, so its status is always PENDING here.
                task.execute();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Paired with PostService.unregister in onStop.
        PostService.register(this);

        final IntentFilter filter = new IntentFilter( "com.quametro.MEDIA_SAVED" );
        // The receiver is registered before gotoNewMedia so that a save broadcast for a download
        // started by this load is not missed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( this ).registerReceiver( mediaSavedReceiver, filter );
        gotoNewMedia();
    }

    @Override
    public void onStop() {

        /**
         * once a received wink has been shown, store a closed-eye picture as its photo.
         */
        if( receivedWink && mProgress.getVisibility() != View.VISIBLE ){
            // A hidden spinner means the wink was shown; its stored photo is replaced with the
            // closed-eye drawable, compressed to JPEG at quality 85 and Base64-encoded.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye_closed);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            String photoData = Base64Utils.encode(byteArrayOutputStream.toByteArray());
            bitmap.recycle();
            ChatProviderManager.setMarkPhotoWink(getContentResolver(),messageid,photoData);
        }

        // After the receiver is removed, a running load is cancelled and mediaLoaded cleared, so
        // the next onStart starts the load again through gotoNewMedia.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( this ).unregisterReceiver(mediaSavedReceiver);
        if ( task != null && !task.getStatus().equals( AsyncTask.Status.FINISHED ) ) {
            task.cancel( true );
            mediaLoaded = false;
        }

        PostService.unregister();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel stops the timer threads and purge drops cancelled tasks; the fields are nulled so
        // this runs only once.
        if ( timer != null ) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if ( progresstimer != null ) {
            progresstimer.cancel();
            progresstimer.purge();
            progresstimer = null;
        }

        // Releases ExoPlayer and removes the GPU view when the activity is destroyed.
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen name to Firebase Analytics only when the tracker exists.
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if ( tracker != null ) {
            tracker.setCurrentScreen( this, "View Media Screen", null );
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the activity leaves the foreground.
        pauseVideo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A received wink gets no share item; for other media the item stays hidden until
        // gotoNewMedia asks for it.
        if(!receivedWink) {
            shareItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.string_share))
                    .setIcon(R.drawable.ic_action_share_light);
            MenuItemCompat.setShowAsAction( shareItem, MenuItem.SHOW_AS_ACTION_ALWAYS );

            shareItem.setVisible(false);
            if(shouldShareItemEnabled)
                shareItem.setVisible(true);
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            // Id 1 is the share item added in onCreateOptionsMenu; types 1 and 9 open the image
            // menu, type 2 the video menu, and other types do nothing.
            case 1:
                if ( messageType == 1 || messageType == 9 ) {
                    shareImage();

                } else if(messageType == 2){
                    shareVideo();
                }
                break;

            case android.R.id.home:
                // Going back also tells JabberLayer to cancel its download before finishing.
                JabberLayer.getInstance().setCancelDownload();
                finish();
                break;

        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    /**
     * Posts a photo or video to the news feed in the background; it holds the activity through a
     * WeakReference so the task does not keep a closed activity alive.
     */
    public static class SendPostTask extends AsyncTask<Void, Void, Boolean> {
        public ProgressDialog mLoadingDialog;
        public String         mMediaPath;
        public String         mComment;
        public boolean 				isVideo = false;
        public WeakReference<ViewMediaActivity> activityReference;

        public SendPostTask( ViewMediaActivity activity, boolean isvideo,  String mediaPath, String comment ) {
            activityReference = new WeakReference<>(activity);
            // The progress dialog is built with the activity here and shown in onPreExecute, and
            // is dismissed in onPostExecute or onCancelled.
            mLoadingDialog = new ProgressDialog(activity);
            isVideo = isvideo;
            mMediaPath = mediaPath;
            mComment = TextUtils.isEmpty( comment ) ? "" : comment;
        }

        @Override
        public void onCancelled() {
            try {
                mLoadingDialog.dismiss();
            } catch ( RuntimeException e ) {
                e.printStackTrace();
            }

            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return;

            Toast.makeText(activity, activity.getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            activity.mSendPostTask = null;
        }

        @Override
        public void onPreExecute() {
            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return;

            mLoadingDialog.setMessage(activity.getString(R.string.string_posting));
            mLoadingDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Returns null when the activity is gone or finishing; onPostExecute then returns
            // before reading the result.
            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return null;

            Connect con = Connect.getInstance(activity);
            if ( isVideo ) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {

                    mmr.setDataSource( mMediaPath );
                    String bitrate = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_BITRATE );
                    // Example: 5000000 bit/s gives 5000 kbit/s, above 2000, so the file is
                    // re-encoded at 2000 first; 1500000 bit/s is posted as it is. A missing
                    // bitrate makes parseInt throw NumberFormatException, a subclass of
                    // IllegalArgumentException, so the post reports false.
                    int bitsPerSecond = Integer.parseInt( bitrate );

                    // re-encode videos above 2000 kbit/s before posting
                    String inputFile = bitsPerSecond/1000 > 2000
                            ? JabberLayer.getInstance().newCompressVideo( mMediaPath,
                            false, 2000 )
                            : mMediaPath;


                    // Success means postVideo returned a non-null value; the post includes the
                    // current location from LocationService.
                    return con.postVideo( mComment, inputFile,LocationService.getInstance().getMyLocation() ) != null;

                } catch( IllegalArgumentException e ) {
                    return false;
                } finally {
                    try {
                        // The retriever is released in finally, on success and on failure alike.
                        mmr.release();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }

            } else {
                // Photos are decoded with sampling bounded by 800x800 before posting.
                final Bitmap img = BitmapUtils.decodeSampledBitmapFromFile(mMediaPath, 800, 800);
                return con.postPhoto(mComment, img) != null;
            }

        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                mLoadingDialog.dismiss();
            } catch ( RuntimeException e ) {
                e.printStackTrace();
            }

            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return;

            if( result ) {
                Toast.makeText(activity, activity.getString(R.string.string_success_post), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.string_failed_post), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Opens ForwardActivity with this picture and its caption, then closes the viewer; it stops
     * silently when the url or local path is empty.
     */
    public final void forwardPicture() {

        final String mediaUrl = ChatProviderManager.getMediaUrl( getContentResolver(), messageid );
        if( TextUtils.isEmpty( mediaUrl ) )
            return;
        String mediaPath = MediaStorage.getInstance().getMediaPath( mediaUrl );
        if ( TextUtils.isEmpty( mediaPath ) )
            return;

        String messageText = ChatProviderManager.getMessageBody( getContentResolver(), messageid );
        final long fileSize = ChatProviderManager.getMediaSize(getContentResolver(),messageid);

        Intent intent = new Intent( this, ForwardActivity.class );
        intent.putExtra("messageType", messageType);
        // A normal picture sends its local path. A GIF sends the media url, GIF url, GIF id and
        // size (as a string) instead.
        if(TextUtils.isEmpty(mGifID)){
            intent.putExtra( "mediaPath", mediaPath );
        }else{
            intent.putExtra( "mediaPath", mediaUrl );
            intent.putExtra( "gifPath",mGifUrl );
            intent.putExtra( "gifId",mGifID );
            intent.putExtra( "fileSize",String.valueOf(fileSize));
        }

        intent.putExtra( "mediaComment", TextUtils.isEmpty( messageText ) ? "" : messageText );
        startActivity( intent );
        finish();
    }

    /**
     * Same as forwardPicture for a video, but the viewer stays open.
     */
    public final void forwardVideo() {

        final String mediaUrl = ChatProviderManager.getMediaUrl( getContentResolver(), messageid );
        if( TextUtils.isEmpty( mediaUrl ) )
            return;
        String mediaPath = MediaStorage.getInstance().getMediaPath( mediaUrl );
        if ( TextUtils.isEmpty( mediaPath ) )
            return;

        String messageText = ChatProviderManager.getMessageBody( getContentResolver(), messageid );

        Intent intent = new Intent( this, ForwardActivity.class );
        intent.putExtra("messageType", messageType);
        intent.putExtra( "mediaPath", mediaPath );
        intent.putExtra( "mediaComment", TextUtils.isEmpty( messageText ) ? "" : messageText );
        startActivity( intent );
    }

    /**
     * Decides whether "delete for everyone" is offered. A userid other than null or "0" (the rule
     * setActionBarTitle uses for "you"), a message older than two hours, or status 9 rules it out;
     * a missing row allows it.
     */
    public final boolean isPossibleToDeleteEveryOne() {
        List<String> rs;
        final n.b.a.db.ContentQuery query = n.b.a.db.ContentQuery.fromResolver( getContentResolver() );
        query.setUri( ChatContract.Messages.CONTENT_URI );
        query.setProjection( "userid", "timestamp", "status" );
        query.where( "messageid=? AND type!=-1", messageid );
        final List<List<String>> rss = query.queryRows();
        if(rss != null && rss.size() > 0 ) {
            rs = rss.get(0);
            if(null != rs && rs.size() > 2) {
                final String number = rs.get(0);
                if(null != number && !"0".equals(number) ) {
                    return false;
                }
                int messageStatus = Integer.valueOf(rs.get(2));
                // The timestamp is in milliseconds and is cut to seconds. Example: a message sent
                // 3 hours ago gives 10800 > 7200 and is refused.
                long messageTimestamp = Long.valueOf(rs.get(1)) / 1000;
                long currentTime = System.currentTimeMillis() / 1000;

                // TWO hours filter
                if( ((currentTime - messageTimestamp) > 7200) || (messageStatus == 9) ) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    public final void deleteMedia() {
        showDeleteDialog();
    }

    /**
     * Offers "delete for everyone" and "delete for me", or only "delete for me" when
     * isPossibleToDeleteEveryOne is false. After deleting it shows the previous media message, or
     * closes the viewer when there is none.
     */
    public final void showDeleteDialog() {
        final boolean possible = isPossibleToDeleteEveryOne();

        String[] items;
        if( possible ) {
            items = new String[2];
            items[0] = getString(R.string.string_delete_for_everyone);
            items[1] = getString(R.string.string_delete_for_me);
        } else {
            items = new String[1];
            items[0] = getString(R.string.string_delete_for_me);
        }

        try {
            final CustomActionSheet dialog = new CustomActionSheet(this);
            dialog.setCancelButtonTitle( getString(R.string.string_cancel));
            dialog.setOtherButtonTitles(items);
            dialog.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch ( Exception e ) { }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    // The neighbour is found before the removal, because afterwards messageid is
                    // no longer in the media list.
                    final String  nextMid = getPrevMediaMessageId();
                    int type = 10;
                    // Index 0 means "delete for everyone" (type 9) only when both items are shown;
                    // otherwise index 0 is "delete for me" (type 10).
                    if(possible && index == 0){
                        type = 9;
                    }
                    ChatProviderManager.removeMessageByKey( getContentResolver(),
                            chatId, messageid, type, true);

                    if( nextMid == null ) {
                        try {
                            actionSheet.dismiss();
                        } catch ( Exception e ) { }
                        finish();
                        return;
                    }

                    messageid = nextMid;
                    mediaLoaded = false;
                    gotoNewMedia();

                    try {
                        actionSheet.dismiss();
                    } catch ( Exception e ) { }
                }

            });
            dialog.show();
        } catch ( Exception e ) { e.printStackTrace(); }
    }

    public final void viewAllMedia() {

        // When the viewer was opened from the media gallery, finishing returns to it instead of
        // opening a new gallery.
        if ( getIntent().getBooleanExtra( "from-gallery", false ) )
            this.finish();
        else {
            Intent intent = new Intent(ViewMediaActivity.this, ViewAllMediaActivity.class);
            // SINGLE_TOP keeps a gallery already at the top of the task from being created again.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra( "chat-id", chatId );
            startActivity(intent);
        }
    }

    public final void toggleActionBarVisible(){

        // XOR with true flips the flag on every tap.
        actionBarShowed ^= true;   //reverse the boolean

        if(actionBarShowed){
            showActionBar( true );

        }else {
            showActionBar( false );
        }
    }

    /**
     * Loads the first picture for messageid off the main thread: a thumbnail or stored bitmap,
     * plus a download request through InteractorServiceHelper when the file is missing, which the
     * MEDIA_SAVED receiver then completes.
     */
    public static class MediaDisplayer extends AsyncTask<Void, Void, Bitmap> {

        /**
         * True when a download was requested; onPostExecute then passes loadCompleted=false, so
         * the spinner stays until the receiver takes over.
         */
        public boolean mediaDownloadInProgress = false;
        public WeakReference<ViewMediaActivity> activityReference;

        public MediaDisplayer(ViewMediaActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public Bitmap doInBackground( Void... params ) {
            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return null;

            final ContentResolver resolver = activity.getContentResolver();
            final String mediaUrl = ChatProviderManager.getMediaUrl( resolver, activity.messageid );
            // messageType is written here on the worker thread, before the main thread reads it in
            // onPostExecute.
            activity.messageType = ChatProviderManager.getMessageType( resolver, activity.messageid );

            if( TextUtils.isEmpty( mediaUrl ) )
                return null;

            String mediaName = mediaUrl.substring( mediaUrl.lastIndexOf("/") + 1 )
                    .replace(".jpg", "")
                    .replace(".mp4","");
            Bitmap bitmap = MediaStorage.getInstance().getBitmap( mediaName + "-thumb" );

            // without a thumbnail, look up the media that the url refers to
            String sourceMediaName = null;
            if(bitmap == null && (!mediaUrl.contains("https://") || !mediaUrl.contains("http://"))){
                // The url is passed where a message id is usually passed, to find a second media
                // url whose thumbnail is then tried; sourceMediaName is also the name used to load
                // full type 9 images below.
                sourceMediaName = ChatProviderManager.getMediaUrl( resolver, mediaUrl );
                if(!TextUtils.isEmpty(sourceMediaName)){
                    sourceMediaName = sourceMediaName.substring( sourceMediaName.lastIndexOf("/") + 1 )
                            .replace(".jpg", "")
                            .replace(".mp4","");
                    bitmap = MediaStorage.getInstance().getBitmap( sourceMediaName + "-thumb" );
                }
            }

            if ( bitmap != null ) {
                // The thumbnail's orientation becomes the reference that setBitmap uses to rotate
                // the full image later.
                activity.isLandscape = (bitmap.getWidth()>bitmap.getHeight());
            }

            if( !ChatProviderManager.isMediaDownloaded( resolver, activity.messageid ) ){
                mediaDownloadInProgress = true;
                // A type 9 message with a url is requested by that url; every other message is
                // requested by its id.
                if ( activity.messageType == 9
                        && !TextUtils.isEmpty( mediaUrl ) )
                    new InteractorServiceHelper( activity ).getmedia( mediaUrl );
                else
                    new InteractorServiceHelper( activity ).getmedia( activity.messageid );
            }
            else {
                // The media counts as loaded; type 1 loads the full bitmap by its own name, type 9
                // by the source name, and other types keep the thumbnail.
                activity.mediaLoaded = true;
                Bitmap bit;
                if ( activity.messageType == 1 )
                    bit = MediaStorage.getInstance().getBitmap( mediaName );
                else if ( activity.messageType == 9 )
                    bit = MediaStorage.getInstance().getBitmap( sourceMediaName );
                else
                    bit = bitmap;

                // If the provider says the file is downloaded but no bitmap can be read, the
                // download is requested again.
                if ( bit == null ) {
                    mediaDownloadInProgress = true;
                    new InteractorServiceHelper( activity ).getmedia( activity.messageid );
                }
                else {
                    bitmap = bit;
                }
            }

            return bitmap;
        }

        @Override
        public void onPostExecute( Bitmap result ) {
            final ViewMediaActivity activity = activityReference.get();
            if ( activity == null || activity.isFinishing() )
                return;

            // A received wink shows no thumbnail; its image appears only when the saved broadcast
            // arrives.
            if(!activity.receivedWink){
                activity.setBitmap(result,!mediaDownloadInProgress);
            }else{
                activity.setBitmap(null,!mediaDownloadInProgress);
            }

            // For a video, the player is set up from the local path of the media url and started,
            // in the same order the broadcast receiver uses.
            if( activity.messageType == 2 ){

                String mediaUrl = ChatProviderManager.getMediaUrl(activity.getContentResolver(), activity.messageid);

                if(!TextUtils.isEmpty(mediaUrl)) {
                    String path = MediaStorage.getInstance().getMediaPath(mediaUrl);

                    Uri uri = Uri.fromFile(new File(path));

                    activity.releasePlayer();
                    activity.setUpSimpleExoPlayer( uri );
                    activity.setUoGlPlayerView();
                    activity.playVideo();
                }
            }

        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // Each listener method packs the result code into arg1 (1 complete, 2 error, 3 cancel),
        // the action into arg2 and the platform into obj, and passes the message through UIHandler
        // to handleMessage.
        t.printStackTrace();

        Message msg = new Message();
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage( msg, this );
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public boolean handleMessage( Message msg) {

        // Results arriving while no uploading dialog is showing are dropped without a toast.
        if ( mUploadingProgress == null ) return false;

        String text = null;
        Platform platform = (Platform)msg.obj;
        String strPlatform = null;
        // arg2 holds the action (9: share, 1: authorize), arg1 the result (1: complete, 2: error, 3: cancel)
        switch(msg.arg2& 0xffff) {
            case 9: {
                switch ( msg.arg1 ) {
                    case 1:
                        strPlatform = String.format( getString(R.string.string_succ_uploaded_to__), platform.getName() );
                        break;
                    case 2:
                        strPlatform = String.format( getString(R.string.string_failed_upload_to__), platform.getName() );
                        break;
                    case 3:
                        strPlatform = getString( R.string.string_cancelled );
                        break;
                }
                text = strPlatform;
            } break;
            case 1: {
                switch ( msg.arg1 ) {
                    case 1:
                        strPlatform = String.format( getString(R.string.string_succ_logged_to__), platform.getName() );
                        break;
                    case 2:
                        strPlatform = String.format( getString(R.string.string_failed_logged_to__), platform.getName() );
                        break;
                    case 3:
                        strPlatform = getString( R.string.string_cancelled );
                        break;
                }
                text = strPlatform;
            } break;
        }
        // The dialog is hidden for any result that gets past the null check, including actions
        // with no matching case, which produce no toast.
        hideUploadingDialog();
        if ( null != text ) {
            Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
        }

        // A successful authorize repeats the share that triggered it, using the stored imagePath
        // and socialKind.
        if ( (msg.arg2&0xffff) == 1 && msg.arg1 == 1) {
            SharePhoto4Social(imagePath,socialKind);
        }

        // Returns false for every message.
        return false;
    }

    /**
     * Share callbacks only show toasts; the login success callback first repeats the pending
     * share, then reports the login.
     */
    public final void initFacebook(){
        shareDialog.registerCallback( callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(ViewMediaActivity.this,
                        String.format(getString(R.string.string_succ_uploaded_to__), getString(R.string.string_facebook) ),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText( ViewMediaActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(ViewMediaActivity.this,
                        String.format(getString(R.string.string_failed_upload_to__), getString(R.string.string_facebook) ),
                        Toast.LENGTH_SHORT ).show();
            }
        });

        LoginManager.getInstance().registerCallback( callbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult result) {

                SharePhoto4Social(imagePath,socialKind);
                Toast.makeText( ViewMediaActivity.this,
                        String.format(getString(R.string.string_succ_logged_to__), getString(R.string.string_facebook) ), Toast.LENGTH_SHORT ).show();

            }

            @Override public void onCancel() {
                Toast.makeText( ViewMediaActivity.this, getString(R.string.string_cancelled), Toast.LENGTH_SHORT).show();
            }

            @Override public void onError(FacebookException error) {
                Toast.makeText( ViewMediaActivity.this,
                        String.format(getString(R.string.string_failed_logged_to__), getString(R.string.string_facebook) ),
                        Toast.LENGTH_SHORT ).show();
            }
        });
    }

    /**
     * The dialog can be cancelled; cancelling calls onCancel(null, 0), so handleMessage gets
     * action 0, finds no case, hides the dialog and shows no text.
     */
    public final void showUploadingDialog() {
        mUploadingProgress = ProgressDialog.show( this, null,
                getString(R.string.string_uploading__), true, true,
                dialog -> onCancel(null, 0));
    }

    public final void hideUploadingDialog() {
        // Requires a showing dialog; handleMessage checks mUploadingProgress for null before
        // calling this.
        mUploadingProgress.dismiss();
        mUploadingProgress = null;
    }

    /**
     * Wraps the current player in a new GPUPlayerView that fills and is centred in
     * movieWrapperView; setUpSimpleExoPlayer must run first, and releasePlayer removes the view
     * again.
     */
    public final void setUoGlPlayerView(){
        gpuPlayerView = new GPUPlayerView( this );
        gpuPlayerView.setSimpleExoPlayer( player );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,  RelativeLayout.LayoutParams.MATCH_PARENT );
        params.addRule( RelativeLayout.CENTER_IN_PARENT );
        gpuPlayerView.setLayoutParams( params );
        movieWrapperView.addView( gpuPlayerView );
        gpuPlayerView.onResume();
    }

    /**
     * Builds a new SimpleExoPlayer for a local file Uri and prepares it; it overwrites the player
     * field, so releasePlayer should run first to free any earlier player.
     */
    public final void setUpSimpleExoPlayer( Uri uri ){
        // 1. Create a default TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        String userAgent = Util.getUserAgent( this, getString( R.string.app_name ) );
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory( this, userAgent,
                bandwidthMeter );
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // A progressive source reads the whole file through the default data source and
        // extractors, which suits a single local video file.
        com.google.android.exoplayer2.source.ProgressiveMediaSource videoSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory( dataSourceFactory, extractorsFactory ).createMediaSource( uri );

        // 2. Create the player
        player = new SimpleExoPlayer.Builder( this ).setTrackSelector( trackSelector ).build();
        player.prepare( videoSource );
        // Scales the video to fill the view, cropping edges when the aspect ratios differ.
        player.setVideoScalingMode( C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING );
    }

    /**
     * Safe to call with no player or view: the wrapper is emptied first, then the GPU view is
     * paused and the player stopped and released, if present.
     */
    public final void releasePlayer() {
        movieWrapperView.removeAllViews();

        if( gpuPlayerView != null ){
            gpuPlayerView.onPause();
            gpuPlayerView = null;
        }

        if ( player != null ) {
            player.stop();
            player.release();
            player = null;
        }
    }

}
