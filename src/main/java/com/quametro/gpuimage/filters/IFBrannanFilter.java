package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Hard contrast on muted colours with a metallic yellow tint.
 */
public class IFBrannanFilter extends InstaFilter {

    public IFBrannanFilter(Context context) {
        super("rgb = contrast(saturate(rgb, 0.7), 1.3) * vec3(1.05, 1.02, 0.88);");
    }
}
