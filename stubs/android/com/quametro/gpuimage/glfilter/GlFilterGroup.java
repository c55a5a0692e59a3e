// Stand-in for the app's GL video filter group (GL video pipeline, not rebuilt): keeps the filters it chains.
package com.quametro.gpuimage.glfilter;

import java.util.Arrays;
import java.util.List;

public class GlFilterGroup extends GlFilter {

    public final List<GlFilter> filters;

    public GlFilterGroup(GlFilter... filters) {
        this.filters = Arrays.asList(filters);
    }
}
