/*
 * Desaturates to 0.85, then contrast 0.8 maps 0 to 0.1 and 1 to 0.9, plus warm lift.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Faded and soft, slightly warm.
 */
public class IFSierraFilter extends InstaFilter {

    public IFSierraFilter(Context context) {
        super("rgb = contrast(saturate(rgb, 0.85), 0.8) + vec3(0.05, 0.03, 0.0);");
    }
}
