// Stand-in for the app's GL video filter "Sutro" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlSutroFilter extends GlFilter {

    public GlSutroFilter(Context context) {
    }
}
