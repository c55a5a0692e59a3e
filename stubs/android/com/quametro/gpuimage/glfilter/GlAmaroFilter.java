// Stand-in for the app's GL video filter "Amaro" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlAmaroFilter extends GlFilter {

    public GlAmaroFilter(Context context) {
    }
}
