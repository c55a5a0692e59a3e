package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Burnt, aged look: orange centre, darkened edges.
 */
public class IFToasterFilter extends InstaFilter {

    public IFToasterFilter(Context context) {
        super("rgb = contrast(rgb, 1.15) * vec3(1.15, 0.95, 0.8) + vec3(0.06, 0.02, 0.0);\n  rgb *= vignette(0.55);");
    }
}
