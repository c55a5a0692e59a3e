// Stand-in for the app's GL video filter "Earlybird" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlEarlybirdFilter extends GlFilter {

    public GlEarlybirdFilter(Context context) {
    }
}
