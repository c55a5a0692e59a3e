// Stand-in for the YouTube Android Player API (a jar never published to a registry; plays through the YouTube app): initialises at once and keeps the video it is given.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void cueVideo(String videoId);
    void loadVideo(String videoId);
    void setPlayerStyle(PlayerStyle style);
}
