// Stand-in for the app's GL video filter "1977" (GL video pipeline, not rebuilt: OpenGL doesn't run here).
package com.quametro.gpuimage.glfilter;

import android.content.Context;

public class Gl1977Filter extends GlFilter {

    public Gl1977Filter(Context context) {
    }
}
