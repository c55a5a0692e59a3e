/*
 * Passes InstaFilter per-channel colour code: red scaled up, green and blue down, each then
 * lifted.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * Faded, rosy and bright.
 */
public class IF1977Filter extends InstaFilter {

    public IF1977Filter(Context context) {
        super("rgb = rgb * vec3(1.05, 0.93, 0.95) + vec3(0.10, 0.03, 0.07);");
    }
}
