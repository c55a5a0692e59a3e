/*
 * Plays one YouTube video in a borderless, full-width window pinned to the top of the screen.
 * onCreate styles the window, colours the top bar from ColorManager, stores the "video_id" extra
 * and initialises the player with the API key; onInitializationSuccess then loads the video. A
 * recoverable failure shows the library's error dialog with request code 1, and its result
 * restarts initialisation in onActivityResult. Analytics sessions open in onCreate and onRestart
 * and close in onStop. A dropdown notification handler lives from onResume to onPause.
 */
package com.quametro.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.flurry.FlurrySessionManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.DropdownNotificationHandler;
import com.quametro.manager.YabbManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

public class YoutubeDialogActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Static, so it holds the id from the most recently created instance; onInitializationSuccess
     * reads it when the player is ready.
     */
    public static String VIDEO_ID;
    public DropdownNotificationHandler mNotificationHandler;

    public YouTubePlayer.Provider getYouTubePlayerProvider() {
        // The YouTubePlayerView itself serves as the provider used to rerun initialisation.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the error dialog from onInitializationFailure; the result code is
        // not examined, so any return from that dialog retries.
        if (requestCode == 1) {

            getYouTubePlayerProvider().initialize(getString(R.string.google_api_key), this);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // The width is read again after a rotation or other change so the window still spans the
        // screen; the rest repeats the onCreate window setup.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        Window win = getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.TOP);
        win.getAttributes().windowAnimations = R.style.plm_animation;
        win.setBackgroundDrawable(null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurrySessionManager.initSession(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_youtube_play);

        int colorIndex = ColorManager.getInstance().getColorIndex();
        int backgroundColor = ColorManager.getInstance().getBackgroundColor(colorIndex);

        View bar = findViewById(R.id.youtube_play_schema_color);
        bar.setBackgroundColor(backgroundColor);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        Window win = getWindow();
        // No dimming, no window background and a custom enter/exit animation, with the window
        // sized to its content and anchored at the top.
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.TOP);
        win.getAttributes().windowAnimations = R.style.plm_animation;
        win.setBackgroundDrawable(null);

        VIDEO_ID = getIntent().getExtras().getString("video_id");

        ((YouTubePlayerView) findViewById(R.id.youtube_view)).initialize(getString(R.string.google_api_key), this);

        ImageButton mButton = (ImageButton) findViewById(R.id.youtube_dismiss);
        mButton.setOnClickListener(v -> finish());

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        // A restored player keeps its current video, so the video is loaded only on a fresh start.
        if (!wasRestored) {
            player.loadVideo(VIDEO_ID);
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // Recoverable error: show the error dialog, initialization is retried in onActivityResult
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // Non-recoverable errors only show the result's text in a toast; the window stays
            // open.
            String errorMessage = errorReason.toString();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reopens the analytics session that onStop closed when the screen comes back from
        // stopped.
        FlurrySessionManager.initSession(this);
    }

    @Override
    public void onStop() {
        // Ends the session started in onCreate or onRestart.
        FlurrySessionManager.endSession(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is dropped here and a new one is built in onResume, so each visible period
        // gets its own instance.
        mNotificationHandler.stop();
        mNotificationHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mNotificationHandler = new DropdownNotificationHandler();
        mNotificationHandler.run(this, null, false);
        FirebaseAnalytics analytics = YabbManager.getTracker();
        if (analytics != null) {
            analytics.setCurrentScreen(this, "Youtube Play Screen", null);
        }
    }
}
