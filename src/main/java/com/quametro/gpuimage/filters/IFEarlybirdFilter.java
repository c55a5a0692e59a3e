/*
 * Mixes half-and-half with a tinted grey, lifts red and green, then darkens toward the corners.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Warm, faded sepia with darkened corners.
 */
public class IFEarlybirdFilter extends InstaFilter {

    public IFEarlybirdFilter(Context context) {
        super("rgb = mix(rgb, vec3(lum(rgb)) * vec3(1.15, 0.98, 0.75), 0.5) + vec3(0.06, 0.03, 0.0);\n  rgb *= vignette(0.4);");
    }
}
