package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Pastel peach and pink, with lifted blue shadows.
 */
public class IFNashvilleFilter extends InstaFilter {

    public IFNashvilleFilter(Context context) {
        super("rgb = contrast(rgb, 0.85) * vec3(1.1, 0.95, 0.85) + vec3(0.05, 0.02, 0.12) * (1.0 - lum(rgb));");
    }
}
