// Stand-in for the app's GL video filter "Rise" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlRiseFilter extends GlFilter {

    public GlRiseFilter(Context context) {
    }
}
