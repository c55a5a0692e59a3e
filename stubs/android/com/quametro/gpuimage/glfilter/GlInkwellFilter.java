// Stand-in for the app's GL video filter "Inkwell" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlInkwellFilter extends GlFilter {

    public GlInkwellFilter(Context context) {
    }
}
