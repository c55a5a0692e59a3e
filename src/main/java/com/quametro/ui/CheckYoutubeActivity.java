package com.quametro.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import b.m.a.l_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.services.PostService;
import com.quametro.util.ButtonAwesome;

import e.k.a.e.a.c_2;
import e.k.a.e.a.d_2;

/**
 * Previews a video before sending it. The caller learns of a send only through RESULT_OK.
 */
public class CheckYoutubeActivity extends CommonActionBarActivity {
    public String videoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_check_send);

        b.b.k.a_2 actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.y(true);
            actionBar.A(true);

            actionBar.w(R.layout.actionbar_custom);
            View viewActionBar = actionBar.j();
            TextView titleView = viewActionBar.findViewById(R.id.txtTitle);
            titleView.setText(getString(R.string.string_send_youtube_video).toUpperCase());
        }
        // Read before the player initialises, because the success callback uses it.
        videoId = getIntent().getStringExtra("video_id");
        String stringTitle = getIntent().getStringExtra("video_title");
        TextView titleYoutube = findViewById(R.id.youtube_title);
        titleYoutube.setText(stringTitle);
        ButtonAwesome btnBack = findViewById(R.id.youtube_send_button);
        btnBack.setOnClickListener(view -> {
            // No extras are attached, so the result code alone reports the send.
            setResult(RESULT_OK);
            this.finish();
        });
        l_2 trans = getSupportFragmentManager().a();
        d_2 frag = new d_2();
        trans.b(R.id.fragmentz, frag);
        trans.h();

        frag.d(getString(R.string.google_api_key), new c_2.a_2() {

            @Override
            public void onInitializationSuccess(c_2.c_3 provider, c_2 player,
                                                boolean wasRestored) {
                // The video id is handed over only on a fresh start, not when wasRestored is true.
                if (!wasRestored) {
                    player.b(videoId);
                }
            }

            @Override
            public void onInitializationFailure(c_2.c_3 provider, e.k.a.e.a.b_2 errorReason) {
            }
        });
    }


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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop.
        PostService.register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, in reverse order of onStart.
        PostService.unregister();
        super.onStop();
    }
}
