package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Washed-out, bright yellow with a blue lift in the shadows.
 */
public class IFWaldenFilter extends InstaFilter {

    public IFWaldenFilter(Context context) {
        super("rgb = rgb * vec3(1.05, 1.05, 0.85) + vec3(0.05, 0.05, 0.12) * (1.0 - lum(rgb));");
    }
}
