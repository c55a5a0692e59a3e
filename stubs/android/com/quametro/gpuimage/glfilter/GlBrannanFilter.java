// Stand-in for the app's GL video filter "Brannan" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlBrannanFilter extends GlFilter {

    public GlBrannanFilter(Context context) {
    }
}
