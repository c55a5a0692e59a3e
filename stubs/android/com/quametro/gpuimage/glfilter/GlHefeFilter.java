// Stand-in for the app's GL video filter "Hefe" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlHefeFilter extends GlFilter {

    public GlHefeFilter(Context context) {
    }
}
