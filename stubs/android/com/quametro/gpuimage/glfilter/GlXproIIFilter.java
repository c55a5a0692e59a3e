// Stand-in for the app's GL video filter "XproII" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlXproIIFilter extends GlFilter {

    public GlXproIIFilter(Context context) {
    }
}
