package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Lomo camera look: saturated, contrasty, dark corners.
 */
public class IFLomofiFilter extends InstaFilter {

    public IFLomofiFilter(Context context) {
        super("rgb = contrast(saturate(rgb, 1.4), 1.35) * vignette(0.6);");
    }
}
