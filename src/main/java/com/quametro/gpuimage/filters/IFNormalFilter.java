/*
 * With empty colour code, rgb stays as sampled, so pixels pass through unchanged.
 */
package com.quametro.gpuimage.filters;

import android.content.Context;

/**
 * The unfiltered photo.
 */
public class IFNormalFilter extends InstaFilter {

    public IFNormalFilter(Context context) {
        super("");
    }
}
