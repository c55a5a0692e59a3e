// Stand-in for the app's GL video filter (GL video pipeline, not rebuilt: OpenGL doesn't run here): a filter that GPUPlayerView and GPUMp4Composer take and keep.
package com.quametro.gpuimage.glfilter;

public class GlFilter {
}
