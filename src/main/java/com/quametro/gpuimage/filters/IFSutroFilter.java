package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Dark and moody: muted purple-brown tones, heavy vignette.
 */
public class IFSutroFilter extends InstaFilter {

    public IFSutroFilter(Context context) {
        super("rgb = saturate(rgb, 0.6) * vec3(1.0, 0.9, 0.95) * vignette(0.7);");
    }
}
