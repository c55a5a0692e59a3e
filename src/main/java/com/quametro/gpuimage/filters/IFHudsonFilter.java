package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Cool and airy: brightened, with a blue cast.
 */
public class IFHudsonFilter extends InstaFilter {

    public IFHudsonFilter(Context context) {
        super("rgb = rgb * vec3(0.92, 1.0, 1.12) + vec3(0.02, 0.04, 0.08);");
    }
}
