// Stand-in for the app's GL video filter "Normal" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlNormalFilter extends GlFilter {

    public GlNormalFilter(Context context) {
    }
}
