// Stand-in for the app's GL player view (GL video pipeline, not rebuilt: OpenGL doesn't run here): shows the player's video unfiltered on a SurfaceView and keeps the filter it is given.
package com.quametro.gpuimage.movie;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quametro.gpuimage.glfilter.GlFilter;

public class GPUPlayerView extends SurfaceView {

    private SimpleExoPlayer player;
    private GlFilter filter;

    public GPUPlayerView(Context context) {
        super(context);
    }

    public GPUPlayerView setSimpleExoPlayer(SimpleExoPlayer player) {
        if (this.player != null) {
            this.player.clearVideoSurfaceView(this);
        }
        this.player = player;
        return this;
    }

    public void setFilter(GlFilter filter) {
        this.filter = filter;
    }

    public void onResume() {
        if (player != null) {
            player.setVideoSurfaceView(this);
        }
    }

    public void onPause() {
        if (player != null) {
            player.clearVideoSurfaceView(this);
        }
    }
}
