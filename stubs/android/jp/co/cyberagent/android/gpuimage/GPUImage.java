// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage; OpenGL ES does not run here): keeps the filter it is given and shows/returns the image unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {
    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) { }

    public void setFilter(GPUImageFilter filter) { this.filter = filter; }

    /** Without OpenGL the filter cannot run: the result is a copy of the image as it was given. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
    }
}
