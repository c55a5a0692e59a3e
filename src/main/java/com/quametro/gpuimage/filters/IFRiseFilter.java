package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Soft warm glow, as in early sunlight.
 */
public class IFRiseFilter extends InstaFilter {

    public IFRiseFilter(Context context) {
        super("rgb = mix(rgb, vec3(1.0, 0.9, 0.75), 0.12) * 1.06;");
    }
}
