// Stand-in for the app's GL video filter "Sierra" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlSierraFilter extends GlFilter {

    public GlSierraFilter(Context context) {
    }
}
