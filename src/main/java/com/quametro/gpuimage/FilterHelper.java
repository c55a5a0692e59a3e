/*
 * Maps a numeric position to a newly built filter in two parallel families, InstaFilter and
 * GlFilter. Both switches list the same classes in the same order, so one position picks the
 * matching filter in each family. Positions 0 through 17 each select a distinct class. Any other
 * value, including negatives, falls back to the Normal filter, the same result as 0. Every call
 * builds a new instance from the given Context, so repeated calls never share an object.
 */
package com.quametro.gpuimage;

import android.content.Context;

import com.quametro.gpuimage.filters.IF1977Filter;
import com.quametro.gpuimage.filters.IFAmaroFilter;
import com.quametro.gpuimage.filters.IFBrannanFilter;
import com.quametro.gpuimage.filters.IFEarlybirdFilter;
import com.quametro.gpuimage.filters.IFHefeFilter;
import com.quametro.gpuimage.filters.IFHudsonFilter;
import com.quametro.gpuimage.filters.IFInkwellFilter;
import com.quametro.gpuimage.filters.IFLomofiFilter;
import com.quametro.gpuimage.filters.IFLordKelvinFilter;
import com.quametro.gpuimage.filters.IFNashvilleFilter;
import com.quametro.gpuimage.filters.IFNormalFilter;
import com.quametro.gpuimage.filters.IFRiseFilter;
import com.quametro.gpuimage.filters.IFSierraFilter;
import com.quametro.gpuimage.filters.IFSutroFilter;
import com.quametro.gpuimage.filters.IFToasterFilter;
import com.quametro.gpuimage.filters.IFValenciaFilter;
import com.quametro.gpuimage.filters.IFWaldenFilter;
import com.quametro.gpuimage.filters.IFXproIIFilter;
import com.quametro.gpuimage.filters.InstaFilter;
import com.quametro.gpuimage.glfilter.Gl1977Filter;
import com.quametro.gpuimage.glfilter.GlAmaroFilter;
import com.quametro.gpuimage.glfilter.GlBrannanFilter;
import com.quametro.gpuimage.glfilter.GlEarlybirdFilter;
import com.quametro.gpuimage.glfilter.GlFilter;
import com.quametro.gpuimage.glfilter.GlHefeFilter;
import com.quametro.gpuimage.glfilter.GlHudsonFilter;
import com.quametro.gpuimage.glfilter.GlInkwellFilter;
import com.quametro.gpuimage.glfilter.GlLomofiFilter;
import com.quametro.gpuimage.glfilter.GlLordKelvinFilter;
import com.quametro.gpuimage.glfilter.GlNashvilleFilter;
import com.quametro.gpuimage.glfilter.GlNormalFilter;
import com.quametro.gpuimage.glfilter.GlRiseFilter;
import com.quametro.gpuimage.glfilter.GlSierraFilter;
import com.quametro.gpuimage.glfilter.GlSutroFilter;
import com.quametro.gpuimage.glfilter.GlToasterFilter;
import com.quametro.gpuimage.glfilter.GlValenciaFilter;
import com.quametro.gpuimage.glfilter.GlWaldenFilter;
import com.quametro.gpuimage.glfilter.GlXproIIFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Only static factory methods are declared here, with no instance state or overrides of the
 * superclass.
 */
public class FilterHelper extends GPUImageFilter {

	
	/**
	 * Returns a new InstaFilter for the position and never null, because every path through the
	 * switch assigns one. Example: 5 yields IFHefeFilter, while 18 or -1 yields IFNormalFilter.
	 */
	public static InstaFilter getFilter(Context context, int position)
	{
		// The null initializer is always overwritten, because the switch has a default branch.
		InstaFilter filter = null;
		// Keep this case order aligned with getGlFilter so a position means the same filter in
		// both families. Adding or moving a case in only one switch shifts the mapping for every
		// later position.
		switch (position)
		{
			case 0:
				filter = new IFNormalFilter(context);
				break;
			case 1:
				filter = new IF1977Filter(context);
				break;
			case 2:
				filter = new IFAmaroFilter(context);
				break;
			case 3:
				filter = new IFBrannanFilter(context);
				break;
			case 4:
				filter = new IFEarlybirdFilter(context);
				break;
			case 5:
				filter = new IFHefeFilter(context);
				break;
			case 6:
				filter = new IFHudsonFilter(context);
				break;
			case 7:
				filter = new IFInkwellFilter(context);
				break;
			case 8:
				filter = new IFLomofiFilter(context);
				break;
			case 9:
				filter = new IFLordKelvinFilter(context);
				break;
			case 10:
				filter = new IFNashvilleFilter(context);
				break;
			case 11:
				filter = new IFRiseFilter(context);
				break;
			case 12:
				filter = new IFSierraFilter(context);
				break;
			case 13:
				filter = new IFSutroFilter(context);
				break;
			case 14:
				filter = new IFToasterFilter(context);
				break;
			case 15:
				filter = new IFValenciaFilter(context);
				break;
			case 16:
				filter = new IFWaldenFilter(context);
				break;
			case 17:
				filter = new IFXproIIFilter(context);
				break;
			// Out-of-range positions behave like 0 instead of failing, so a caller cannot tell an
			// invalid index from a deliberate Normal choice.
			default:
				filter = new IFNormalFilter(context);
				break;
		}
		return filter;
	}
	
	/**
	 * GlFilter counterpart of getFilter, with the same position-to-filter order and the same
	 * fallback, and it also never returns null.
	 */
	public static GlFilter getGlFilter(Context context, int position)
	{
		GlFilter filter = null;
		switch (position)
		{
			case 0:
				filter = new GlNormalFilter(context);
				break;
			case 1:
				filter = new Gl1977Filter(context);
				break;
			case 2:
				filter = new GlAmaroFilter(context);
				break;
			case 3:
				filter = new GlBrannanFilter(context);
				break;
			case 4:
				filter = new GlEarlybirdFilter(context);
				break;
			case 5:
				filter = new GlHefeFilter(context);
				break;
			case 6:
				filter = new GlHudsonFilter(context);
				break;
			case 7:
				filter = new GlInkwellFilter(context);
				break;
			case 8:
				filter = new GlLomofiFilter(context);
				break;
			case 9:
				filter = new GlLordKelvinFilter(context);
				break;
			case 10:
				filter = new GlNashvilleFilter(context);
				break;
			case 11:
				filter = new GlRiseFilter(context);
				break;
			case 12:
				filter = new GlSierraFilter(context);
				break;
			case 13:
				filter = new GlSutroFilter(context);
				break;
			case 14:
				filter = new GlToasterFilter(context);
				break;
			case 15:
				filter = new GlValenciaFilter(context);
				break;
			case 16:
				filter = new GlWaldenFilter(context);
				break;
			case 17:
				filter = new GlXproIIFilter(context);
				break;
			// This fallback mirrors the InstaFilter default so both families agree on unknown
			// positions.
			default:
				filter = new GlNormalFilter(context);
				break;
		}
		return filter;
	}

}
