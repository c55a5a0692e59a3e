package com.quametro.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quametro.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * One cell of the filter strip: the thumbnail with filter {@code position} applied, rendered once
 * and kept until needUpdate(). TITLES follow FilterHelper's positions.
 */
public class GPUThumbCell {

    public static final int[] TITLES = {
            R.string.filter_normal, R.string.filter_1977, R.string.filter_amaro, R.string.filter_brannan,
            R.string.filter_earlybird, R.string.filter_hefe, R.string.filter_hudson, R.string.filter_inkwell,
            R.string.filter_lomofi, R.string.filter_lord_kelvin, R.string.filter_nashville, R.string.filter_rise,
            R.string.filter_sierra, R.string.filter_sutro, R.string.filter_toaster, R.string.filter_valencia,
            R.string.filter_walden, R.string.filter_xpro_ii
    };

    private final Context context;
    private Bitmap filtered;

    public GPUThumbCell(Context context) {
        this.context = context;
    }

    /** The thumbnail changed: render again on the next setImage. */
    public void needUpdate() {
        filtered = null;
    }

    public void setImage(int position, Bitmap thumb, ImageView imageView) {
        if (filtered == null && thumb != null) {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setFilter(FilterHelper.getFilter(context, position));
            filtered = gpuImage.getBitmapWithFilterApplied(thumb);
        }
        imageView.setImageBitmap(filtered);
    }
}
