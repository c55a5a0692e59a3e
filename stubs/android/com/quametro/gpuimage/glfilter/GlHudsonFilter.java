// Stand-in for the app's GL video filter "Hudson" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlHudsonFilter extends GlFilter {

    public GlHudsonFilter(Context context) {
    }
}
