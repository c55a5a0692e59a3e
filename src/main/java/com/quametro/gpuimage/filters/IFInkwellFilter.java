/*
 * Sets every channel to lum(rgb), so pure red (1, 0, 0) becomes grey 0.299.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Black and white.
 */
public class IFInkwellFilter extends InstaFilter {

    public IFInkwellFilter(Context context) {
        super("rgb = vec3(lum(rgb));");
    }
}
