// Stand-in for the app's GL video filter "Lomofi" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class GlLomofiFilter extends GlFilter {

    public GlLomofiFilter(Context context) {
    }
}
