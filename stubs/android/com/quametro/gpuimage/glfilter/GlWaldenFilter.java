// Stand-in for the app's GL video filter "Walden" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlWaldenFilter extends GlFilter {

    public GlWaldenFilter(Context context) {
    }
}
