/*
 * Softens contrast to 0.9, boosts red, cuts blue, then adds a small warm offset.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Faded, warm and yellowish.
 */
public class IFValenciaFilter extends InstaFilter {

    public IFValenciaFilter(Context context) {
        super("rgb = contrast(rgb, 0.9) * vec3(1.08, 1.0, 0.85) + vec3(0.03, 0.02, 0.0);");
    }
}
