/*
 * Warms per channel: white becomes (1.26, 1.02, 0.7), which InstaFilter clamps to (1, 1, 0.7).
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Strong warm orange glow.
 */
public class IFLordKelvinFilter extends InstaFilter {

    public IFLordKelvinFilter(Context context) {
        super("rgb = rgb * vec3(1.18, 0.98, 0.7) + vec3(0.08, 0.04, 0.0);");
    }
}
