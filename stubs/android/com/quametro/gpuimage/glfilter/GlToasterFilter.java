// Stand-in for the app's GL video filter "Toaster" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlToasterFilter extends GlFilter {

    public GlToasterFilter(Context context) {
    }
}
