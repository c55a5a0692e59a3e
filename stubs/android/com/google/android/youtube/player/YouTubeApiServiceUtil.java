// Stand-in for the YouTube Android Player API (a jar never published to a registry; plays through the YouTube app): initialises at once and keeps the video it is given.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() { }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
