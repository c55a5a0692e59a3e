package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Rich, saturated and contrasty, with a vignette.
 */
public class IFHefeFilter extends InstaFilter {

    public IFHefeFilter(Context context) {
        super("rgb = contrast(saturate(rgb, 1.3), 1.2) * vignette(0.45);");
    }
}
