package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Cross-processed: high contrast, yellow-green highlights, blue shadows, vignette.
 */
public class IFXproIIFilter extends InstaFilter {

    public IFXproIIFilter(Context context) {
        super("rgb = contrast(rgb, 1.3);\n  rgb = mix(rgb * vec3(0.85, 0.9, 1.2), rgb * vec3(1.1, 1.1, 0.8), lum(rgb)) * vignette(0.5);");
    }
}
