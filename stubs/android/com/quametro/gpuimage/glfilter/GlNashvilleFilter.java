// Stand-in for the app's GL video filter "Nashville" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlNashvilleFilter extends GlFilter {

    public GlNashvilleFilter(Context context) {
    }
}
