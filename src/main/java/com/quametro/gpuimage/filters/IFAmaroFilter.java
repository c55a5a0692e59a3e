package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Brighter and lifted, with a soft cool cast.
 */
public class IFAmaroFilter extends InstaFilter {

    public IFAmaroFilter(Context context) {
        super("rgb = contrast(rgb * 1.1, 0.9) + vec3(0.0, 0.02, 0.06);");
    }
}
