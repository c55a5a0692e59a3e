// Stand-in for the app's GL video filter "LordKelvin" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlLordKelvinFilter extends GlFilter {

    public GlLordKelvinFilter(Context context) {
    }
}
