/*
 * Plays one video from the intent extra video_path through an ExoPlayer whose frames are drawn by
 * a GPUPlayerView placed inside the MovieWrapperView, and shows the thumb_path image until the
 * first frame renders. onCreate builds the player before the GL view, because the view is handed
 * the player. Playback starts on its own. Touching the video pauses it and shows the action bar,
 * while the play button resumes it and hides the bar two seconds later. Both bar changes run as
 * the two Runnable fields posted on mHandler, and the touch and button handlers cancel pending
 * ones first, so only the latest request takes effect.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.gpuimage.movie.GPUPlayerView;
import com.quametro.gpuimage.movie.MovieWrapperView;
import com.quametro.manager.YabbManager;

public class VideoPlayerActivity extends CommonActionBarActivity {

    public ImageView thumbImage;
    public ProgressBar progressBar;
    public ImageButton btnVideoPlay;
    public GPUPlayerView gpuPlayerView;
    public MovieWrapperView movieWrapperView;
    public SimpleExoPlayer player;
    public String mVideoUrl;
    public String mThumbUrl;
    public Handler mHandler = new Handler();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView. The overlay feature lets the action bar float over the video, so hiding
        // and showing it does not resize the layout.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View customView = actionBar.getCustomView();
            TextView textView = customView.findViewById(R.id.txtTitle);
            textView.setText(getString(R.string.string_video).toUpperCase());
            Space space = customView.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        // Both paths come from the starting intent. mVideoUrl must be set here because
        // setUpSimpleExoPlayer parses it further down.
        mVideoUrl = getIntent().getStringExtra("video_path");
        mThumbUrl = getIntent().getStringExtra("thumb_path");
        Log.d("Video","================Video thumb url = "+mThumbUrl);
        thumbImage = findViewById(R.id.thumbImage);
        progressBar = findViewById(R.id.progressBar);
        btnVideoPlay = findViewById(R.id.btnVideoPlay);
        // Cancelling both pending bar Runnables before posting keeps an older show or hide from
        // firing after this one. The bar then hides two seconds after playback resumes.
        btnVideoPlay.setOnClickListener(v -> {
            mHandler.removeCallbacks(showTopbar);
            mHandler.removeCallbacks(hideTopbar);
            mHandler.postDelayed(hideTopbar, 2000);
            playVideo();
        });
        movieWrapperView = findViewById(R.id.videoView);
        // Each touch event, whether down, move or up, runs this handler, so one tap posts
        // showTopbar more than once. The removeCallbacks calls keep only one pending. Returning
        // true consumes the event.
        movieWrapperView.setOnTouchListener((v, event) -> {
            mHandler.removeCallbacks(showTopbar);
            mHandler.removeCallbacks(hideTopbar);
            mHandler.post(showTopbar);
            pauseVideo();
            return true;
        });

        // The player must exist before the GL view is built, since setUoGlPlayerView passes player
        // to it.
        setUpSimpleExoPlayer();
        setUoGlPlayerView();
        RequestOptions options = new RequestOptions().skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();

        // A RuntimeException while starting the thumbnail load is swallowed. The thumbnail then
        // stays empty while the video still loads.
        try {
            Glide.with(this).load(mThumbUrl).apply(options).into(thumbImage);
        } catch (final RuntimeException e) {
        }
    }

    /**
     * These Runnables are kept as fields so that removeCallbacks can match the exact instances
     * posted earlier.
     */
    public Runnable showTopbar = () -> {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    };
    public Runnable hideTopbar = () -> {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    };

    @Override
    public void onDestroy() {
        // Pending bar callbacks are cancelled so that none touch the action bar after destruction.
        // releasePlayer then sets player and gpuPlayerView to null, so later calls to pauseVideo
        // or playVideo would need a new setup first.
        mHandler.removeCallbacks(showTopbar);
        mHandler.removeCallbacks(hideTopbar);
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, home or not, which marks all of them as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Playback pauses when the screen leaves the foreground. onResume does not restart it, so
        // the play button stays visible until it is tapped.
        super.onPause();
        pauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "Video Play Screen", null);
        }
    }

    /**
     * The play button's visibility mirrors the paused state: it is visible while paused and gone
     * while playing.
     */
    public final void pauseVideo() {
        player.setPlayWhenReady(false);
        btnVideoPlay.setVisibility(View.VISIBLE);
    }

    public final void playVideo() {
        player.setPlayWhenReady(true);
        btnVideoPlay.setVisibility(View.GONE);
    }

    /**
     * The GL view is paused and detached before the player it renders from is stopped and
     * released.
     */
    public final void releasePlayer() {
        gpuPlayerView.onPause();
        movieWrapperView.removeAllViews();
        gpuPlayerView = null;
        player.stop();
        player.release();
        player = null;
    }

    /**
     * The view fills its parent and is centred in the wrapper, and onResume starts it drawing. The
     * first hide is scheduled two seconds after setup, so the bar disappears shortly after
     * autoplay begins.
     */
    public final void setUoGlPlayerView() {
        gpuPlayerView = new GPUPlayerView(this);
        gpuPlayerView.setSimpleExoPlayer(player);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        gpuPlayerView.setLayoutParams(params);
        movieWrapperView.addView(gpuPlayerView);
        gpuPlayerView.onResume();
        mHandler.postDelayed(hideTopbar, 2000);
    }

    /**
     * Builds a progressive single-file source from mVideoUrl. The data source factory's user agent
     * carries the app name. prepare starts loading, and setPlayWhenReady(true) plays as soon as
     * enough is buffered.
     */
    public final void setUpSimpleExoPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), defaultBandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(mVideoUrl));
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        player.prepare(videoSource);
        // The thumbnail and spinner cover the view until the first decoded frame is drawn, and are
        // removed at that point.
        player.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                thumbImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

        });
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.setPlayWhenReady(true);
    }


}
