// Stand-in for the GL video pipeline's fill mode (not rebuilt): how the composer would fit the picture in the output frame.
package com.quametro.gpuimage.movie.composer;

public enum FillMode {
    PRESERVE_ASPECT_CROP
}
