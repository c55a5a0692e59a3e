/*
 * Shows the media of one received message and closes the screen when that message's countdown runs
 * out. The media is an image fetched over HTTP, a locally stored thumbnail, or a video file.
 * onCreate binds the views and reads the message id from the intent. Each onStart looks up the
 * message type and media URL, prepares the matching view and loads the media, and every load path
 * ends in onLoadFinished. That method shows the media and caption, reports the message as
 * displayed and starts a 200 ms timer whose ticks post to mHandler. onStop cancels the timer and
 * unregisters the finish broadcast.
 */
package com.quametro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ViewWhisperActivity extends CommonActionBarActivity {
    public ImageView mMedia;
    public VideoView videoView;
    public LinearLayout progress;
    /**
     * Row id read from the "messageId" extra; every provider lookup, the displayed report and the
     * timeout query use it.
     */
    public String messageId;
    public TextView comment;
    public RelativeLayout whisper_time_frame;
    public TextView whisper_time_text;
    /**
     * Count of timer readings that showed zero; reset to 0 each time onLoadFinished starts a
     * timer, and never lowered by a non-zero reading.
     */
    public int timerHitCount = 0;
    public Timer timer;
    /**
     * True between onStart and onStop; the download callback checks it so a result arriving after
     * the screen stopped is dropped.
     */
    private boolean started = false;


    public Bitmap whisperImage;
    /**
     * Type code read in onStart: 1 is a downloaded bitmap, 3 a stored thumbnail, 2 a video; any
     * other value closes the screen.
     */
    public int messageType;
    public boolean mediaLoaded = false;
    /**
     * Lets other components close this screen with the local broadcast action "whisper_finish_me";
     * it is registered only from onStart to onStop.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is installed, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_whisper);

        showActionBar(false);

        mMedia = (ImageView) findViewById(R.id.media);
        videoView = ((VideoView) findViewById(R.id.videoView));
        videoView.setVisibility(View.GONE);
        progress = (LinearLayout) findViewById(R.id.progress);
        comment = (TextView)findViewById(R.id.whisper_comment);
        comment.setVisibility(View.GONE);
        whisper_time_frame = (RelativeLayout)findViewById(R.id.whisper_time_frame);
        whisper_time_text = (TextView)findViewById(R.id.whisper_time_text);
        whisper_time_frame.setVisibility(View.GONE);

        messageId = getIntent().getStringExtra("messageId");

    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics analytics = YabbManager.getTracker();
        if (analytics != null) {
            analytics.setCurrentScreen(this, "View Whisper Screen", null);
        }
    }


    /**
     * Runs on the main thread once media is available. fileName is used only for type 2, where a
     * null value skips starting the video but the caption and countdown still start. For types 1
     * and 3, a missing bitmap closes the screen before anything is reported as displayed.
     */
    public final void onLoadFinished(String fileName) {
        mediaLoaded = true;
        progress.setVisibility(View.GONE);

        if (messageType == 1) {
            if (whisperImage == null) {
                finish();
                return;
            }
            mMedia.setImageBitmap(whisperImage);

        } else if (messageType == 3) {
            // Type 3 loads nothing remote; it shows the thumbnail bitmap whose path the provider
            // stores for this message.
            String imagePath = ChatProviderManager.getThumbString(getContentResolver(), messageId);
            Bitmap cover = MediaStorage.getInstance().getBitmap(imagePath);
            if (cover == null) {
                finish();
                return;
            }
            mMedia.setImageBitmap(cover);
        } else if (messageType == 2 && fileName!=null) {
            // fileName is either the stored URL that contained no "/" or the value returned by the
            // background download.
            String filePath = MediaStorage.getInstance().getMediaPath(fileName);
            Uri uri=Uri.fromFile(new File(filePath));

            videoView.setVideoURI(uri);
            videoView.start();
        }

        String body = ChatProviderManager.getMessageBody(getContentResolver(),messageId);

        if (body != null && body.length() > 0) {
            comment.setText(body);
            comment.setVisibility(View.VISIBLE);
        }

        // Reached only after the media checks above passed, so a screen closed early for a missing
        // bitmap never reports the message as displayed.
        JabberLayer.getInstance().setMessageDisplayed(messageId);

        timerHitCount = 0;
        whisper_time_frame.setVisibility(View.VISIBLE);
        // Refresh the remaining whisper time every 200 ms
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so it only posts a message and
                // leaves all view updates to mHandler.
                if (isFinishing())
                    return;

                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 200);

        // Posts one extra tick at once, so the remaining time appears without waiting for the
        // timer thread; this tick also counts toward the zero readings.
        mHandler.obtainMessage().sendToTarget();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("whisper_finish_me"));

        messageType = ChatProviderManager.getMessageType(getContentResolver(), messageId);
        final String mediaUrl = ChatProviderManager.getMediaUrl(getContentResolver(), messageId);
        // Without a media URL there is nothing to show for any type, so the screen closes before
        // views or timers are set up.
        if (mediaUrl == null || mediaUrl.length() == 0) {
            finish();
            return;
        }
        if(messageType == 1
                || messageType == 3) {
            mMedia.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
        else if (messageType == 2) {
            mMedia.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        } else {
            finish();
            return;
        }

        if(messageType == 1) {
            RequestOptions options = new RequestOptions().skipMemoryCache(false).dontTransform().dontAnimate();
            // The image request carries an Authorization header from JabberLayer.getAuthHeader();
            // a failed load closes the screen, and a successful one stores the bitmap before
            // calling onLoadFinished.
            LazyHeaders.Builder builder = new LazyHeaders.Builder();
            builder.addHeader("Authorization", JabberLayer.getAuthHeader());
            LazyHeaders requestHeaders = builder.build();
            final GlideUrl glideUrl = new GlideUrl(mediaUrl, requestHeaders);

            try {
                Glide.with(this).asBitmap().load(glideUrl).apply(options).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        whisperImage = bitmap;
                        onLoadFinished(mediaUrl);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        finish();
                    }
                });
            } catch (RuntimeException ex){
            }
        }
        else if (messageType == 3) {
            onLoadFinished(null);
        } else {
            // A media URL without a path separator is already a local file name
            mediaLoaded = mediaUrl.contains("/") == false;
            if (mediaLoaded) {
                onLoadFinished(mediaUrl);
            } else {
                Runnable doGetImage = () -> {
                    // Runs on a plain background thread; when a path comes back, the provider's
                    // media URL for this message is replaced with it, so later lookups read the
                    // new value.
                    String filePath = JabberLayer.getInstance().doDownloadMedia(mediaUrl);
                    if (filePath != null) {
                        ChatProviderManager.setMediaUrl(
                                getContentResolver(), messageId, filePath);

                    }
                    // The result is handed back to the main thread; if onStop ran meanwhile,
                    // nothing is shown and no timer is started.
                    runOnUiThread(() -> {
                        if (!started) {
                            return;
                        }
                        try {
                            onLoadFinished(filePath);
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                    });
                };

                new Thread(doGetImage).start();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        started = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);


        // Cancelling and nulling the timer stops further ticks; a new timer is created only by the
        // next onLoadFinished.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // Shows the remaining time and closes once it has read zero for more than four ticks
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: readings 2, 1, 0, 0, 0, 0, 0 close the screen on the fifth zero, when
            // timerHitCount reaches 5. Zeros need not be consecutive, because a non-zero reading
            // does not reset the count.
            int zeroHitCount = 4;
            TimeBombManager tbm = TimeBombManager.getInstance(ViewWhisperActivity.this);
            int time = tbm.getWhisperTimeout(messageId);
            whisper_time_text.setText("" + time);
            if (time == 0) {
                timerHitCount++;
            }
            if (timerHitCount > zeroHitCount) {
                finish();
            }
        }
    };
}
