// Stand-in for the YouTube Android Player API (a jar never published to a registry; plays through the YouTube app): initialises at once and keeps the video it is given.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final StandInPlayer player = new StandInPlayer();

    public YouTubePlayerView(Context context) { super(context); }
    public YouTubePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        StandInPlayer.initialize(this, player, listener);
    }
}
