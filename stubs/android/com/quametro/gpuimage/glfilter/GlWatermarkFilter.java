// Stand-in for the app's GL watermark filter (GL video pipeline, not rebuilt): keeps the provider of the overlay image.
package com.quametro.gpuimage.glfilter;

import android.graphics.Bitmap;

public class GlWatermarkFilter extends GlFilter {

    public interface ImageProvider {
        Bitmap getImage();
    }

    public final ImageProvider imageProvider;

    public GlWatermarkFilter(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }
}
