/*
 * Shows a chosen YouTube video, taken from the "video_id" and "video_title" extras, for the user
 * to confirm before sending. The send button finishes with RESULT_OK and no data, so the caller
 * must already know which video was shown. The player fragment is added to its container and then
 * initialized with the API key, and it cues the video once ready. PostService is registered with
 * this activity while it is started.
 */
package com.quametro.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.services.PostService;
import com.quametro.util.ButtonAwesome;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class CheckYoutubeActivity extends CommonActionBarActivity {
    public String videoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_check_send);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setCustomView(R.layout.actionbar_custom);
            View viewActionBar = actionBar.getCustomView();
            TextView titleView = viewActionBar.findViewById(R.id.txtTitle);
            titleView.setText(getString(R.string.string_send_youtube_video).toUpperCase());
        }
        videoId = getIntent().getStringExtra("video_id");
        String stringTitle = getIntent().getStringExtra("video_title");
        TextView titleYoutube = findViewById(R.id.youtube_title);
        titleYoutube.setText(stringTitle);
        ButtonAwesome btnSend = findViewById(R.id.youtube_send_button);
        // No result intent is set, so only the result code tells the caller to send.
        btnSend.setOnClickListener(view -> {
            setResult(RESULT_OK);
            this.finish();
        });
        // commit() is asynchronous, but initialization reports back through the listener, so the
        // player is used only after it is ready.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        YouTubePlayerSupportFragment frag = new YouTubePlayerSupportFragment();
        trans.add(R.id.fragmentz, frag);
        trans.commit();

        frag.initialize(getString(R.string.google_api_key), new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                                boolean wasRestored) {
                // cueVideo loads the video without playing it. It is skipped after a restore so
                // the player's saved state is kept.
                if (!wasRestored) {
                    player.cueVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, com.google.android.youtube.player.YouTubeInitializationResult errorReason) {
            }
        });
    }


    /**
     * The up arrow closes the screen without setting a result. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics mTracker = YabbManager.getTracker();
        if(mTracker != null) {
            mTracker.setCurrentScreen(this, "Check Youtube Screen", null);
        }
    }

    /**
     * Returning true shows the menu, although nothing is added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Paired with onStop, so PostService holds this activity only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        PostService.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop releases the activity before it stops.
        PostService.unregister();
        super.onStop();
    }
}
