// Stand-in for the YouTube Android Player API (a jar never published to a registry; plays through the YouTube app): initialises at once and keeps the video it is given.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/** The player the stand-in providers hand out: it keeps the video and style; playing shows nothing. */
final class StandInPlayer implements YouTubePlayer {
    private String videoId;
    private boolean playing;
    private PlayerStyle style = PlayerStyle.DEFAULT;

    @Override public void cueVideo(String id) { videoId = id; playing = false; }
    @Override public void loadVideo(String id) { videoId = id; playing = true; }
    @Override public void setPlayerStyle(PlayerStyle playerStyle) { style = playerStyle; }

    /** Reports success on the main thread, as the service does once it is bound. */
    static void initialize(final Provider provider, final StandInPlayer player, final OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(provider, player, false));
    }
}
