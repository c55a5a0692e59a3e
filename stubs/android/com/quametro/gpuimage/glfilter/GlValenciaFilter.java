// Stand-in for the app's GL video filter "Valencia" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlValenciaFilter extends GlFilter {

    public GlValenciaFilter(Context context) {
    }
}
